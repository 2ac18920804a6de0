/*
 * Checks under Robolectric that JSonFilter strips a prefix and suffix wrapper only when both are
 * present, and that JSonUtils reads fields leniently: a missing key or null object gives "", and a
 * missing or non-numeric value gives 0.
 */
package com.so.network;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSonTest {

	@Test
	public void filterStripsWrapperAndUtilsReadSafely() throws Exception {
		JSonFilter f = new JSonFilter("<string>", "</string>");
		assertEquals("{\"a\":1}", f.filterJSON("<string>{\"a\":1}</string>"));
		// The text ends with the suffix but does not begin with the prefix, so it comes back
		// unchanged.
		assertEquals("x<string>{}", f.filterJSON("x<string>{}</string>"));
		assertEquals("<string>{}", new JSonFilter("", null).filterJSON("<string>{}"));

		JSONObject j = new JSONObject("{\"n\":7,\"s\":\"12\",\"t\":\"abc\"}");
		assertEquals("7", JSonUtils.stringFromJSon(j, "n"));
		assertEquals("", JSonUtils.stringFromJSon(j, "none"));
		assertEquals("", JSonUtils.stringFromJSon(null, "n"));
		assertEquals(7, JSonUtils.intFromJSon(j, "n"));
		// A numeric string such as "12" is parsed, while "abc" gives 0 instead of throwing.
		assertEquals(12, JSonUtils.intFromJSon(j, "s"));
		assertEquals(0, JSonUtils.intFromJSon(j, "t"));
		assertEquals(0, JSonUtils.intFromJSon(j, "none"));
	}
}
