/*
 * Checks AreaSaleData's tree and the display names of the clerk and employee records. A
 * three-level tree (country, regions, cities) is built with addUnder. The test then reads it by
 * index over all nodes, per level and in a cached order, and checks the sums, targets, percents
 * and reordering.
 */
package com.zh.bh.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

	/**
	 * Joins, space-separated, the names of every node at the given level, in the tree's current
	 * order.
	 */
	static String names(AreaSaleData root, int level) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < root.countOfChildInLevel(level); i++)
			b.append(root.getChildOfLevelInOrder(i, level).getName()).append(' ');
		return b.toString().trim();
	}

	@Test
	public void areaTotalsTargetsPercentsLevelsAndOrder() {
		AreaSaleData root = new AreaSaleData("全国", new int[3]);
		root.addUnder(new String[] { "华北", "北京" }, new int[] { 90, 1000, 0 });
		root.addUnder(new String[] { "华北", "天津" }, new int[] { 30, 500, 0 });
		root.addUnder(new String[] { "华南", "广州" }, new int[] { 150, 0, 0 }, 1.5f);
		// A second add for an existing path creates no node and does not change the sums: 90 + 30
		// + 150 = 270 below, not 271.
		root.addUnder(new String[] { "华北", "北京" }, new int[] { 1, 1, 1 });
		// getChildInAll numbers nodes depth-first in insertion order, with the root at 0: 华北 1, 北京
		// 2, 天津 3, 华南 4, 广州 5.
		AreaSaleData beijing = root.getChildInAll(2), north = root.getChildOfDirect(0);
		assertEquals("北京", beijing.getName());
		assertEquals(2, beijing.getLevel());
		assertEquals("全国/华北/北京", beijing.getNameNavBasic(0, "/"));
		assertEquals("华北-北京", beijing.getNameNavBasic(1, "-"));
		assertEquals(6, root.countOfAll());
		assertEquals(3, root.countOfEndUnit());
		assertEquals("天津", root.getChildInAll(3).getName());
		assertEquals("广州", root.getChildOfLevel(2, 2).getName());
		assertSame(north, beijing.getParentOfLevel(1));

		// Sums run up the tree per index. Root index 0 is 90 + 30 + 150 = 270, 华北 is 90 + 30 =
		// 120, and root index 1 is 1000 + 500 + 0 = 1500.
		assertEquals(270, root.getNumber(0));
		assertEquals(120, north.getNumber(0));
		assertEquals(1500, root.getNumber(1));
		assertEquals(80, beijing.getMyTarget(0));
		assertEquals(1000, beijing.getMyTarget(1));
		assertEquals(0, beijing.getMyTarget(2));
		assertEquals(120, root.getChildInAll(5).getMyTarget(0));
		assertEquals(280, root.getMyTarget(0));
		// Mode 0 is number over target: 90 / 80 = 1.125, formatted with two decimals as "112.50%".
		// Mode 1 is only checked to lie in a range.
		assertEquals(1.125f, beijing.getIncreasePercentFloat(0, 0), 1e-6);
		assertEquals("112.50%", beijing.getIncreasePercentStr(0, 0));
		float offset = beijing.getIncreasePercentFloat(0, 1);
		assertTrue(offset >= -0.25f && offset <= 0.35f);

		assertEquals("北京 天津 广州", names(root, 2));
		// The order list is cached before reordering. reorderBy(0, -1) puts the cities in
		// descending index-0 order (150, 90, 30), and reorderBy(0, 0) then does the same for the
		// regions (150 before 120) without moving the cities.
		root.cacheOrderList();
		root.reorderBy(0, -1);
		assertEquals("广州 北京 天津", names(root, 2));
		root.reorderBy(0, 0);
		assertEquals("华南 华北", names(root, 1));
		assertEquals("广州 北京 天津", names(root, 2));
		// getChildOfLevelInOrder reads the reordered list, so index 2 at level 2 is now 天津, though
		// getChildOfLevel(2, 2) was 广州.
		assertEquals("天津", root.getChildOfLevelInOrder(2, 2).getName());
	}

	@Test
	public void displayNamesMarkTheShopManager() {
		// For ClerkNewVips, an int after the id of 1 adds the shop-manager suffix and 0 does not.
		// EmployeeData gets the suffix once userType is "1".
		assertEquals("王芳(店长)", new ClerkNewVips("王芳", "1", 1, 0).displayName());
		assertEquals("王芳", new ClerkNewVips("王芳", "1", 0, 0).displayName());
		assertEquals("李雷", new ClerkIdotDetail(null, "李雷", "0", 2, 0).displayName());
		EmployeeData e = new EmployeeData();
		e.name = "张三";
		assertEquals("张三", e.displayName());
		e.userType = "1";
		assertEquals("张三(店长)", e.displayName());
	}
}
