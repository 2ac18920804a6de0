/*
 * Shows one of four marketing reports, chosen by type, in an expandable list whose header holds
 * start and end date labels. onViewCreated picks the adapter layouts for the type, sets the
 * default date range and calls updateOrderResults. That method sends the range to the type's
 * endpoint and rebuilds groupData and childData from the reply. Types 0 and 1 are filled from that
 * one reply. Types 2 and 3 then chain follow-up requests that fill the shared lists
 * exgProChildList and exgedProChildList in place. Each reply handler checks that it is still the
 * current orderListener, so only the latest request changes the list.
 */
package com.zh.bhmm.retailer.tabviews.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.so.network.JSonResponse;
import com.so.network.JSonUtils;
import com.so.utils.Utils;
import com.so.views.MyExpandAdapter;
import com.zh.bhmm.retailer.Current;
import com.zh.bhmm.retailer.R;
import com.zh.fragments.BaseFragment;
import com.zh.product.BHNetworkOld;
import com.zh.product.ZHNetwork;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMarketingMySaleCompete extends BaseFragment {


	/**
	 * 类型, 0 ：我的代金劵积分查询, 1 ：新增会员查询, 2:我的库存积分查询, 3:我的积分代金券查询
	 */
	public int type = 0;

	/**
	 * Keys and view ids pair by position: title, sub_l and sub_r fill the title, left subtitle and
	 * right subtitle views of both group and child rows.
	 */
	public String from[] = { "title", "sub_l", "sub_r" };
	public int to[] = { R.id.id_my_sale_list_item_title,
			R.id.id_my_sale_list_item_sub_title_left,
			R.id.id_my_sale_list_item_sub_title_right };

	/**
	 * Parallel lists: child list i belongs to group i, so every handler adds exactly one child
	 * list per group, even an empty one.
	 */
	List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();
	List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();

	ExpandableListView listview;
	MyExpandAdapter adapter;

	Calendar start;
	Calendar end;

	TextView startText;
	TextView endText;

	View.OnClickListener ocl = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (R.id.id_start_date == v.getId()) {
				showDatePicker(0);
			} else if (R.id.id_end_date == v.getId()) {
				showDatePicker(1);
			}
		}
	};

	private void showDatePicker(final int dateIndex) {
		// The picker edits start or end in place and sets only the year, month and day, so the
		// time of day the Calendar already had is kept.
		Calendar date = dateIndex == 0 ? start : end;

		DatePickerDialog dialog = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						date.set(Calendar.YEAR, year);
						date.set(Calendar.MONTH, monthOfYear);
						date.set(Calendar.DAY_OF_MONTH, dayOfMonth);

						// Both labels are rewritten because both show placeholder text until a
						// date is first picked. The range is then queried again at once.
						startText.setText(getDateOfCalendar(start));
						endText.setText(getDateOfCalendar(end));

						updateOrderResults();
					}
				}, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
				date.get(Calendar.DAY_OF_MONTH));

		dialog.show();
	}

	@Override
	public int myRootViewRes() {
		return R.layout.zh_retailer_store_marketing_my_sale_compete;
	}

	@Override
	public void onViewCreated(View rootView) {
		super.onViewCreated(rootView);

		listview = (ExpandableListView) findViewById(R.id.id_list_view);
		listview.setGroupIndicator(null);

		View headview = View
				.inflate(
						getActivity(),
						R.layout.zh_retailer_store_marketing_my_sale_date_select,
						null);

		startText = (TextView) headview.findViewById(R.id.id_start_date);
		endText = (TextView) headview.findViewById(R.id.id_end_date);

		startText.setOnClickListener(ocl);
		endText.setOnClickListener(ocl);

		// Added before setAdapter, which older Android versions require for header views.
		listview.addHeaderView(headview);

		// Default range: end is now, and start is the first day of this month at the current time
		// of day. For example, on the 17th the first query covers the 1st to the 17th.
		end = Calendar.getInstance();

		start = Calendar.getInstance();
		start.set(Calendar.DAY_OF_MONTH, 1);

		startText.setText("起始日期");
		endText.setText("结束日期");

		adapter = getAdapter();
		adapter.expandImageResId = R.id.id_my_sale_list_item_triangle_down;
		adapter.expandIdExpand = R.drawable.button_triangle_down;
		adapter.expandIdFold = R.drawable.button_triangle_up;
		adapter.expandIdDisable = R.drawable.button_triangle_down_gray;
		listview.setAdapter(adapter);

		updateOrderResults();
	}

	public void refreshDataLocal() {
		// Posting to the main looper makes the adapter notification run on the UI thread,
		// whichever thread calls this. The lists have already changed by the time the post runs.
		new Handler(getActivity().getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	// 获取不同的适配器
	private MyExpandAdapter getAdapter() {
		// Types 1 and 3 use the newvip layouts for groups and children. Type 2 pairs the newvip
		// group with the compete child. Every other type uses the compete layouts.
		if (type == 1 || type == 3)
			return new MyExpandAdapter(
					getActivity(),
					groupData,
					R.layout.zh_retailer_store_marketing_my_sale_newvip_item_group,
					from,
					to,
					childData,
					R.layout.zh_retailer_store_marketing_my_sale_newvip_item_child,
					from, to);
		else if (type == 2)
			return new MyExpandAdapter(
					getActivity(),
					groupData,
					R.layout.zh_retailer_store_marketing_my_sale_newvip_item_group,
					from,
					to,
					childData,
					R.layout.zh_retailer_store_marketing_my_sale_compete_item_child,
					from, to);
		else
			return new MyExpandAdapter(
					getActivity(),
					groupData,
					R.layout.zh_retailer_store_marketing_my_sale_compete_item_group,
					from,
					to,
					childData,
					R.layout.zh_retailer_store_marketing_my_sale_compete_item_child,
					from, to);
	}

	// 根据类型获取接口
	private String getApi() {
		// For example, type 2 yields getProIdot, and an unknown type such as 5 yields
		// integralOrder.
		return type == 0 ? "integralOrder"
				: (type == 1 ? "getNewVips" : (type == 2 ? "getProIdot"
						: (type == 3 ? "getCashIdot" : "integralOrder")));
	}

	public HashMap<String, String> getTimeParams() {
		HashMap<String, String> params = BHNetworkOld
				.basicParamsWithPhone(Current.userPhone);

		params.put("starttime", getISODateOfCalendar(start));
		params.put("endtime", getISODateOfCalendar(end));

		return params;
	}

	/**
	 * The only listener whose reply is accepted. Each new request replaces it, and cancelling the
	 * loading dialog sets it to null.
	 */
	JSonResponse orderListener;

	public void updateOrderResults() {

		Utils.showLoading(getActivity(), new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				orderListener = null;
			}
		});

		orderListener = new JSonResponse() {

			@Override
			public void response(String error, String responseJSon) {

				// A reply from a replaced or cancelled request is dropped here, before it can
				// clear the lists.
				if (orderListener != this)
					return;
				if (error != null) {
					Utils.dismissLoading();
					Utils.toastShort(getActivity(), error);
					return;
				}

				// The lists are cleared before parsing, so a reply that yields no rows shows an
				// empty list instead of the previous range's rows.
				groupData.clear();
				childData.clear();

				// Types 2 and 3 leave the loading dialog open here because their chained requests
				// dismiss it. Types 0 and 1 finish with this reply.
				if (type == 0) {
					Utils.dismissLoading();
					handlerJSONType0(responseJSon);
				} else if (type == 1) {
					Utils.dismissLoading();
					handlerJSONType1(responseJSon);
				} else if (type == 2) {
					// 库存积分类型处理
					handlerJSONType2(responseJSon);
				} else if (type == 3) {
					// 积分代金券类型处理
					handlerJSONType3(responseJSon);
				} else {
					Utils.dismissLoading();
				}

				refreshDataLocal();
			}
		};

		// getApi and getTimeParams are evaluated now, so a later change to type or dates only
		// affects the next request.
		ZHNetwork.sendRequestWithParams(getActivity(), getTimeParams(),
				getApi(), orderListener);
	}

	/**
	 * 积分代金券类型处理
	 * 
	 * @param responseJSon
	 */
	private void handlerJSONType3(String responseJSon) {
		try {
			// Only Msg equal to "1" counts as success. A reply without it, or JSON that fails to
			// parse, falls through to the generic error toast, which also closes the dialog.
			JSONObject json = new JSONObject(responseJSon);

			if (json.has("Msg") && "1".equals(JSonUtils.stringFromJSon(json, "Msg"))) {
				groupData.clear();
				childData.clear();
				String Idot = JSonUtils.stringFromJSon(json, "IdotCount");
				String IdotSure = JSonUtils.stringFromJSon(json, "IdotSure");

				Map<String, Object> map = new HashMap<String, Object>();
				// Three groups: total points, exchangeable points and exchanged products. Only the
				// third has children, which loadMyExgedCash fills.
				map.put("title", "代金券总积分");
				map.put("sub_r", "积分 x" + Idot + "分");
				groupData.add(map);

				Map<String, Object> map1 = new HashMap<String, Object>();
				map1.put("title", "可兑换积分");
				map1.put("sub_r", "积分 x" + IdotSure + "分");
				groupData.add(map1);

				Map<String, Object> map2 = new HashMap<String, Object>();
				map2.put("title", "已兑换产品");
				groupData.add(map2);

				childData.add(new ArrayList<Map<String, Object>>());

				childData
						.add(new ArrayList<Map<String, Object>>());

				// The list is cleared and attached by reference, so rows that loadMyExgedCash
				// appends later show under the third group on the next refresh.
				exgedProChildList.clear();

				childData.add(exgedProChildList);
				refreshDataLocal();
				loadMyExgedCash();// 刷新 已兑换代金券
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Utils.dismissLoading();
		Utils.toastShort(getActivity(), "未知错误");
	}

	/***
	 * 加载兑换代金券信息
	 */
	public void loadMyExgedCash() {
		// Replacing orderListener makes the type 3 reply stale, so from now on only this follow-up
		// reply is accepted.
		orderListener = new JSonResponse() {

			@Override
			public void response(String error, String responseJSon) {

				if (orderListener != this)
					return;

				Utils.dismissLoading();

				if (error != null) {
					Utils.toastShort(getActivity(), error);
				} else {
					try {
						JSONObject json = new JSONObject(responseJSon);
						String ExgProInfo = "ExgProInfo";
						if (json.has(ExgProInfo)) {
							JSONArray prolist = json.getJSONArray(ExgProInfo);
							for (int j = 0; j < prolist.length(); j++) {
								JSONObject product = prolist.getJSONObject(j);
								String Amount = JSonUtils.stringFromJSon(product,
										"Amount");

								try {
									// Each product overwrites the third group's right subtitle
									// with its amount, so after the loop it shows the last
									// product's. If fewer than three groups exist, the exception
									// is caught and the child row is still added.
									groupData
											.get(2)
											.put("sub_r",
													"数量 x"
															+ Amount);
								} catch (Exception e) {
									e.printStackTrace();
								}

								Map<String, Object> map = new HashMap<String, Object>();
								map.put("sub_r", "数量 x" + Amount);
								exgedProChildList.add(map);
							}
						}
						refreshDataLocal();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};

		ZHNetwork.sendRequestWithParams(getActivity(), getTimeParams(),
				"getExgedCashes", orderListener);
	}

	/**
	 * 我的库存积分类型处理
	 * 
	 * @param responseJSon
	 */
	private void handlerJSONType2(String responseJSon) {
		try {

			JSONObject json = new JSONObject(responseJSon);

			// Same Msg check as type 3. On success the three groups carry the total, replenishable
			// and written-off points in their titles, with no subtitles.
			if (json.has("Msg") && "1".equals(JSonUtils.stringFromJSon(json, "Msg"))) {
				groupData.clear();
				childData.clear();
				String Idot = JSonUtils.stringFromJSon(json, "IdotCount");
				String IdotSure = JSonUtils.stringFromJSon(json, "IdotSure");
				String IdotChanged = JSonUtils.stringFromJSon(json,
						"IdotChanged");

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", "代垫百慧商品总积分: " + Idot + "分");
				groupData.add(map);

				Map<String, Object> map1 = new HashMap<String, Object>();
				map1.put("title", "可货补产品: " + IdotSure + "分");
				groupData.add(map1);

				Map<String, Object> map2 = new HashMap<String, Object>();
				map2.put("title", "已核销产品: " + IdotChanged + "分");
				groupData.add(map2);

				// Children by group: none for the total, exgProChildList for the second group and
				// exgedProChildList for the third. Both shared lists are cleared and attached by
				// reference, so the chained requests fill them in place.
				childData.add(new ArrayList<Map<String, Object>>());

				exgProChildList.clear();

				childData.add(exgProChildList);

				exgedProChildList.clear();

				childData.add(exgedProChildList);

				refreshDataLocal();

				// Starts the chain getExgProducts, then getExgedProducts. The dialog closes on the
				// second reply or on the first failure.
				loadMyExgProInfo(false);

				return;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		Utils.dismissLoading();
		Utils.toastShort(getActivity(), "未知错误");
	}

	/**
	 * Reused across queries and placed in childData as is, so clearing one of them also empties
	 * its visible group.
	 */
	public List<Map<String, Object>> exgProChildList = new ArrayList<Map<String, Object>>();
	public List<Map<String, Object>> exgedProChildList = new ArrayList<Map<String, Object>>();

	/**
	 * 加载对应库存积分下产品数量信息
	 */
	private void loadMyExgProInfo(final boolean Exchanged) {
		orderListener = new JSonResponse() {

			@Override
			public void response(String error, String responseJSon) {

				if (orderListener != this)
					return;
				// The second, exchanged reply ends the type 2 loading dialog, as does a first reply
				// that ends the chain.
				if (Exchanged || error != null)
					Utils.dismissLoading();

				if (error != null) {
					Utils.toastShort(getActivity(), error);
				} else {
					try {
						JSONObject json = new JSONObject(responseJSon);

						String ExgPro = Exchanged ? "ExgProInfo"
								: "ExgProInfo";

						if (json.has(ExgPro)) {
							JSONArray prolist = json.getJSONArray(ExgPro);

							// Only this step's list is cleared, so rows from the first step
							// survive the second.
							if (Exchanged) {
								exgedProChildList.clear();
							} else {
								exgProChildList.clear();
							}

							for (int j = 0; j < prolist.length(); j++) {
								JSONObject product = prolist.getJSONObject(j);
								String Name = JSonUtils.stringFromJSon(product,
										"ProName");
								String Amount = JSonUtils.stringFromJSon(product,
										"Amount");
								String Idot = JSonUtils.stringFromJSon(product,
										"Idot");

								Map<String, Object> map = new HashMap<String, Object>();
								map.put("title", Name);
								map.put("sub_l", "数量 x" + Amount);
								map.put("sub_r", "积分 x" + Idot);

								if (Exchanged) {
									exgedProChildList.add(map);
								} else {
									exgProChildList.add(map);
								}
							}
						}

						refreshDataLocal();

						if (!Exchanged) {
							loadMyExgProInfo(true);

						}

					} catch (JSONException e) {
						e.printStackTrace();
						// The chained call sits inside the try, so a parse failure closes the
						// dialog and ends the chain.
						Utils.dismissLoading();
					}
				}
			}
		};

		ZHNetwork.sendRequestWithParams(getActivity(), getTimeParams(),
				Exchanged ? "getExgedProducts" : "getExgProducts",
				orderListener);
	}

	/**
	 * 新增会员处理
	 * 
	 * @param responseJSon
	 */
	private void handlerJSONType1(String responseJSon) {
		try {
			JSONObject json = new JSONObject(responseJSon);

			// Without ShopVips nothing is added. With it there is one group for the new-member
			// total and one child list with a row per NewVips entry. NewVips is read before the
			// group is added, so if it is missing the error toast shows and nothing is added.
			if (json.has("ShopVips")) {

				String shopVIPS = JSonUtils.stringFromJSon(json, "ShopVips");

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", "全品项新客总数:" + shopVIPS + "人");

				JSONArray results = json.getJSONArray("NewVips");

				groupData.add(map);

				List<Map<String, Object>> childListData = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < results.length(); ++i) {
					JSONObject userIdots = results.getJSONObject(i);
					String name = JSonUtils.stringFromJSon(userIdots, "UserName");
					String idot = JSonUtils.stringFromJSon(userIdots, "Vips");
					String UserType = JSonUtils.stringFromJSon(userIdots,
							"UserType");
					map = new HashMap<String, Object>();
					if ("1".equals(UserType)) {
						map.put("title", name + " (店长)");
					} else {
						map.put("title", name);
					}
					map.put("sub_r", "数量: x" + idot);
					childListData.add(map);
				}
				childData.add(childListData);

			}

		} catch (JSONException e) {
			e.printStackTrace();

			Utils.toastShort(getActivity(), "未知错误");
		}
	}

	/**
	 * Builds one group per OrderResult user, showing that user's total sales points, with the
	 * user's products as children. A reply without OrderResult leaves the list empty.
	 */
	private void handlerJSONType0(String responseJSon) {

		try {
			JSONObject json = new JSONObject(responseJSon);

			if (json.has("OrderResult")) {

				JSONArray results = json.getJSONArray("OrderResult");

				for (int i = 0; i < results.length(); ++i) {
					JSONObject userIdots = results.getJSONObject(i);
					String name = JSonUtils.stringFromJSon(userIdots, "UserName");
					String idot = JSonUtils.stringFromJSon(userIdots, "Idot");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("title", name);
					map.put("sub_l", "销售总积分: " + idot + " 分");
					groupData.add(map);
					List<Map<String, Object>> childListData = new ArrayList<Map<String, Object>>();
					// A user without ProList, or whose ProList fails partway, still gets a child
					// list, empty or partial, so groups and children stay aligned.
					if (userIdots.has("ProList")) {
						try {
							JSONArray prolist = userIdots.getJSONArray("ProList");
							for (int j = 0; j < prolist.length(); ++j) {
								JSONObject product = prolist.getJSONObject(j);
								String Name = JSonUtils.stringFromJSon(
										product, "ProName");
								String Integral = JSonUtils.stringFromJSon(
										product, "Amount");
								map = new HashMap<String, Object>();
								map.put("title", Name);
								map.put("sub_l", "积分 x" + Integral);
								childListData.add(map);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					childData.add(childListData);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Utils.toastShort(getActivity(), "未知错误");
		}
	}
}
