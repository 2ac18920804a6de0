package com.zh.bhmm.retailer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

/**
 * Starts the backend stand-in (stubs/server) once per test JVM and points the app's addresses at it,
 * before any class that reads them is loaded; waits for the app's background network work.
 */
public final class TestBackend {

	private static BackendServer server;

	public static synchronized BackendServer start() {
		try {
			if (server == null) {
				server = BackendServer.start(0, Paths.get("stubs/server/seed.json"));
				pointAppAt("127.0.0.1:" + server.port());
			}
			return server;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the backend if needed and puts it back to its seeded state. */
	public static BackendServer reset() {
		try {
			start().reset();
			return server;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The setting: every address the app names points at this machine. */
	static void pointAppAt(String hostPort) {
		System.setProperty("bhmm.host", "http://" + hostPort + "/");
		System.setProperty("bhmm.city.host", "http://" + hostPort);
		System.setProperty("bhmm.update.host", "http://" + hostPort);
		System.setProperty("bhmm.applet", "http://" + hostPort + "/");
		System.setProperty("bhmm.https.name", "localhost");
	}

	/** Logs in through the login screen as a user would and confirms the info dialog; returns the login screen. */
	public static ZHLoginActivity login(String phone, String password) {
		reset();
		Current.clearCurrentMember();
		ZHLoginActivity login = Robolectric.buildActivity(ZHLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.id_login_username_edit)).setText(phone);
		((EditText) login.findViewById(R.id.id_login_password_edit)).setText(password);
		login.findViewById(R.id.id_login_button).performClick();
		waitFor(() -> shownDialog() != null);
		shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the main screen it opened is taken off the started list, so a test sees only what it starts
		shadowOf(login).getNextStartedActivity();
		return login;
	}

	/** The text a screen shows in a TextView. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The latest alert dialog, if it is showing and is not the loading dialog. */
	public static AlertDialog shownDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	/**
	 * Runs the main looper until the condition holds (network replies arrive from worker threads);
	 * while waiting, the looper's clock moves on a frame at a time, so layout passes run. Some
	 * screens fill their lists on the worker thread, so a check that fails while a reply is being
	 * read is tried again; the last failure is the cause of a timeout.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.nanoTime() + 10_000_000_000L;
		shadowOf(Looper.getMainLooper()).idle();
		RuntimeException failure = null;
		while (true) {
			try {
				if (condition.getAsBoolean())
					return;
				failure = null;
			} catch (RuntimeException e) {
				failure = e;
			}
			if (System.nanoTime() > end)
				throw new AssertionError("timed out waiting", failure);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}
}
