package com.zh.bhmm.retailer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.zh.fragments.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Sales figures and exchange figures: the date header and the figures' lists. */
@RunWith(RobolectricTestRunner.class)
public class StoreFiguresTest {

	static String texts(View v) {
		if (v instanceof TextView)
			return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				if (!t.isEmpty())
					sb.append(sb.length() > 0 ? " " : "").append(t);
			}
		return sb.toString();
	}

	/** What a tab's list shows: each group row, then "- " and each of its rows. */
	static List<String> shown(Fragment f) {
		ExpandableListView lv = f.getView().findViewById(R.id.id_list_view);
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		List<String> out = new ArrayList<>();
		for (int g = 0; g < a.getGroupCount(); g++) {
			out.add(texts(a.getGroupView(g, true, null, lv)));
			for (int c = 0; c < a.getChildrenCount(g); c++)
				out.add("- " + texts(a.getChildView(g, c, false, null, lv)));
		}
		return out;
	}

	/** Taps the start or end date and picks the given date. */
	static void pick(Fragment f, int id, LocalDate d) {
		f.getView().findViewById(id).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static final LocalDate TODAY = LocalDate.now();

	@Test
	public void salesFiguresForThePickedRange() {
		TestBackend.login("13800000001", "123456");
		ZHStoreMarketingActivity a = Robolectric.buildActivity(ZHStoreMarketingActivity.class).setup().get();
		Fragment points = a.fragments[0], vips = a.fragments[1];
		pick(points, R.id.id_start_date, TODAY.minusDays(1));
		TestBackend.waitFor(() -> shown(points).equals(List.of("刘店员 销售总积分: 20 分", "- 海天酱油 500ml 积分 x20",
				"陈店长 销售总积分: 0 分", "赵店员 销售总积分: 0 分")));
		assertEquals(BaseFragment.getDateOfCalendar(Calendar.getInstance()), ((TextView) points.getView().findViewById(R.id.id_end_date)).getText());
		((ViewGroup) a.findViewById(R.id.id_tabs_tab_titles)).getChildAt(1).performClick();
		pick(vips, R.id.id_start_date, TODAY.minusDays(1));
		TestBackend.waitFor(() -> shown(vips).equals(List.of("全品项新客总数:1人", "- 陈店长 (店长) 数量: x1", "- 刘店员 数量: x0", "- 赵店员 数量: x0")));
	}

	@Test
	public void exchangeFiguresForThePickedRange() {
		TestBackend.login("13800000001", "123456");
		ZHStoreAdvanceExchangeActivity a = Robolectric.buildActivity(ZHStoreAdvanceExchangeActivity.class).setup().get();
		Fragment products = a.fragments[0], cash = a.fragments[1];
		pick(products, R.id.id_start_date, TODAY.minusDays(10));
		TestBackend.waitFor(() -> shown(products).equals(List.of("代垫百慧商品总积分: 80分", "可货补产品: 30分", "- 伊利纯牛奶 整箱 数量 x1 积分 x30",
				"已核销产品: 50分", "- 金龙鱼调和油 5L 数量 x1 积分 x50")));
		((ViewGroup) a.findViewById(R.id.id_tabs_tab_titles)).getChildAt(1).performClick();
		pick(cash, R.id.id_start_date, TODAY.minusDays(10));
		TestBackend.waitFor(() -> shown(cash).equals(List.of("代金券总积分 积分 x50分", "可兑换积分 积分 x20分", "已兑换产品 数量 x30", "- 数量 x30")));

		// the first product list failing ends the loading too
		TestBackend.start().failing.add("getExgProducts");
		ShadowToast.reset();
		pick(products, R.id.id_start_date, TODAY.minusDays(9));
		TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
		TestBackend.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Requests wait here until the test runs them, one by one, in the order it chooses. */
	final List<Runnable> queued = new ArrayList<>();

	void run(int i) {
		queued.remove(i).run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dateRangeChainOrderAndOnlyTheLatestReplyShown() {
		TestBackend.login("13800000001", "123456");
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		ZHStoreAdvanceExchangeActivity a = Robolectric.buildActivity(ZHStoreAdvanceExchangeActivity.class).setup().get();
		Fragment products = a.fragments[0];
		while (!queued.isEmpty())
			run(0);
		// the start picker opens on the first of this month, the end picker on today
		products.getView().findViewById(R.id.id_start_date).performClick();
		DatePicker p = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		assertEquals(LocalDate.of(TODAY.getYear(), TODAY.getMonthValue(), 1), LocalDate.of(p.getYear(), p.getMonth() + 1, p.getDayOfMonth()));
		products.getView().findViewById(R.id.id_end_date).performClick();
		p = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		assertEquals(TODAY, LocalDate.of(p.getYear(), p.getMonth() + 1, p.getDayOfMonth()));

		List<String> wide = List.of("代垫百慧商品总积分: 80分", "可货补产品: 30分", "已核销产品: 50分");
		pick(products, R.id.id_start_date, TODAY.minusDays(5));
		pick(products, R.id.id_start_date, TODAY.minusDays(10));
		assertEquals(2, queued.size());
		run(1); // getProIdot for the latest range: the totals, nothing under them yet
		assertEquals(wide, shown(products));
		run(0); // the older request's reply is dropped and starts no chain
		assertEquals(wide, shown(products));
		assertEquals(1, queued.size());
		run(0); // then getExgProducts fills the second group
		assertEquals("- 伊利纯牛奶 整箱 数量 x1 积分 x30", shown(products).get(2));
		assertEquals(4, shown(products).size());

		// a new end date while getExgedProducts is still out: 10..5 days ago holds the settled product only
		pick(products, R.id.id_end_date, TODAY.minusDays(5));
		run(1);
		List<String> narrow = List.of("代垫百慧商品总积分: 50分", "可货补产品: 0分", "已核销产品: 50分");
		assertEquals(narrow, shown(products));
		run(0); // the old chain's late reply is dropped
		assertEquals(narrow, shown(products));
		run(0);
		assertEquals(narrow, shown(products));
		run(0); // last, getExgedProducts fills the third group
		assertEquals(List.of("代垫百慧商品总积分: 50分", "可货补产品: 0分", "已核销产品: 50分", "- 金龙鱼调和油 5L 数量 x1 积分 x50"), shown(products));
		assertEquals(0, queued.size());
	}
}
