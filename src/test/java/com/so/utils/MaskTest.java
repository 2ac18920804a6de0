/*
 * Checks Utils.hideStringParts with four chars kept at each end.
 */
package com.so.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Masked card numbers: first 4 and last 4 shown. */
@RunWith(RobolectricTestRunner.class)
public class MaskTest {

	@Test
	public void keepsFourAndFour() {
		assertEquals("6222********0001", Utils.hideStringParts("6222020000000001", 4, 4));
		// Nine chars leave exactly one star, while eight (head plus tail) come back unmasked.
		assertEquals("1234*6789", Utils.hideStringParts("123456789", 4, 4));
		assertEquals("12345678", Utils.hideStringParts("12345678", 4, 4));
		assertEquals("", Utils.hideStringParts(null, 4, 4));
	}
}
