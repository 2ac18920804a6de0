/*
 * Builds a two-tab member points screen. One tab lists products the member can or cannot redeem;
 * the other turns points into a cash voucher after an SMS code. On creation a header view is
 * inserted below the tab titles. If no member phone is known yet, entering one runs
 * Current.initMember, and on success the header is filled and the product list reloaded. Both
 * fragments read the shared Current.memberPhone and Current.member, and the static smsCashSent
 * links the SMS request to the later redeem call.
 */
package com.zh.bhmm.retailer;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.so.network.JSonResponse;
import com.so.network.JSonUtils;
import com.so.utils.Utils;
import com.so.views.MyExpandAdapter;
import com.so.views.PhoneEditText;
import com.zh.ZHActivityModel;
import com.zh.bh.data.MemberInfo;
import com.zh.bh.data.PointProduct;
import com.zh.fragments.BaseFragment;
import com.zh.product.BHNetworkOld;
import com.zh.product.ZHNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZHMemberExchangeActivity extends ZHActivityModel {
	
	/**
	 * Tab titles by index. viewTitle and viewFragment use the same index, so this array and
	 * fragments must keep the same order and length.
	 */
	int titleIds[] = {
			R.string.label_member_exchange_product,
			R.string.label_member_exchange_cash,
			};

	/**
	 * Both fragments are held as fields because onCreate, initUserInfo and the redeem callback
	 * call into them directly (updateProducts, setUserPhone).
	 */
	ExchangeProductFragment productFragment = new ExchangeProductFragment();
	ExchangeCashFragment cashFragment = new ExchangeCashFragment();
	BaseFragment fragments[] = new BaseFragment[]{
			productFragment,
			cashFragment,
			};
	
	View userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The parent of the tab-title row is looked up so the header can be placed at child index
		// 1, directly after the titles.
		LinearLayout vParent = (LinearLayout)findViewById(R.id.id_tabs_tab_titles).getParent();
		if(vParent != null) {
			userInfo = View.inflate(this, R.layout.zh_retailer_member_exchange_head_info, null);
			
			// The header height is a quarter of the width from Utils.getSupportScreenWidth; for
			// example, a width of 1080 gives a 270 px header.
			int height = Utils.getSupportScreenWidth(this) / 4;
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			
			vParent.addView(userInfo, 1, param);
			
			PhoneEditText phoneEdit = (PhoneEditText)userInfo.findViewById(R.id.id_member_phone_edit);
			
			// With no phone yet, member loading waits for the user to enter a number. Otherwise
			// the member is taken as already loaded and the header is filled at once.
			if(TextUtils.isEmpty(Current.memberPhone)) {
				phoneEdit.setPhoneNumberSet(new PhoneEditText.PhoneNumberSet() {
					@Override
					public void onPhoneNumberSet(String number) {
						// The loading cover stays up until the lookup answers and is hidden in
						// both outcomes below.
						findViewById(R.id.id_member_exchange_phone_loading_cover).setVisibility(View.VISIBLE);
						Current.initMember(zhAct, number, new Current.MemberValidResult() {
							@Override
							public void memberValid(final String error, final MemberInfo member) {
								// The lookup result is posted to the main looper because its
								// callback thread is not assumed to be the UI thread.
								new Handler(getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										findViewById(R.id.id_member_exchange_phone_loading_cover).setVisibility(View.GONE);
										// A null member means the lookup failed. The error is
										// shown and the phone entry stays visible so the user can
										// retry.
										if(member == null) {
											showAlertToast(error);
										} else {
											initUserInfo();
											productFragment.updateProducts();
										}
									}
								});
							}
						});
					}	
				});
			} else {
				initUserInfo();
			}
		}
	}

	/**
	 * Does nothing while Current.member is null. The work is posted to the main looper, so network
	 * callbacks can call it. It hides the phone entry and loading cover and shows total, used and
	 * available points, each followed by the points unit.
	 */
	private void initUserInfo() {
		if(Current.member != null) {
			new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// setUserPhone ignores the call if the cash tab view does not exist yet; that
					// tab's onViewCreated fills the phone in later instead.
					cashFragment.setUserPhone();
					findViewById(R.id.id_member_phone_parent).setVisibility(View.GONE);
					
					findViewById(R.id.id_member_exchange_phone_loading_cover).setVisibility(View.GONE);
					
					userInfo.setVisibility(View.VISIBLE);
					TextView textTotal = (TextView)userInfo.findViewById(R.id.id_member_idot_total);
					TextView textUsed = (TextView)userInfo.findViewById(R.id.id_member_idot_used);
					TextView textSure = (TextView)userInfo.findViewById(R.id.id_member_idot_sure);
					
					textTotal.setText(new StringBuilder().append(Current.member.idotTotal).append("分").toString());
					textUsed.setText(new StringBuilder().append(Current.member.idotUsed).append("分").toString());
					textSure.setText(new StringBuilder().append(Current.member.idot).append("分").toString());
				}
			});
		}
	}
	
	/**
	 * Product tab: an expandable list with group 0 for products the member has enough points for
	 * and group 1 for the rest. childData holds the very lists prosEnable and prosDisable, so
	 * refilling them and notifying the adapter updates the rows without rebuilding anything.
	 */
	class ExchangeProductFragment extends BaseFragment {
		
		@Override
		public int myRootViewRes() {
			return R.layout.zh_retailer_member_exchange_list;
		}

		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.id_member_button_point_exchange_now) {
					// Opens the scanner in mode 1 for the current member phone. On return, the
					// activity's onResume clears the scan products of type 1.
					ScanMethods.gotoScan(ZHMemberExchangeActivity.this.zhAct, 1, Current.memberPhone);
				}
			}
		};

		@Override
		public void onViewCreated(View v) {
			super.onViewCreated(v);
			
			bindClick(R.id.id_member_button_point_exchange_now, ocl);
			// Order matters: prosEnable must be child list 0 to match the first group title added
			// below, and prosDisable child list 1.
			childData.add(prosEnable);
			childData.add(prosDisable);
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title", "积分足够兑换产品");
			groupData.add(map);
			map = new HashMap<String, Object>();
			map.put("title", "积分不够兑换产品");
			groupData.add(map);
			
			// The same from/to mapping serves group and child rows; group maps carry only "title",
			// so only the product-name view is filled for groups.
			adapter = new MyExpandAdapter(getActivity(), 
					groupData, R.layout.zh_retailer_member_scan_result_group_item, from, to, 
					childData, R.layout.zh_retailer_member_scan_result_list_item, from, to);
			ExpandableListView listview = (ExpandableListView)findViewById(R.id.id_list_view);
			adapter.expandImageResId = R.id.id_my_sale_list_item_triangle_down;
			adapter.expandIdExpand = R.drawable.button_triangle_down;
			adapter.expandIdFold = R.drawable.button_triangle_up;
			adapter.expandIdDisable = R.drawable.button_triangle_down_gray;
			listview.setGroupIndicator(null);
			listview.setAdapter(adapter);
			// These lists are shared with the adapter, so clearing them here empties the rows
			// without replacing the adapter's data.
			prosEnable.clear();
			prosDisable.clear();
			
			listview.expandGroup(0);
			listview.expandGroup(1);
			
			updateProducts();
		}

		/**
		 * Loads type "0" first, then type "1" from that request's completion callback, so the two
		 * requests never overlap. The loading indicator is shown and dismissed only when page 0 is
		 * current at those moments.
		 */
		public void updateProducts() {
			if(ZHMemberExchangeActivity.this.getCurrentPage() == 0) {
				Utils.showLoading(ZHMemberExchangeActivity.this.zhAct);
			}
			updateProductsList("0", new Runnable() {
				@Override
				public void run() {
					updateProductsList("1", new Runnable() {
						@Override
						public void run() {
							if(ZHMemberExchangeActivity.this.getCurrentPage() == 0) {
								Utils.dismissLoading();
							}
						}});
				}});
		}
		
		/**
		 * Type "0" results go to prosDisable and any other type to prosEnable. The target list is
		 * cleared before the request, so a reload replaces its rows instead of appending.
		 */
		private void updateProductsList(final String type, final Runnable runWhenDone) {
			HashMap<String, String> params = BHNetworkOld.basicParamsWithPhone(Current.memberPhone);
			params.put("type", type);
			if("0".equalsIgnoreCase(type)) {
				prosDisable.clear();
			} else {
				prosEnable.clear();
			}
			ZHNetwork.sendRequestWithParams(ZHMemberExchangeActivity.this.zhAct, params, "getExchangeList", new JSonResponse() {
				@Override
				public void response(String error, String responseJSon) {
					// On a network error only a toast is shown. runWhenDone still runs below, so
					// the chain continues and loading is dismissed.
					if (error != null) {
						Utils.toastShort(getActivity(), error);
					} else {
						try {
							JSONObject json = new JSONObject(responseJSon);
							String key = "ExchangeList";
							if (json.has(key)) {
								JSONArray prolist = json.getJSONArray(key);
								// A missing "ExchangeList" key or an empty array leaves the
								// cleared list empty. refreshDataLocal still runs, so the group
								// shows no rows.
								if (prolist.length() > 0) {
									for (int j = 0; j < prolist.length(); j++) {
										JSONObject product = prolist.getJSONObject(j);
										String proName = JSonUtils.stringFromJSon(product, "ProName");
										String imageUrl = JSonUtils.stringFromJSon(product, "Picture");
										String idot = JSonUtils.stringFromJSon(product, "Idot");
										HashMap<String, Object> map = new HashMap<String, Object>();
										map.put("title", proName);
										map.put("image", imageUrl);
										// The label is the localized prefix, a colon, the points
										// and the unit; for example, an Idot of "500" gives
										// "<label>:500分".
										map.put("idot", new StringBuilder().append(getString(R.string.label_member_exchange_result_value)).append(":").append(idot).append("分").toString());
										if("0".equalsIgnoreCase(type)) {
											prosDisable.add(map);
										} else {
											prosEnable.add(map);
										}
									}
								}
							}
							refreshDataLocal();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					runWhenDone.run();
				}
			});
		}
		
		public String[] from = new String[] { "title", "idot", "image" };
		public int[] to = new int[] { R.id.id_table_row_product, R.id.id_table_row_code, R.id.id_table_row_image};

		List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();
		List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();
		List<Map<String, Object>> prosEnable = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> prosDisable = new ArrayList<Map<String, Object>>();
		MyExpandAdapter adapter;
		
		/**
		 * notifyDataSetChanged is posted to the main looper because it is called from the network
		 * response callback.
		 */
		public void refreshDataLocal() {
			new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Minimum gap between SMS code requests, in seconds: 60 * 2 = 120.
	 */
	public static final int SMS_SENT_TIME_ELAPSE = 60 * 2;
	/**
	 * -1 means no code is outstanding. A successful code request stores the send time, and a
	 * successful redeem resets it to -1. Because it is static, it is shared by every instance in
	 * the process.
	 */
	public static long smsCashSent = -1;
	
	/**
	 * Cash tab: the user enters points to spend, requests an SMS code, then confirms with that
	 * code.
	 */
	class ExchangeCashFragment extends BaseFragment {

		@Override
		public int myRootViewRes() {
			return R.layout.zh_retailer_member_exchange_cash;
		}

		Button button_sendSms;
		EditText edit_smsCode;
		EditText edit_idot;
		TextView phoneText;
		
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.id_button_get_sms_code) {
					sendCashSms();
				} else if(v.getId() == R.id.id_button_verify_confirm) {
					sendExchangeCash();
				}
			}
		};

		@Override
		public void onResume() {
			super.onResume();
		}
		
		public void setUserPhone() {
			if(phoneText != null) {
				phoneText.setText(Current.memberPhone);
			}
		}

		/**
		 * Requires, in order: an SMS sent (smsCashSent >= 0), a non-empty code, and a whole number
		 * of points no larger than the cached available points. A parse failure falls through to
		 * the final toast.
		 */
		private void sendExchangeCash() {
			if(smsCashSent < 0) {
				ZHMemberExchangeActivity.this.showAlertToast("请先发送短信验证码。");
			} else {
				String identcode = edit_smsCode.getText().toString();
				if(TextUtils.isEmpty(identcode)) {
					ZHMemberExchangeActivity.this.showAlertToast("请先输入验证码。");
					return;
				}
				try {
					int idotUse = Integer.parseInt(edit_idot.getText().toString());
					// The check uses the locally cached balance; for example, with 300 available,
					// an entry of 500 is refused before any request is made.
					if(idotUse > Current.member.idot) {
						ZHMemberExchangeActivity.this.showAlertToast("抱歉，您的可用积分数不足以抵扣。");
						return;
					} else {
						HashMap<String, String> params = Current.paramsWithUserMember();
						final int idot = idotUse;
						// The remaining balance is computed before the request for the success
						// message; for example, 300 available minus 100 spent gives 200.
						final int idotLeft = Current.member.idot - idot;
						params.put("idot", Integer.toString(idotUse));
						params.put("identcode", identcode);
						Utils.showLoading(ZHMemberExchangeActivity.this.zhAct);
						ZHNetwork.sendRequestWithParams(ZHMemberExchangeActivity.this.zhAct, params, "exchangeCash", new JSonResponse() {
							@Override
							public void response(String error, String responseJSon) {
								Utils.dismissLoading();
								if (error != null) {
									Utils.toastShort(ZHMemberExchangeActivity.this.zhAct, error);
								} else {
									try {
										JSONObject json = new JSONObject(responseJSon);
										if (json.has("Msg")) {
											String result = json.getString("Msg");
											// A Msg of "1" means success. smsCashSent is reset so
											// the next redeem needs a new code, and the cached
											// member points are adjusted locally instead of
											// reloading.
											if("1".equalsIgnoreCase(result)) {
												smsCashSent = -1;
												Current.member.idot -= idot;
												Current.member.idotUsed += idot;
												
												String mark = "兑换代金券成功，扣除积分"+idot+"分，可兑换积分"+idotLeft+"分，请与门店联系并获取兑换礼品。";
												
												// Input clearing and the header refresh run through
												// postRun so they reach the views on the UI thread.
												ZHMemberExchangeActivity.this.postRun(new Runnable() {
													@Override
													public void run() {
														edit_smsCode.setText("");
														edit_idot.setText("");
														initUserInfo();
													}
												});
												
												ZHMemberExchangeActivity.this.showSystemAlertDialog(mark);
												return;
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// Reached when Msg is missing, Msg is not "1", or the JSON
									// fails to parse.
									ZHMemberExchangeActivity.this.showSystemAlertDialog("兑换失败！请检查网络连接是否有效！");
								}
							}
						});
						// Returning here skips the invalid-points toast, which is reached only
						// when parsing the points threw.
						return;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				ZHMemberExchangeActivity.this.showAlertToast("请先输入有效的扣除积分数。");
			}
		}

		/**
		 * Needs a known member phone, a 120-second gap since the last successful send, and a
		 * parsable points value within the cached balance before asking the server to send a code.
		 */
		public void sendCashSms() {
			if(TextUtils.isEmpty(Current.memberPhone)) {
				ZHMemberExchangeActivity.this.showAlertToast("请先确认会员手机号码再发送短信验证码。");
			} else {
				// With smsCashSent at -1 the elapsed value is huge, so the first send is never
				// throttled. For example, a code sent 45 s ago gives 45 < 120, and the message
				// asks the user to wait 75 more seconds.
				int timePast = (int)((System.currentTimeMillis() - smsCashSent) / 1000);
				if(timePast < SMS_SENT_TIME_ELAPSE) {
					ZHMemberExchangeActivity.this.showAlertToast("两次短信发送间隔不能少于"+SMS_SENT_TIME_ELAPSE+"秒。请等待"+(SMS_SENT_TIME_ELAPSE - timePast)+"秒再发送。");
					
				} else {
					String idotStr = edit_idot.getText().toString();
					if(TextUtils.isEmpty(idotStr)) {
						ZHMemberExchangeActivity.this.showSystemAlertDialog("请先输入扣除的积分数。");
					} else {
						final int idotUse;
						try {
							idotUse = Integer.parseInt(idotStr);
						} catch (NumberFormatException e) {
							ZHMemberExchangeActivity.this.showAlertToast("请先输入有效的扣除积分数。");
							return;
						}
						if(idotUse > Current.member.idot) {
							ZHMemberExchangeActivity.this.showSystemAlertDialog("抱歉，您的可用积分数不足以抵扣。");
						} else {
							HashMap<String, String> params = Current.paramsWithUserMember();
							params.put("idot", Integer.toString(idotUse));
							Utils.showLoading(ZHMemberExchangeActivity.this.zhAct);
							ZHNetwork.sendRequestWithParams(ZHMemberExchangeActivity.this.zhAct, params, "getExcashCode", new JSonResponse() {
								@Override
								public void response(String error, String responseJSon) {
									Utils.dismissLoading();
									if (error != null) {
										Utils.toastShort(ZHMemberExchangeActivity.this.zhAct, error);
									} else {
										try {
											JSONObject json = new JSONObject(responseJSon);
											if (json.has("Msg")) {
												String result = json.getString("Msg");
												if("1".equalsIgnoreCase(result)) {
													// The timestamp is stored only on success, which
													// both allows sendExchangeCash to proceed and starts
													// the 120-second throttle.
													smsCashSent = System.currentTimeMillis();
													ZHMemberExchangeActivity.this.showSystemAlertDialog("验证码发送成功，请注意查收短信！");
													return;
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										ZHMemberExchangeActivity.this.showSystemAlertDialog("验证码发送失败！请检查网络连接是否有效！");
									}
								}
							});
						}
					}
				}
			}
		}

		/**
		 * Caches the views the click handlers read and shows the phone now if it is already known.
		 * Otherwise setUserPhone fills it after the member lookup.
		 */
		@Override
		public void onViewCreated(View v) {
			super.onViewCreated(v);
			
			button_sendSms = (Button)findViewById(R.id.id_button_get_sms_code);
			edit_smsCode = (EditText)findViewById(R.id.id_member_sms_code_edit);
			edit_idot = (EditText)findViewById(R.id.id_member_exchange_cash_idot_use);
			phoneText = (TextView)findViewById(R.id.id_member_phone_textview);
			
			bindClick(R.id.id_button_verify_confirm, ocl);
			if(!TextUtils.isEmpty(Current.memberPhone)) {
				phoneText.setText(Current.memberPhone);
			}
			bindClick(R.id.id_button_get_sms_code, ocl);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the scan started in the product tab, and
		// clears the type 1 scanned-product list when it is not empty.
		if(PointProduct.listScanProducts(1).size() > 0) {
			PointProduct.clearScanProducts(1);
		}
	}

	@Override
	public int titleType() {
		return TITLE_TYPE_TAB;
	}

	@Override
	public String titleMain() {
		return getString(R.string.title_member_exchange);
	}

	/**
	 * Tab count, titles and fragments all come from the two parallel arrays, so the tab host's
	 * index must stay below fragments.length.
	 */
	@Override
	public int viewCount() {
		return fragments.length;
	}

	@Override
	public String viewTitle(int index) {
		return getString(titleIds[index]);
	}

	@Override
	public BaseFragment viewFragment(int index) {
		return fragments[index];
	}
}
