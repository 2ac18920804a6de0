/*
 * Checks PointProduct's static scan lists. Type 0 has its own list and types 1 and 2 share
 * another. Codes are unique within a list, and entries can be deleted by code, by index or by
 * product.
 */
package com.zh.bh.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The scan lists: one per scan type (0 points, else exchange), keyed by code. */
public class PointProductTest {

	/**
	 * Lists each entry of a type's list as code:value, in list order.
	 */
	static String codes(int type) {
		StringBuilder sb = new StringBuilder();
		for (PointProduct p : PointProduct.listScanProducts(type))
			sb.append(p.product.getPCode(type)).append(':').append(p.product.getPValue(type)).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void listsPerScanType() {
		PointProduct.clearScanProducts(0);
		PointProduct a = PointProduct.addProduct(0, "100004", "杯", 50);
		// Adding a code already present returns the existing entry unchanged, so its value stays
		// 50, not 99.
		assertSame(a, PointProduct.addProduct(0, "100004", "锅", 99));
		PointProduct.addProduct(0, "200003", "袋", 20);
		PointProduct.addProduct(0, "300002", "裙", 30);
		PointProduct.addProduct(1, "200004", "袋", 20);
		PointProduct.addProduct(2, "200005", "袋", 20);
		assertEquals("100004:50 200003:20 300002:30", codes(0));
		assertEquals("200004:20 200005:20", codes(1));

		PointProduct.delProduct(0, "200003");
		// After 200003 is gone, index 1 is 300002. Index 5 is then out of range and removes
		// nothing without throwing.
		PointProduct.delProduct(0, 1);
		PointProduct.delProduct(0, 5);
		PointProduct.delProduct(1, PointProduct.listScanProducts(1).get(0).product);
		assertEquals("100004:50", codes(0));
		assertEquals("200005:20", codes(1));
		assertNotSame(PointProduct.listScanProducts(0).get(0), PointProduct.addProduct(0, "300002", "裙", 30));

		// Clearing type 0 empties the type 1 list too, so the later add creates a fresh 100004
		// with value 30 rather than finding the old 50.
		PointProduct.clearScanProducts(0);
		assertTrue(PointProduct.listScanProducts(0).isEmpty() && PointProduct.listScanProducts(1).isEmpty());
		assertEquals(30, PointProduct.addProduct(0, "100004", "杯", 30).product.getPValue(0));
	}
}
