/*
 * Drives ZHActivity's packet requests, first against the local test backend and then through a
 * proxy serving hand-written replies. The first test covers fetching the login random, a request
 * the backend rejects, and paged queries. The second covers replies with a wrong checksum or no
 * packet, and the URL path a request uses.
 */
package com.zh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zh.bhmm.retailer.TestBackend;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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

		// initLoginRandom sets loginRandomRequesting at once and clears it when the reply is
		// handled, so the flag serves as the completion signal; the result is a 32-char
		// loginRandom and a 25-char requestRandom.
		act.initLoginRandom();
		assertTrue(act.loginRandomRequesting);
		TestBackend.waitFor(() -> !act.loginRandomRequesting);
		assertEquals(32, act.loginRandom.length());
		assertEquals(25, act.requestRandom.length());

		String[] got = new String[3];
		// sendRequest passes a non-success return code such as 40004 to the callback with err
		// still null.
		act.sendRequest(new JSONObject().put("what", "nothing"), "", (err, body, mess, code) -> {
			got[0] = err; got[1] = mess; got[2] = code;
		});
		TestBackend.waitFor(() -> got[2] != null);
		assertNull(got[0]);
		assertEquals("40004", got[2]);
		String[] fail = new String[1];
		// sendRequestForSuccess turns the same rejected request into an error, here the text
		// "unsupported request".
		act.sendRequestForSuccess(new JSONObject().put("what", "nothing"), "", (err, body) -> fail[0] = err);
		TestBackend.waitFor(() -> fail[0] != null);
		assertEquals("unsupported request", fail[0]);

		List<Integer> pages = new ArrayList<>();
		int[] total = {-1};
		ZHActivity.QueryPageListener collect = new ZHActivity.QueryPageListener() {
			public void onPageQueried(int page, List<JSONObject> datas) { pages.add(page); }
			public void onSuccess(int page, int n, List<JSONObject> datas) { total[0] = n; }
			public void onError(String e, int page, List<JSONObject> datas) { total[0] = -2; }
		};
		// With page size 5 and -1 as the last argument, queryPage keeps requesting until the data
		// runs out. Pages 0, 1 and 2 are reported, and onSuccess gets 14 rows in all.
		act.queryPage(new JSONObject().put("query", "codes"), "", 0, 5, null, collect, -1);
		TestBackend.waitFor(() -> total[0] != -1);
		assertEquals(14, total[0]);
		assertEquals(List.of(0, 1, 2), pages);

		// asked to load one more page by itself: two of the three pages
		pages.clear();
		total[0] = -1;
		// With 1 as the last argument only one page follows page 0, so onSuccess reports 2 × 5 =
		// 10 rows.
		act.queryPage(new JSONObject().put("query", "codes"), "", 0, 5, null, collect, 1);
		TestBackend.waitFor(() -> total[0] != -1);
		assertEquals(10, total[0]);
		assertEquals(List.of(0, 1), pages);
	}

	/** Replies the stand-in never gives (it signs correctly), served through a proxy the test sets up. */
	@Test
	public void badRepliesEndInErrors() throws Exception {
		TestBackend.reset();
		ZHActivity act = Robolectric.buildActivity(ZHActivity.class).setup().get();
		String[] reply = new String[1], path = new String[1];
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", ex -> {
			path[0] = ex.getRequestURI().getPath();
			byte[] b = reply[0].getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		proxy.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
		System.setProperty("http.nonProxyHosts", "");
		try {
			String pk = "{\"returnCode\":\"55555\",\"returnMess\":\"ok\",\"body\":{}}";
			// Each row pairs a reply with its expected error. A verify that does not match the
			// packet fails the checksum, while a packet without verify, or a reply without packet,
			// counts as an empty packet.
			for (String[] c : new String[][] { { "{\"packet\":" + pk + ",\"verify\":\"00\"}", ZHActivity.ZH_ERR_CHECK_SUM },
					{ "{\"packet\":" + pk + "}", ZHActivity.ZH_ERR_EMPTY_PACKET },
					{ "{\"none\":1}", ZHActivity.ZH_ERR_EMPTY_PACKET } }) {
				reply[0] = c[0];
				String[] got = { null };
				act.sendRequestForSuccess(new JSONObject(), "", (err, body) -> got[0] = err);
				TestBackend.waitFor(() -> got[0] != null);
				assertEquals(c[0], c[1], got[0]);
			}
			// a request goes to the page its caller names
			String[] got = { null };
			// The proxy records the request path, so the page the caller names must appear as that
			// path.
			act.sendRequestForSuccess(new JSONObject(), Const.API_LOGIN, (err, body) -> got[0] = err);
			TestBackend.waitFor(() -> got[0] != null);
			assertEquals("/" + Const.API_LOGIN, path[0]);
		} finally {
			// System properties outlive the test, so they are cleared in finally; otherwise later
			// HTTP requests would go to a stopped proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
			proxy.stop(0);
		}
	}
}
