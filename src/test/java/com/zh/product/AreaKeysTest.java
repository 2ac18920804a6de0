/*
 * Checks the province and city keys that `BHNetworkOld.requestAreas` builds from the bundled city
 * list.
 */
package com.zh.product;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Province and city keys read from assets/city.json (GB2312). */
@RunWith(RobolectricTestRunner.class)
public class AreaKeysTest {

	private static List<String> areas(String pId) {
		List<String> out = new ArrayList<>();
		// The list is read right after the call, so this test relies on the callback running
		// before `requestAreas` returns.
		BHNetworkOld.requestAreas(pId, l -> l.forEach(c -> out.add(c.key + "=" + c.name)), RuntimeEnvironment.getApplication());
		return out;
	}

	@Test
	public void provinceKeysCountFromOneCityKeysFromZero() {
		// Parent id "0" lists provinces, numbered from 1. A province's cities are keyed by the
		// province key minus one, then a city number from 1. For example, 广东省 has key 3, so its
		// cities are 2-1 to 2-4, and 北京市 has key 1, so its districts use 0-.
		List<String> p = areas("0");
		assertEquals("1=北京市", p.get(0));
		assertEquals("3=广东省", p.get(2));
		assertEquals(List.of("2-1=广州市", "2-2=深圳市", "2-3=珠海市", "2-4=佛山市"), areas("3"));
		assertEquals("0-4=海淀区", areas("1").get(3));
	}
}
