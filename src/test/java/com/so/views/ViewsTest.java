/*
 * Robolectric checks of two views. SOMarqueeTextView requests redraws only while it is attached,
 * and ToolActionBar still handles title taps after its titles are replaced by a shorter list.
 */
package com.so.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The marquee's redraw loop and the action bar's title selection. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	@Test
	public void marqueeRedrawsOnlyWhileInTheLayout() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		int[] redraws = { 0 };
		// postInvalidate is overridden only to count redraw requests. It still calls super, so
		// drawing goes on as usual.
		SOMarqueeTextView marquee = new SOMarqueeTextView(act) {
			@Override
			public void postInvalidate() {
				redraws[0]++;
				super.postInvalidate();
			}
		};
		FrameLayout root = new FrameLayout(act);
		act.setContentView(root);
		root.addView(marquee);
		// idleFor advances the paused main looper by 200 ms, running every delayed post that falls
		// due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(redraws[0] > 0);
		root.removeView(marquee);
		int removed = redraws[0];
		// An unchanged count while detached shows that the loop stops on removal. The next block
		// shows it starts again on reattach.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(removed, redraws[0]);
		root.addView(marquee);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(redraws[0] > removed);
	}

	@Test
	public void titleTapAfterFewerTitles() {
		FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ToolActionBar bar = new ToolActionBar(act);
		act.setContentView(bar);
		bar.setTitles(new String[] { "一", "二", "三" });
		// The third of three titles is selected first, so the later switch to one title must cope
		// with a selection beyond the new list.
		bar.findViewById(10002).performClick();
		assertTrue(bar.findViewById(10002).isSelected());
		bar.setTitles(new String[] { "一" });
		bar.findViewById(10000).performClick();
		assertTrue(bar.findViewById(10000).isSelected());
	}
}
