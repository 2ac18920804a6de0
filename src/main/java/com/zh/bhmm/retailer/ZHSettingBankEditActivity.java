/*
 * Lets the user add a new bank card account or edit an existing one, on a single-page screen whose
 * only fragment is built inline. The static isAddNewBankAcc and bankAccEditing pick the mode and
 * are read when the view is created, so they need their values before then. Creating the view
 * wires the inputs, filters the ID and card number text, fills in defaults or the stored account,
 * and loads the province list, closing with an alert if that list is empty. Picking a location
 * chains dialogs: a province pick loads its cities and then opens a city dialog. Confirm validates
 * each field, sends an addPaycode or editPaycode request, and on success adds to Current.bankList
 * or updates the edited account in place.
 */
package com.zh.bhmm.retailer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.so.network.JSonResponse;
import com.so.utils.ULog;
import com.so.utils.Utils;
import com.zh.ZHActivityModel;
import com.zh.bh.data.BankAccount;
import com.zh.fragments.BaseFragment;
import com.zh.product.BHNetworkOld;
import com.zh.product.ZHNetwork;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZHSettingBankEditActivity extends ZHActivityModel{

	@Override
	public int viewCount() {
		return 1;
	}

	@Override
	public String viewTitle(int index) {
		return getString(R.string.title_me_bank);
	}

	@Override
	public BaseFragment viewFragment(int index) {
		// The same fragment instance is returned whatever the index.
		return fragment;
	}
	
	/**
	 * Static, so this list and the fields below outlive a single screen; each loadProvinceTable
	 * result overwrites it.
	 */
	public static List<BHNetworkOld.BankCity> provinces ;
	/**
	 * -1 means no province chosen, -2 means editing a stored account, and 0 or more is an index
	 * into provinces and provincesStr.
	 */
	public static int provinceSelect =  -1;
	public static List<BHNetworkOld.BankCity> cities;
	public static int citySelect =  -1;
	/**
	 * Names in the same order as provinces, used as the province dialog items.
	 */
	public static String[] provincesStr;
	public static String[] citiesStr ;
	/**
	 * The bank dialog's chosen index indexes this array directly.
	 */
	public static String[] banksName = {"中国工商银行","招商银行","中国银行","中国建设银行","中国农业银行","中国邮政储蓄银行","交通银行","中国光大银行","中信银行","华夏银行","中国民生银行","广发银行",
			"深圳发展银行","兴业银行","上海浦东发展银行","恒丰银行","浙商银行","渤海银行"};
	public static boolean isAddNewBankAcc = false;
	/**
	 * Read only in edit mode; a successful edit writes the new values into this object and then
	 * sets the field to null.
	 */
	public static BankAccount bankAccEditing ;
	public BaseFragment fragment = new BaseFragment() {

		@Override
		public int myRootViewRes() {
			return R.layout.zh_retailer_setting_bank_edit;
		}

		@Override
		public void onViewCreated(View rootView) {
			super.onViewCreated(rootView);
			// All four clickable views share ocl, which dispatches on the view id.
			bindClick(R.id.id_button_bank_edit_confirm, ocl);
			bindClick(R.id.id_button_bank_edit_cancel, ocl);
			bindClick(R.id.id_label_bank_edit_bank, ocl);
			bindClick(R.id.id_label_bank_local, ocl);
			
			edit_userName = (EditText) findViewById(R.id.id_label_bank_edit_name);
			edit_userId = (EditText) findViewById(R.id.id_label_bank_edit_id);
			edit_bankCode = (EditText) findViewById(R.id.id_label_bank_edit_card_no);
			
			button_bankName = (Button) findViewById(R.id.id_label_bank_edit_bank);
			button_provice = (Button) findViewById(R.id.id_label_bank_local);
			
			// on num input, >> replace first 0 as ""
			edit_bankCode.addTextChangedListener(new TextWatcher(){
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					// Deleting inside afterTextChanged calls this method again, so pasted "007"
					// loses one zero per pass and ends as "7".
					if(s.length()>0 && s.charAt(0) == '0') {
						s.delete(0, 1);
					}
				}
				
			});
			
			// on letter input, trim it if not contains 0 - 9 x X
			edit_userId.addTextChangedListener(new TextWatcher(){
				char[] chars = new char[]{'0','1','2','3','4','5','6','7','8','9','x','X'};
				int idLen = 18;
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					// Text over 18 characters is cut to 18 and skips the filter on this pass; the
					// delete calls this method again, and that pass filters.
					if(s.length() > idLen) {
						s.delete(idLen, s.length());
					} else if (s.length() > 0) {
						for(int k = 0 ; k < s.length(); k++){
							char ch = s.charAt(k);
							// X is kept only at index 17. Elsewhere it is removed, and k steps
							// back so the character that moved into position k is checked next.
							if(ch == 'x' || ch == 'X'){
								if(k != idLen - 1){
									s.delete(k, k+1); k -- ;
									Utils.toastShort(zhAct, "只有最后一位数可以输入X");
									continue;
								} else if(ch == 'x') {
									s.replace(k, k+1, "X");
									ch = 'X';
								}
							}
							boolean has = false;
							for(int l = 0; l < chars.length ; l++){
								if(chars[l] == ch) {
									has = true;
									break;
								}
							}
							// Any character outside chars is removed. For example, "12a" becomes
							// "12".
							if(!has){ s.delete(k, k+1); k -- ; }
						}
					}
				}
			});

			
			if(isAddNewBankAcc) {
				citySelect = -1; provinceSelect = -1; // no choice made yet; -2 marks editing an existing account
				button_bankName.setText(banksName[0]);
				button_provice.setText(R.string.tip_setting_bank_local);
			} else {
				// Both set to -2 so the location counts as already chosen, and updateBankAcc's -1
				// check accepts the stored address.
				citySelect = -2; provinceSelect = -2;
				
				// The field shows the masked number from getSecretBankCode, so updateBankAcc sends
				// bankAccEditing.bankCardNo instead of this text.
				edit_bankCode.setEnabled(false); // can not change bank id number
				edit_bankCode.setTextColor(getResources().getColor(R.color.color_gray_text));   
				
				edit_userName.setText(bankAccEditing.userName);
				edit_userId.setText(bankAccEditing.userId);
				edit_bankCode.setText(bankAccEditing.getSecretBankCode());
				button_bankName.setText(bankAccEditing.bankName);
				button_provice.setText(bankAccEditing.bankAdd);
			}
			
			Utils.showLoading(zhAct);
			loadProvinceTable(new Runnable() {
				
				@Override
				public void run() {
					Utils.dismissLoading();
					// A null or empty province list leaves nothing to pick, so the screen closes
					// through the alert.
					if(provinces == null || provinces.size() == 0) {
						// show error and exit
						showSystemAlertDialogExit("加载城市列表失败，请稍后联网重试");
					}
				}
			});
		}
		
		EditText edit_userName;
		EditText edit_userId ;
		EditText edit_bankCode ;
		
		Button button_bankName ;
		Button button_provice ;
		
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(R.id.id_button_bank_edit_confirm == v.getId()) {
					updateBankAcc();
				}
				else if(R.id.id_button_bank_edit_cancel == v.getId()) {
					getActivity().finish();
				}
				else if(R.id.id_label_bank_edit_bank == v.getId()) {
					// The bank dialog opens with nothing checked; nowChoose 0 sends the pick to
					// the bank button.
					int selectIdx = -1;
					nowChoose = 0;
					showTableList("请选择开户行", banksName, selectIdx);
				}
				else if(R.id.id_label_bank_local == v.getId()) {
					int selectIdx = provinceSelect;
					String[] list = provincesStr;
					nowChoose = 1;
					showTableList("请选择开卡地", list, selectIdx);
				}
			}
		};
		
		// Fills provinces and provincesStr in the same order, then runs doWhenFinish. A null
		// result leaves provincesStr as it was.
		public void loadProvinceTable(final Runnable doWhenFinish) {
			BHNetworkOld.requestAreas(new BHNetworkOld.AreaResult() {
				@Override
				public void areas(List<BHNetworkOld.BankCity> cityResult) {
					provinces = cityResult ;
					if(provinces != null) {
						provincesStr = new String[provinces.size()];
						for(int i = 0 ; i < provincesStr.length ; i++) {
							BHNetworkOld.BankCity city = provinces.get(i);
							provincesStr[i] = city.name;
						}
					}
					doWhenFinish.run();
				}
			}, zhAct);
		}
		
		public void loadCityTable(final Runnable doWhenFinish) {
			// Cities are requested only for a chosen province; otherwise the callback runs at
			// once. A null result leaves cities null but sets citiesStr to an empty array.
			if(provinceSelect >= 0 && provinces.size() > 0) {
				BHNetworkOld.requestAreas(provinces.get(provinceSelect).key, new BHNetworkOld.AreaResult() {
					
					@Override
					public void areas(List<BHNetworkOld.BankCity> cityResult) {
						cities = cityResult;
						if(cities != null){
							citiesStr = new String[cities.size()];
							for(int i = 0 ; i < citiesStr.length ; i++) {
								BHNetworkOld.BankCity city = cities.get(i);
								citiesStr[i] = city.name;
							}
						} else {
							citiesStr = new String[0];  // no city table results
						}
						doWhenFinish.run();
					}
				}, zhAct);
			} else {
				doWhenFinish.run();
			}
		}
		
		
		// Tells the shared dialog handler which list the picked index belongs to: 0 bank, 1
		// province, 2 city, -1 none pending.
		int nowChoose = 0;
		// select bank, select province, select city
		public void showTableList(String title, final String[] items, final int selectIdx){
			AlertDialog.Builder builder = new AlertDialog.Builder(zhAct);
			builder.setTitle(title)
			.setSingleChoiceItems(items, selectIdx, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(nowChoose == 0) {
						button_bankName.setText(banksName[which]);
						nowChoose = -1;
					} else if(nowChoose == 1) {
						// Cities are reloaded when a different province is picked or none are
						// cached. Picking province 3 again with cities loaded skips the request
						// and reopens the city dialog at the last city.
						if(which != provinceSelect || cities == null || cities.size() == 0) {
							provinceSelect = which;
							Utils.showLoading(zhAct);
							// now load city table
							final Runnable showCities = new Runnable() {
								@Override
								public void run() {
									Utils.dismissLoading();
									// Posting to the main looper builds the city dialog on the UI
									// thread, whichever thread runs the load callback.
									new Handler(ZHSettingBankEditActivity.this.getMainLooper())
									.post(new Runnable() {
										@Override
										public void run() {
											if(cities != null && cities.size() > 0) {
												// The city dialog opens with the first city checked.
												citySelect = 0;
												nowChoose = 2;
												showTableList("请选择开卡地", citiesStr, citySelect); // update cities
											} else {
												// With no cities the flow ends and the location
												// button keeps its text.
												nowChoose = -1;
											}
										}
									});
								}
							};
							loadCityTable(showCities);
						} else{
							// if choose very same province
							nowChoose = 2;
							showTableList("请选择开卡地", citiesStr, citySelect);
						}
					} else if(nowChoose == 2) {
						citySelect = which;
						nowChoose = -1;
						button_provice.setText(currentCity());
					}
					// Only the dialog that was clicked closes; a city dialog opened above is a
					// separate dialog and stays up.
					dialog.dismiss();
				}
			}).show();
		}
		
		// Both indices must be valid list positions. For example, province "A" and city "B" give
		// "A B"; otherwise the button's current text is returned, which in edit mode is the stored
		// address.
		public String currentCity(){
			if(provinces != null && provinceSelect >= 0 && provinces.size() > provinceSelect
					&& cities != null && citySelect >= 0 && cities.size() > citySelect){
				return provinces.get(provinceSelect).name + " " + cities.get(citySelect).name;
			}
			return button_provice.getText().toString();
		}
		// verify id card method
		public boolean checkIdNumber(String idCode){
			boolean right = true;
			if(TextUtils.isEmpty(idCode)) {
				right = false;
				showAlertToast("请输入身份证号码");
			} else if(idCode.length() != 18){
				right = false;
				showAlertToast("身份证号码长度只能是18位");
			} else{
				int year = Integer.parseInt(idCode.substring(6, 10));
				int month = Integer.parseInt(idCode.substring(10, 12));
				int day = Integer.parseInt(idCode.substring(12, 14));
				Calendar now = Calendar.getInstance();
				int yearNow = now.get(Calendar.YEAR);
				int monthNow = now.get(Calendar.MONTH) + 1;  // 0-11
				int dayNow = now.get(Calendar.DAY_OF_MONTH);
				ULog.debug("year now = " + yearNow + " " + monthNow +" " +dayNow);
				if(year >= 1916 && month >= 1 && month <= 12 && day >= 1 && day <= 31) {
					//判断指定日期是否在当日之前
			        Calendar cal = (Calendar) now.clone();
			        cal.set(Calendar.YEAR, year);
			        cal.set(Calendar.MONTH, month - 1);
			        cal.set(Calendar.DATE, day);
			        if( cal.after(now) ){
			        	showAlertToast("身份证号码生日有误");
			        	right = false;
			        }
				} else{
					// todo check date number days , e.g. 31 day at 2
					right = false;
					showAlertToast("身份证号码生日有误");
				}
			}
			return right;
		}
		
		// Validates name, ID, card number, bank and location in that order, and stops at the first
		// failure with a toast.
		public void updateBankAcc(){
			// check user name
			final String user = edit_userName.getText().toString();
			if(TextUtils.isEmpty(user)) {
				showAlertToast("请先输入姓名");
				return;
			}
			
			// check user identity id
			final String userid = edit_userId.getText().toString();
			if(TextUtils.isEmpty(userid)) {
				showAlertToast("请输入身份证号码");
				return;
			} else if( checkIdNumber(userid) == false) {
				return;
			}
			
			// check bank id
			String bankidtmp = "" ;
			if(isAddNewBankAcc) {
				bankidtmp = edit_bankCode.getText().toString();
			} else{
				// Edit mode uses the stored full number because the field shows only the masked
				// form.
				bankidtmp = bankAccEditing.bankCardNo;
			}
			if(TextUtils.isEmpty(bankidtmp)){
				showAlertToast("请输入银行卡号");
				return;
			} else if(bankidtmp.startsWith("0")) {
				showAlertToast("银行卡号开头不能为0");
				return;
			}
			
			final String cardNo = bankidtmp ;
			
			// check bank name
			final String bankName = button_bankName.getText().toString();
			if(TextUtils.isEmpty(bankName)){
				showAlertToast("选择开户行");
				return;
			}
			
			// check bank address
			final String bankPrv = button_provice.getText().toString();
			// The button still shows its prompt when the city list was closed without a pick.
			if(provinceSelect == -1 || citySelect == -1 || TextUtils.isEmpty(bankPrv) || bankPrv.equals(getString(R.string.tip_setting_bank_local))) {
				showAlertToast("请选择开户城市");
				return;
			}
			
			// Every field goes into the request; "type" is added only when creating an account.
			HashMap<String, String> extra = BHNetworkOld.basicParamsWithPhone(Current.userPhone);
			extra.put("name", user);
			extra.put("code", cardNo);
			extra.put("card", userid);
			extra.put("bank", bankName);
			extra.put("address", bankPrv);
			
			if(isAddNewBankAcc) {
				extra.put("type", "1");
			}
			
			Utils.showLoading(zhAct);
			// The endpoint name follows the mode: addPaycode to create, editPaycode to update.
			ZHNetwork.sendRequestWithParams(zhAct, extra, isAddNewBankAcc?"addPaycode":"editPaycode", new JSonResponse() {
				@Override
				public void response(String err, String json) {
					Utils.dismissLoading();
					if(err != null){
						Utils.toastShort(zhAct, err);
					} else {
						try {
							JSONObject jobj = new JSONObject(json);
							// Only a "Msg" of "1" counts as success. A response without "Msg", or
							// one that fails to parse, falls through to the unknown-error toast.
							if(jobj.has("Msg")) {
								String result = jobj.getString("Msg");
								if("1".equalsIgnoreCase(result)) {
									if(isAddNewBankAcc) {
										showSystemAlertDialogExit("资金账号添加成功！");
										BankAccount bankacc = new BankAccount();
										bankacc.userName = user;
										bankacc.bankCardNo = cardNo;
										bankacc.userId = userid;
										bankacc.bankName = bankName ;
										bankacc.bankAdd = bankPrv ;
										bankacc.bankType = "1";
										// The new account is appended to the shared
										// Current.bankList.
										Current.bankList.add(bankacc);
									} else {
										showSystemAlertDialogExit("资金账号已经更新。");
										bankAccEditing.userName = user ;
										bankAccEditing.bankCardNo = cardNo;
										bankAccEditing.userId = userid ;
										bankAccEditing.bankName = bankName ;
										bankAccEditing.bankAdd = bankPrv ;
										// The account object is changed in place, so any list
										// holding it sees the new values before the field is
										// cleared.
										bankAccEditing = null;
									}
									
								}else {
									if(isAddNewBankAcc) {
										showSystemAlertDialog("资金账号添加失败！");
									} else {
										showSystemAlertDialog("资金账号更新失败。");
									}
								}
								// Returning here skips the unknown-error toast once a "Msg" has
								// been handled.
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						showAlertToast("未知错误");
					}
				}
			});
		}
	};
	

}
