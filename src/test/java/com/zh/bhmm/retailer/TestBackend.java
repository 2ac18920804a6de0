package com.zh.bhmm.retailer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Starts the backend stand-in (stubs/server) once per test JVM and points the app's addresses at it,
 * before any class that reads them is loaded; waits for the app's background network work.
 */
public final class TestBackend {

	private static BackendServer server;

	public static synchronized BackendServer start() {
		if (server == null) {
			try {
				server = BackendServer.start(0, Paths.get("stubs/server/seed.json"));
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
			pointAppAt("127.0.0.1:" + server.port());
		}
		return server;
	}

	/** The setting: every address the app names points at this machine. */
	static void pointAppAt(String hostPort) {
		System.setProperty("bhmm.host", "http://" + hostPort + "/");
		System.setProperty("bhmm.city.host", "http://" + hostPort);
		System.setProperty("bhmm.update.host", "http://" + hostPort);
		System.setProperty("bhmm.applet", "http://" + hostPort + "/");
		System.setProperty("bhmm.https.name", "localhost");
	}

	/** Runs the main looper until the condition holds (network replies arrive from worker threads). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.nanoTime() + 10_000_000_000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.nanoTime() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
