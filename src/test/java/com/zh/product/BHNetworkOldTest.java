/*
 * Checks `BHNetworkOld.requestAreasOld` against the backend's city list, using parent id "0" for
 * provinces and a province key for its cities. Each request is asynchronous, so the helper waits
 * on a flag set by the callback.
 */
package com.zh.product;

import static org.junit.Assert.assertEquals;

import com.zh.bhmm.retailer.TestBackend;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The remote city list: provinces, then a province's cities, from the stand-in's getCity. */
@RunWith(RobolectricTestRunner.class)
public class BHNetworkOldTest {

	static List<String> areas(String pid) {
		List<String> got = new ArrayList<>();
		// The one-element array lets the callback set the flag, since a lambda cannot assign a
		// local variable.
		boolean[] done = {false};
		BHNetworkOld.requestAreasOld(pid, list -> {
			// A null list counts as no areas, so an unknown parent gives an empty result.
			if (list != null)
				for (BHNetworkOld.BankCity c : list)
					got.add(c.key + "=" + c.name);
			done[0] = true;
		}, RuntimeEnvironment.getApplication());
		TestBackend.waitFor(() -> done[0]);
		return got;
	}

	@Test
	public void provincesThenCities() {
		TestBackend.reset();
		assertEquals(List.of("1=北京市", "2=广东省"), areas("0"));
		assertEquals(List.of("1-1=广州市", "1-2=深圳市"), areas("2"));
		// Parent "9" has no entry on the server. The result is empty, and the server's error text
		// is shown as a toast.
		assertEquals(List.of(), areas("9"));
		TestBackend.waitFor(() -> "no such area".equals(ShadowToast.getTextOfLatestToast())); // the server's message
	}
}
