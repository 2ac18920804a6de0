package com.so.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Small UI and device helpers. Every UI helper may be called from any thread: it runs at once on
 * the main thread and is posted to the main looper otherwise.
 */
public class Utils {

	/**
	 * Path of the external storage root, e.g. /storage/emulated/0.
	 */
	public static final String SYSTEM_ROOT_STORAGE = Environment.getExternalStorageDirectory().getPath();

	private static final String RANDOM_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final Random random = new Random();
	private static final SecureRandom secureRandom = new SecureRandom();

	/**
	 * Runs r now on the main thread, else posts it to the main looper.
	 */
	private static void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	// ---------------------------------------------------------------- loading

	/**
	 * The one shared loading dialog; only touched on the main thread.
	 */
	private static ProgressDialog loadingDialog;
	/**
	 * Bumped by every showLoading/dismissLoading call, so a posted action that a later call has
	 * superseded does nothing: the calls take effect in the order they were made.
	 */
	private static int loadingSeq = 0;

	private static synchronized int nextLoadingSeq() {
		return ++loadingSeq;
	}

	private static synchronized boolean isLoadingSeq(int seq) {
		return seq == loadingSeq;
	}

	/**
	 * Shows the shared loading dialog, not cancelable. An older one is dismissed first.
	 */
	public static void showLoading(Context context) {
		showLoading(context, null);
	}

	/**
	 * Shows the shared loading dialog; with a listener it can be cancelled by back, which calls
	 * it. An older one is dismissed first.
	 */
	public static void showLoading(final Context context, final DialogInterface.OnCancelListener cancelListener) {
		final int seq = nextLoadingSeq();
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (!isLoadingSeq(seq))
					return;
				dismissLoadingNow();
				if (context == null || (context instanceof Activity && ((Activity) context).isFinishing()))
					return;
				ProgressDialog dialog = new ProgressDialog(context);
				dialog.setMessage("加载中，请稍候...");
				dialog.setIndeterminate(true);
				dialog.setCancelable(cancelListener != null);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnCancelListener(cancelListener);
				try {
					dialog.show();
					loadingDialog = dialog;
				} catch (RuntimeException e) {
					// the window is gone (e.g. the activity was destroyed)
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Dismisses the shared loading dialog, if any.
	 */
	public static void dismissLoading() {
		final int seq = nextLoadingSeq();
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (isLoadingSeq(seq))
					dismissLoadingNow();
			}
		});
	}

	private static void dismissLoadingNow() {
		ProgressDialog dialog = loadingDialog;
		loadingDialog = null;
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	// ---------------------------------------------------------------- toasts

	public static void toastShort(Context context, String text) {
		toast(context, text, Toast.LENGTH_SHORT);
	}

	public static void toastShort(Context context, int resId) {
		if (context != null)
			toast(context, context.getString(resId), Toast.LENGTH_SHORT);
	}

	public static void toastLong(Context context, int resId) {
		if (context != null)
			toast(context, context.getString(resId), Toast.LENGTH_LONG);
	}

	/**
	 * Null context or empty text shows nothing.
	 */
	private static void toast(final Context context, final String text, final int duration) {
		if (context == null || text == null || text.length() == 0)
			return;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		});
	}

	// ---------------------------------------------------------------- screen

	/**
	 * Screen width in pixels, e.g. 1080.
	 */
	public static int getSupportScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The system status bar height in pixels; 25dp if the system does not tell.
	 */
	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0) {
			int height = context.getResources().getDimensionPixelSize(id);
			if (height > 0)
				return height;
		}
		return (int) (25 * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * This app's versionName, or "" if unknown (never null).
	 */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Hides the soft keyboard shown for view's window.
	 */
	public static void hideInputSoft(final View view) {
		if (view == null)
			return;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});
	}

	// ---------------------------------------------------------------- text

	/**
	 * Keeps the first head and last tail chars and puts one '*' for each char between, e.g.
	 * ("6222021234567890", 4, 4) gives "6222********7890". Text no longer than head + tail is
	 * returned as is; null gives "".
	 */
	public static String hideStringParts(String text, int head, int tail) {
		if (text == null)
			return "";
		head = Math.max(head, 0);
		tail = Math.max(tail, 0);
		int len = text.length();
		if (len <= head + tail)
			return text;
		StringBuilder sb = new StringBuilder(len);
		sb.append(text, 0, head);
		for (int i = head; i < len - tail; i++)
			sb.append('*');
		sb.append(text, len - tail, len);
		return sb.toString();
	}

	/**
	 * n random chars from [0-9a-zA-Z], from a SecureRandom (used as the login request nonce).
	 */
	public static String randomString(int n) {
		StringBuilder sb = new StringBuilder(Math.max(n, 0));
		for (int i = 0; i < n; i++)
			sb.append(RANDOM_CHARS.charAt(secureRandom.nextInt(RANDOM_CHARS.length())));
		return sb.toString();
	}

	/**
	 * A random int in [0, n); 0 if n <= 0.
	 */
	public static int getRandomNum(int n) {
		if (n <= 0)
			return 0;
		return random.nextInt(n);
	}

	// ---------------------------------------------------------------- network

	/**
	 * True if there is a connected network.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Tells the user there is no network and offers the system network settings. Needs an
	 * Activity for the dialog; any other context only gets a toast.
	 */
	public static void notifyNetworkSet(final Context context) {
		if (context == null)
			return;
		if (!(context instanceof Activity)) {
			toast(context, "网络未连接，请检查网络设置", Toast.LENGTH_LONG);
			return;
		}
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (((Activity) context).isFinishing())
					return;
				new AlertDialog.Builder(context).setTitle("网络未连接").setMessage("当前网络不可用，是否进行网络设置？")
						.setPositiveButton("设置", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
								} catch (RuntimeException e) {
									e.printStackTrace();
								}
							}
						}).setNegativeButton("取消", null).show();
			}
		});
	}
}
