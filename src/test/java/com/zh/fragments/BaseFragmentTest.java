/*
 * Checks `BaseFragment`'s static formatters. Numbers get grouping with up to two decimals,
 * percentages always get two decimals, money keeps the digits given, and dates are produced in
 * both Chinese and ISO form.
 */
package com.zh.fragments;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

	@Test
	public void numberPercentMoneyAndDateFormats() {
		assertEquals("1,234.57", BaseFragment.formatNumber(1234.567f));
		assertEquals("12", BaseFragment.formatNumber(12f));
		assertEquals("12.34%", BaseFragment.formatPercent(0.1234f));
		assertEquals("-100.00%", BaseFragment.formatPercent(-1f));
		assertEquals("1,234.5", BaseFragment.formatMoney(1234.5f));
		// Only year, month and day are set; `Calendar.MARCH` is zero-based, yet it prints as 03.
		Calendar c = Calendar.getInstance();
		c.set(2016, Calendar.MARCH, 5);
		assertEquals("2016年03月05日", BaseFragment.getDateOfCalendar(c));
		assertEquals("2016-03-05", BaseFragment.getISODateOfCalendar(c));
	}
}
