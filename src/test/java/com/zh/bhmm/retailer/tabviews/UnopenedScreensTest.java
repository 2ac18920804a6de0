/*
 * Shows fragments and tab views that no activity opens yet, each inside a fresh `ZHActivity` after
 * a login. For the table fragments it checks headers and cells read straight from `datas`, and how
 * header taps change columns. Taps on the first header open a date type picker whose change is
 * undone on cancel. The tab views are checked for their title and for their content view being
 * shown.
 */
package com.zh.bhmm.retailer.tabviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.zh.ZHActivity;
import com.zh.bhmm.retailer.R;
import com.zh.bhmm.retailer.TestBackend;
import com.zh.bhmm.retailer.tabviews.fragments.FragmentMarketingCompete;
import com.zh.bhmm.retailer.tabviews.fragments.FragmentMarketingEmployeeSale;
import com.zh.bhmm.retailer.tabviews.fragments.FragmentMarketingMySale;
import com.zh.bhmm.retailer.tabviews.fragments.FragmentStoreAdvExchange;
import com.zh.fragments.FragmentTableModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Screens no activity opens yet, hosted by a FragmentActivity as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class UnopenedScreensTest {

	static ZHActivity host() {
		return Robolectric.buildActivity(ZHActivity.class).setup().get();
	}

	/**
	 * Adds the fragment to the content area of a new host. Idling the main looper runs the commit,
	 * so the fragment's view and table exist before the test reads them.
	 */
	static <F extends Fragment> F show(F f) {
		host().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		shadowOf(Looper.getMainLooper()).idle();
		return f;
	}

	/**
	 * `String.valueOf` turns a missing cell into "null" instead of throwing.
	 */
	static String cell(FragmentTableModel t, int row, String col) {
		return String.valueOf(t.datas.get(row).get(col));
	}

	static String head(FragmentTableModel t, int col) {
		return t.headerOfCol(col).getText().toString();
	}

	@Test
	public void marketingAndExchangeFragments() {
		TestBackend.login("13800000001", "123456");
		FragmentMarketingMySale sale = show(new FragmentMarketingMySale());
		assertEquals("月份", head(sale, 0));
		assertEquals(25, sale.listview.getAdapter().getCount());
		assertTrue(cell(sale, 0, "col1").matches("\\d{4}年\\d+月"));
		assertEquals("环比", head(sale, 2));
		// Tapping the third header switches it from month-on-month to year-on-year. The oldest of
		// the 25 rows then shows -100.00%.
		sale.headerOfCol(2).performClick();
		assertEquals("同比", head(sale, 2));
		assertEquals("-100.00%", cell(sale, 24, "col3"));
		// The first header opens the date picker dialog. Tapping its type switches the header to
		// days at once, before the dialog is confirmed.
		sale.headerOfCol(0).performClick();
		AlertDialog d = TestBackend.shownDialog();
		TextView type = d.findViewById(R.id.id_marketing_date_picker_type);
		type.performClick();
		assertEquals("天", head(sale, 0));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming with the day type loads more than 700 rows, each dated to the day.
		assertTrue(sale.dataLength() > 700);
		assertTrue(cell(sale, 0, "col1").matches("\\d{4}年\\d+月\\d+日"));
		// closed by Back: the type change is undone, and the picker opens again
		sale.headerOfCol(0).performClick();
		type.performClick();
		assertEquals("月份", head(sale, 0));
		// Cancelling puts the header back to the type in force before the dialog opened, which is
		// days here. The same dialog object shows again on the next header tap.
		d.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("天", head(sale, 0));
		sale.headerOfCol(0).performClick();
		assertTrue(d.isShowing());

		FragmentMarketingEmployeeSale rank = show(new FragmentMarketingEmployeeSale());
		assertEquals("张三 400", cell(rank, 0, "col2") + " " + cell(rank, 0, "col3"));
		// Tapping the third header changes the table to last month's ranking, with rank, name and
		// count in the first three columns.
		rank.headerOfCol(2).performClick();
		assertEquals("上月排名", head(rank, 2));
		assertEquals("1 李四 22", cell(rank, 0, "col1") + " " + cell(rank, 0, "col2") + " " + cell(rank, 0, "col3"));

		FragmentStoreAdvExchange adv = show(new FragmentStoreAdvExchange());
		assertEquals("状态", head(adv, 3));
		assertEquals(7, adv.listview.getAdapter().getCount());
		assertEquals("012015120111", cell(adv, 0, "col2"));

		FragmentMarketingCompete compete = show(new FragmentMarketingCompete());
		assertEquals(compete.getString(R.string.label_marketing_title_compete),
				((TextView) compete.getView().findViewById(R.id.id_store_info_label)).getText().toString());
	}

	/**
	 * Sets the tab view built by `make` as the host's whole content. It checks the text of the
	 * view with id 10000 against `title` and that `contentId` is actually shown.
	 */
	static <V extends View> V shown(java.util.function.Function<ZHActivity, V> make, String title, int contentId) {
		ZHActivity act = host();
		V bar = make.apply(act);
		act.setContentView(bar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(title, ((TextView) bar.findViewById(10000)).getText().toString());
		assertTrue(bar.findViewById(contentId).isShown());
		return bar;
	}

	@Test
	public void tabViewsShowTheirFragment() {
		TestBackend.login("13800000001", "123456");
		shown(MainViewMember::getInstance, "会员", R.id.id_member_oper_point);
		shown(MainViewStore::getInstance, "门店", R.id.id_store_oper_marketing_img);
		shown(MainViewSetting::getInstance, "我", R.id.id_setting_option_bank);
		shown(act -> {
			// A single-title view wraps a fragment, so the fragment's label must appear inside it.
			com.zh.tabviews.SingleTitleViews v = new com.zh.tabviews.SingleTitleViews(act);
			v.initSingleTitleView(act, "竞品", new FragmentMarketingCompete());
			return v;
		}, "竞品", R.id.id_store_info_label);
	}
}
