/*
 * Checks the splash timing by advancing the main looper. At 1.9 s nothing has started; by 2.1 s
 * the login screen has been started and the splash is finishing. The login screen is then built
 * from that intent to show that both input fields exist.
 */
package com.zh.bhmm.retailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start job: the launcher opens the login screen after 2 s. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Test
	public void splashOpensLoginAfterTwoSeconds() {
		ZHSplashScreenActivity splash = Robolectric.buildActivity(ZHSplashScreenActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		// peek leaves the queue untouched, so this only checks that nothing has started yet.
		assertNull(shadowOf(splash).peekNextStartedActivity());

		// Another 200 ms takes the clock to 2.1 s, past the 2 s mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ZHLoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		ZHLoginActivity login = Robolectric.buildActivity(ZHLoginActivity.class, next).setup().get();
		assertTrue(login.findViewById(R.id.id_login_username_edit) instanceof EditText);
		assertTrue(login.findViewById(R.id.id_login_password_edit) instanceof EditText);
	}
}
