/*
 * Tests the update check started from the me tab. The installed version name is set through the
 * package manager shadow, so it can be compared with the 1.3 the backend answers. A matching
 * version only shows a toast. An older one asks before downloading, saves the served file and then
 * refuses to install it.
 */
package com.zh.bhmm.retailer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.so.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The update check from the me tab. The backend answers version 1.3 and serves
 * stubs/server/files/bhmm-retailer-1.3.apk, a placeholder that is no APK, so the signature check
 * refuses it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	/**
	 * Logs in, opens the me tab and sets the installed version. It clears toasts and started
	 * activities so the waits that follow see only what the check produces.
	 */
	private static ZHMainActivity meTab(String installedVersion) {
		TestBackend.login("13800000001", "123456");
		ZHMainActivity main = SettingsTest.meTab();
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = installedVersion;
		ShadowToast.reset();
		while (shadowOf(main).getNextStartedActivity() != null)
			; // drop the start of this screen
		return main;
	}

	@Test
	public void sameVersionIsUpToDate() {
		ZHMainActivity main = meTab("1.3");
		// The update button is used here, while the other test taps the option row; both start the
		// same check.
		main.findViewById(R.id.id_setting_button_update).performClick();
		TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
		// An up-to-date version must not ask with a dialog.
		assertNull(TestBackend.shownDialog());
	}

	@Test
	public void newerVersionDownloadsButRefusesAFileThatIsNotThisApp() throws Exception {
		ZHMainActivity main = meTab("1.0");
		main.findViewById(R.id.id_setting_option_update).performClick();
		TestBackend.waitFor(() -> TestBackend.shownDialog() != null);
		AlertDialog ask = TestBackend.shownDialog();
		assertEquals("是否马上下载新版本1.3?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> "更新文件下载失败，请稍后重试。".equals(ShadowToast.getTextOfLatestToast()));
		// The download is stored under the app folder on external storage with the version in its
		// name. Its bytes must equal the served file even though installing it failed.
		File apk = new File(Utils.SYSTEM_ROOT_STORAGE + "/bhmm/bhmm_1.3.apk");
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/bhmm-retailer-1.3.apk")), Files.readAllBytes(apk.toPath()));
		shadowOf(Looper.getMainLooper()).idle();
		// After the refusal no installer activity is started.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
