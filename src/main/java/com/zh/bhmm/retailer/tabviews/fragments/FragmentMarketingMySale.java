/*
 * Drives a three-column sales table (period, count, growth) from randomly generated sample rows
 * held in listData. onViewCreated sets the range to the last two years and fills the rows before
 * the superclass setup runs, then colours the growth column. Clicking header 0 opens a reusable
 * date-range dialog that can also toggle month/day granularity, and header 1 regenerates the rows.
 * dataUpdateAt and dataLength serve cells from listData, which the dialog and header clicks
 * replace along with start and end.
 */
package com.zh.bhmm.retailer.tabviews.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.so.utils.Utils;
import com.zh.bhmm.retailer.R;
import com.zh.bhmm.retailer.ZHMainActivity;
import com.zh.fragments.MyTableListViewAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FragmentMarketingMySale extends FragmentMarketingModel {

	/**
	 * Stops a second click from stacking another dialog; every dialog callback sets it back to
	 * false.
	 */
	boolean pickerShown = false;
	AlertDialog alert;
	View alert_view;
	DatePicker alert_startDate;
	DatePicker alert_endDate;
	/**
	 * Label index of column 0 when the dialog opened, so cancel can undo toggles made inside it.
	 */
	int alert_initType = 0;
	Calendar start;
	Calendar end;
	List<TempData> listData;

	/**
	 * Resource id per column index; entry 1 is swapped for non-boss users in onViewCreated.
	 */
	int[] labelArrayIds = { R.array.time_labels, R.array.number_labels, R.array.increase_labels };

	@SuppressLint("NewApi")
	private void showDatePicker() {
		if (!pickerShown) {
			pickerShown = true;
			alert_initType = indexOfCol(0);
			// The dialog is built once and reused, so later shows only re-initialize the pickers.
			if (alert == null) {
				alert_view = View.inflate(getActivity(), R.layout.zh_retailer_store_marketing_date_picker, null);
				alert_startDate = (DatePicker) alert_view.findViewById(R.id.id_marketing_date_picker_start);
				alert_endDate = (DatePicker) alert_view.findViewById(R.id.id_marketing_date_picker_end);
				alert_view.findViewById(R.id.id_marketing_date_picker_type).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (R.id.id_marketing_date_picker_type == v.getId()) {
							// Cycles the granularity label, e.g. with two labels 0→1→0, and
							// updates the header at once, which is why cancel must restore it.
							setIndexOfCol(0, (indexOfCol(0) + 1) % labelItemsOfCol(0).length);
							tableHeadUpdate(0);
							((TextView) alert_view.findViewById(R.id.id_marketing_date_picker_type)).setText(labelItemsOfCol(0)[indexOfCol(0)]);
						}
					}
				});
				alert = new AlertDialog.Builder(getActivity()).setView(alert_view).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						pickerShown = false;
						setIndexOfCol(0, alert_initType);
						tableHeadUpdate(0);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Back key or a touch outside: the same as cancel.
						pickerShown = false;
						setIndexOfCol(0, alert_initType);
						tableHeadUpdate(0);
					}
				}).setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						pickerShown = false;

						// Rows are regenerated only when a date or the granularity changed, so
						// confirming an unchanged range keeps the current random values.
						boolean sY = (start.get(Calendar.YEAR) == alert_startDate.getYear());
						boolean sM = (start.get(Calendar.MONTH) == alert_startDate.getMonth());
						boolean sD = (start.get(Calendar.DAY_OF_MONTH) == alert_startDate.getDayOfMonth());

						boolean eY = (end.get(Calendar.YEAR) == alert_endDate.getYear());
						boolean eM = (end.get(Calendar.MONTH) == alert_endDate.getMonth());
						boolean eD = (end.get(Calendar.DAY_OF_MONTH) == alert_endDate.getDayOfMonth());

						if (!sY || !sM || !sD || !eY || !eM || !eD || alert_initType != indexOfCol(0)) {
							// DatePicker months are 0-based like Calendar.MONTH, so they pass
							// straight through; the time of day is left as it was.
							start.set(alert_startDate.getYear(), alert_startDate.getMonth(), alert_startDate.getDayOfMonth());
							end.set(alert_endDate.getYear(), alert_endDate.getMonth(), alert_endDate.getDayOfMonth());

							listData = generateDatas(indexOfCol(0), start, end);

							requestListViewDataUpdate();
						}
					}
				}).create();
			}
			// setMaxDate needs API 11; older devices allow future dates.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				alert_startDate.setMaxDate(System.currentTimeMillis());
				alert_endDate.setMaxDate(System.currentTimeMillis());
			}
			// Re-seeding from start/end drops any picker edits left from a cancelled show.
			alert_startDate.init(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener() {

						@Override
						public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						}
					});
			alert_endDate.init(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {

				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				}
			});
			alert.show();
			Utils.toastShort(getActivity(), "点击“月份/天”可以切换查询范围");
		}
	}

	@Override
	public void onViewCreated(View rootView) {
		// Done before super.onViewCreated so the employee labels are in place when the superclass
		// setup runs.
		if (!ZHMainActivity.isBoss()) {
			labelArrayIds[1] = R.array.number_labels_employee;
		}

		start = Calendar.getInstance();
		start.add(Calendar.YEAR, -2);
		end = Calendar.getInstance();

		// listData must be non-null before the superclass setup.
		listData = generateDatas(indexOfCol(0), start, end);
		super.onViewCreated(rootView);

		adapter.setOnListItemViewCreated(new MyTableListViewAdapter.OnListItemViewCreated() {

			@SuppressLint("RtlHardcoded")
			@Override
			public void onListItemViewCreated(int position, View view, boolean isNewView) {
				if (isNewView) {
					((TextView) view.findViewById(R.id.id_table_col3)).setGravity(Gravity.RIGHT);
				}
				// Growth above zero is red and anything else green, including the -1 left on the
				// oldest rows.
				if (listData.get(position).increaseOfType(indexOfCol(2)) > 0) {
					((TextView) view.findViewById(R.id.id_table_col3)).setTextColor(getResources().getColor(R.color.color_amount_red));
				} else {
					((TextView) view.findViewById(R.id.id_table_col3)).setTextColor(getResources().getColor(R.color.color_amount_green));
				}
			}
		});
	}

	class TempData {

		int type = 0;
		int year;
		int month;
		int date;
		int number;
		float increaseY;
		float increaseM;

		public TempData(int type, int year, int month, int date, int number, float increaseY, float increaseM) {
			this.type = type;
			this.year = year;
			this.month = month;
			this.date = date;
			// Integer division for non-boss users, e.g. 425 becomes 85.
			this.number = number / (ZHMainActivity.isBoss() ? 1 : 5);
			this.increaseY = increaseY;
			this.increaseM = increaseM;
		}

		float increaseOfType(int type) {
			// 0 selects month-over-month growth, and any other index selects year-over-year.
			return type == 0 ? increaseM : increaseY;
		}
	}

	// Builds random sample rows walking back from end to start, per month (type 0) or per day.
	public List<TempData> generateDatas(int type, Calendar start, Calendar end) {
		List<TempData> list = new ArrayList<TempData>();
		int sY = start.get(Calendar.YEAR);
		int sM = start.get(Calendar.MONTH);
		int sD = start.get(Calendar.DAY_OF_MONTH);

		int eY = end.get(Calendar.YEAR);
		int eM = end.get(Calendar.MONTH);
		int eD = end.get(Calendar.DAY_OF_MONTH);

		if (type == 0) {
			// Rows run newest first. If end is month 2, the first year emits 2,1,0, then m reaches
			// -1, eM becomes 11 and the next year runs 11 down to 0. In the start year it stops
			// below sM.
			for (int y = eY; y > sY || (y == sY && eM >= sM); y--) {
				int m = 0;
				for (m = eM; y > sY || (y == sY && m >= sM); m--) {
					if (m < 0) {
						eM = 11;
						break;
					}
					// Counts are 400–545 in steps of 5, assuming getRandomNum(30) yields 0–29.
					// Every row reuses the end day.
					list.add(new TempData(type, y, m, eD, Utils.getRandomNum(30) * 5 + 400, -1, -1));

					if (list.size() > 1) {
						int num1 = list.get(list.size() - 2).number;
						int num2 = list.get(list.size() - 1).number;
						// The previous row is the following month, so its growth is later/earlier
						// − 1, e.g. 450/400 − 1 = 0.125. The oldest row keeps -1.
						list.get(list.size() - 2).increaseM = (float) num1 / num2 - 1;
					}

					// The row 12 places back is the same month a year later, so the oldest twelve
					// rows keep increaseY at -1.
					if (list.size() > 12) {
						int num1 = list.get(list.size() - 13).number;
						int num2 = list.get(list.size() - 1).number;
						list.get(list.size() - 13).increaseY = (float) num1 / num2 - 1;
					}
				}
			}
		} else {
			// The same backward walk as month mode, but the start year also compares days, so it
			// stops below sD in the start month.
			for (int y = eY; y > sY || (y == sY && (eM > sM || (eM == sM && eD >= sD))); y--) {
				int m = 0;
				int d = 0;
				for (m = eM; y > sY || (y == sY && (m > sM || (m == sM && eD >= sD))); m--) {
					if (m < 0) {
						eM = 11;
						break;
					}
					for (d = eD; y > sY || (y == sY && (m > sM || (m == sM && d >= sD))); d--) {
						// With m = 0 this yields December's last day; the month loop then hits -1
						// and wraps to 11.
						if (d < 1) {
							// Day 0 rolls back to the last day of the previous month
							Calendar c = Calendar.getInstance();
							c.set(y, m, d);
							eD = c.get(Calendar.DAY_OF_MONTH);
							break;
						}
						// Only increaseM is filled in day mode, so year-over-year growth stays -1
						// for every day row.
						list.add(new TempData(type, y, m, d, Utils.getRandomNum(2) * 5 + 15, -1, -1));

						if (list.size() > 1) {
							int num1 = list.get(list.size() - 2).number;
							int num2 = list.get(list.size() - 1).number;
							list.get(list.size() - 2).increaseM = (float) num1 / num2 - 1;
						}
					}
				}
			}
		}
		return list;
	}

	@Override
	public String[] labelItemsOfCol(int colIndex) {
		return getResources().getStringArray(labelArrayIds[colIndex]);
	}

	@Override
	public int[] weightOfCol() {
		// Relative widths 3:2:2 for period, count and growth.
		return new int[] { 3, 2, 2 };
	}

	@Override
	public void tableHeadClicked(int index) {
		if (index == 0) {
			showDatePicker();
		} else if (1 == index) {
			// Builds a fresh random list over the same range before the superclass handles the
			// click.
			listData = generateDatas(indexOfCol(0), start, end);
			super.tableHeadClicked(index);
		} else if (2 == index) {
			super.tableHeadClicked(index);
		}
	}

	@Override
	public Object dataUpdateAt(int row, int col) {
		TempData tempData = listData.get(row);

		Object obj = null;
		if (col == 0) {
			// The day is shown only when granularity index 1 is active and the date is non-zero;
			// otherwise the period reads as year and month.
			obj = tempData.year + "年" + (tempData.month + 1) + "月" + (tempData.date == 0 || indexOfCol(0) != 1 ? "" : (tempData.date + "日"));
		} else if (col == 1) {
			obj = String.valueOf(tempData.number);
		} else if (col == 2) {
			float percent = tempData.increaseOfType(indexOfCol(2));
			// Uses the growth type chosen in column 2's header.
			obj = formatPercent(percent);
		}
		return obj;
	}

	@Override
	public int dataLength() {
		return listData.size();
	}
}
