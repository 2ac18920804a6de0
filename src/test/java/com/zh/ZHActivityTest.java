package com.zh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zh.bhmm.retailer.TestBackend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Packet requests: signed packets posted to Const.SOServerApplet (the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ZHActivityTest {

	@Test
	public void packetRequestsLoginRandomAndPaging() throws Exception {
		TestBackend.reset();
		ZHActivity act = Robolectric.buildActivity(ZHActivity.class).setup().get();

		act.initLoginRandom();
		assertTrue(act.loginRandomRequesting);
		TestBackend.waitFor(() -> !act.loginRandomRequesting);
		assertEquals(32, act.loginRandom.length());
		assertEquals(25, act.requestRandom.length());

		String[] got = new String[3];
		act.sendRequest(new JSONObject().put("what", "nothing"), "", (err, body, mess, code) -> {
			got[0] = err; got[1] = mess; got[2] = code;
		});
		TestBackend.waitFor(() -> got[2] != null);
		assertNull(got[0]);
		assertEquals("40004", got[2]);
		String[] fail = new String[1];
		act.sendRequestForSuccess(new JSONObject().put("what", "nothing"), "", (err, body) -> fail[0] = err);
		TestBackend.waitFor(() -> fail[0] != null);
		assertEquals("unsupported request", fail[0]);

		List<Integer> pages = new ArrayList<>();
		int[] total = {-1};
		act.queryPage(new JSONObject().put("query", "codes"), "", 0, 5, null, new ZHActivity.QueryPageListener() {
			public void onPageQueried(int page, List<JSONObject> datas) { pages.add(page); }
			public void onSuccess(int page, int n, List<JSONObject> datas) { total[0] = n; }
			public void onError(String e, int page, List<JSONObject> datas) { total[0] = -2; }
		}, -1);
		TestBackend.waitFor(() -> total[0] != -1);
		assertEquals(14, total[0]);
		assertEquals(List.of(0, 1, 2), pages);
	}
}
