/*
 * Checks that Member.checkPhoneNumber accepts exactly 11 digits. A valid number gives the OK
 * state, with the current member under memberObj and its phoneNumber set; anything else gives the
 * invalid state and no JSON.
 */
package com.zh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemberTest {

	@Test
	public void checkPhoneNumberAcceptsElevenDigitsOnly() throws Exception {
		int[] state = { -1 };
		JSONObject[] json = { null };
		Member.MemberPhoneResult r = (s, j) -> { state[0] = s; json[0] = j; };
		// An empty string, ten digits, twelve digits, and ten digits plus a letter each fail. The
		// message argument names the failing input.
		for (String bad : new String[] { "", "1390000000", "139000000011", "1390000000a" }) {
			Member.checkPhoneNumber(bad, r);
			assertEquals(bad, Member.MEMBER_PHONE_STATE_NUMBER_INVALID, state[0]);
			assertNull(json[0]);
		}
		Member.checkPhoneNumber("13900000001", r);
		assertEquals(Member.MEMBER_PHONE_STATE_NUMBER_OK, state[0]);
		assertSame(Member.currentMember(), json[0].get("memberObj"));
		assertEquals("13900000001", Member.currentMember().phoneNumber);
	}
}
