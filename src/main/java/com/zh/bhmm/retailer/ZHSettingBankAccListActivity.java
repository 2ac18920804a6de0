/*
 * Lists the user's bank accounts in a swipeable list where the user can pick the active account,
 * delete one, or open an editor. The activity hosts a single fragment, which fetches accounts
 * through "getBankCode" into the shared Current.bankList; refreshDataLocal then turns that list
 * into row maps for the adapter. Swiping a row shows a delete button that calls "deletePaycode",
 * tapping a radio button calls "updatePaycode" and copies the account onto Current.user, and
 * tapping a row passes the account to the edit screen through static fields. Row positions,
 * lastChecked and Current.bankList share one index order, so the rows are rebuilt after every
 * change.
 */
package com.zh.bhmm.retailer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.RadioButton;

import com.so.network.JSonResponse;
import com.so.network.JSonUtils;
import com.so.utils.Utils;
import com.so.views.MyListViewAdapter;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;
import com.zh.ZHActivityModel;
import com.zh.bh.data.BankAccount;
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

/**
 * Single-page host: viewCount is 1, so viewFragment and viewTitle only ever need the one bank list
 * page.
 */
public class ZHSettingBankAccListActivity extends ZHActivityModel {

	@Override
	public BaseFragment viewFragment(int pageIdx){
		return new FragmentBankAccList();
	}
	
	@Override
	public int viewCount(){
		return 1;
	}
	
	@Override
	public String viewTitle(int idx){
		return getString(R.string.label_bank_list);
	}

	@Override
	public String titleMain() {
		return getString(R.string.label_bank_list);
	}
	
	class FragmentBankAccList extends BaseFragment{
		
		MyListViewAdapter adapter;
		SlideAndDragListView<String> listview;
		
		@Override
		public int myRootViewRes(){
			return R.layout.zh_retailer_setting_bank_acc_list;
		}
		
		@Override
		public void onViewCreated(View rootView) {
			super.onViewCreated(rootView);
			bindClick(R.id.id_setting_bank_add_acc,addAccClickListener);
			listview = (SlideAndDragListView<String>) findViewById(R.id.id_list_view);
			
			Menu menu = new Menu(new ColorDrawable(Color.WHITE), true, 0);
	        // The button is one fifth of the screen width, and its direction of -1 is the value
	        // the click listener below handles as delete.
	        menu.addItem(new MenuItem.Builder().setWidth(Utils.getSupportScreenWidth(zhAct)/5)
	                .setBackground(new ColorDrawable(getResources().getColor(R.color.color_amount_red)))
	                .setDirection(-1).setText("删除").setTextColor(Color.WHITE).build());
	        listview.setMenu(menu);
	        listview.setOnMenuItemClickListener(new SlideAndDragListView.OnMenuItemClickListener() {
	            @Override
	            public int onMenuItemClick(View v, final int itemPosition, int buttonPosition, int direction) {
	                // Only a -1 menu item is added, so the case 1 branch never runs here; every
	                // path through the delete case returns 0.
	                switch (direction) {
	                    case -1:
                            // the account currently in use cannot be deleted
                            if(itemPosition == lastChecked){
                            	showSystemAlertDialog("当前资金账号启用中，无法删除。");
                            	return 0;
                            }
	                    	HashMap<String,String> params = BHNetworkOld.basicParamsWithPhone(Current.userPhone);
	                    	// itemPosition indexes Current.bankList directly, because
	                    	// refreshDataLocal builds one row per account in list order.
	                    	params.put("code", Current.bankList.get(itemPosition).bankCardNo);
	                    	Utils.showLoading(zhAct);
	                    	ZHNetwork.sendRequestWithParams(zhAct, params, "deletePaycode", new JSonResponse() {
								@Override
								public void response(String error, String responseJSon) {
									Utils.dismissLoading();
									if(error != null){
										Utils.toastShort(zhAct, error);
									}
									else{
										try {
											JSONObject json = new JSONObject(responseJSon);
											if(json.has("Msg")){
												String result = json.getString("Msg");
												if("1".equalsIgnoreCase(result)){
													// If the deleted account was the active one, the
													// user's copied account fields are blanked so no
													// removed card stays in use.
													if(Current.bankList.get(itemPosition).isChoose){
														Current.user.bankName = "";
														Current.user.bankAdd = "";
														Current.user.payCode = "";
														Current.user.cardNo = "";
													}
													Current.bankList.remove(itemPosition);
													showSystemAlertDialog("删除资金账号成功。");
													// The rows are rebuilt only after the account is
													// removed from the shared list, so the adapter never
													// shows the deleted row.
													postRun(new Runnable() {
														@Override
														public void run() {
															refreshDataLocal();
														}
													});
												}
												else{
													showSystemAlertDialog("删除资金账号失败，请稍后重试。");
												}
											}
											else
												showSystemAlertDialog("删除资金账号失败，请稍后重试。");
										} catch (JSONException e) {
											e.printStackTrace();
											showAlertToast("未知错误");
										}
									}
								}
							});
	                        break;
	                    case 1:
	                        switch (buttonPosition) {
	                            case 0:
	                                return 1;
	                        }
	                        break;
	                }
	                return 0;
	            }
	        });
	        listview.setOnListItemClickListener(new SlideAndDragListView.OnListItemClickListener() {
				@Override
				public void onListItemClick(View view, int position) {
					// a click on the radio button also reaches the list item; skip it once
					if(checkBoxClicked)
						checkBoxClicked = false;
					else if(position>=0 && position<Current.bankList.size()){
						// The editor reads these static fields, so they must be set before
						// startActivity; false selects edit mode for the given account.
						ZHSettingBankEditActivity.bankAccEditing = Current.bankList.get(position);
                        ZHSettingBankEditActivity.isAddNewBankAcc = false;
                        startActivity(new Intent(zhAct, ZHSettingBankEditActivity.class));
					}
				}
			});
	        // The keys pair with the view ids by position, and both "clickcheck" and "check"
	        // target the same radio button view.
	        adapter = new MyListViewAdapter(zhAct,data,R.layout.zh_retailer_setting_bank_acc_list_item,new String[]{"username","bankname","bankcode","clickcheck","check"},new int[]{
	        		R.id.id_item_user_name_text,R.id.id_item_bank_name_text,R.id.id_item_bank_code_text,R.id.id_item_is_choose_check,R.id.id_item_is_choose_check});
	        listview.setAdapter(adapter);
	        
	        // The server fetch runs once per view creation, while onResume only redraws from the
	        // cached list.
	        updateBankAccList();
		}
		
		@Override
		public void onResume(){
			super.onResume();
			// Rebuilding from Current.bankList on resume shows changes made in the edit screen
			// without a new request.
			refreshDataLocal();
		}

		/**
		 * Each account becomes one map, with the bank shown as name plus address: bankName "A" and
		 * bankAdd "B" give "A (B)". lastChecked ends on the last chosen account, and keeps its old
		 * value if none is chosen. Each row's listener captures its own index.
		 */
		public void refreshDataLocal(){
			data.clear();
	        for(int i=0;i<Current.bankList.size();i++){
	        	BankAccount bankAccount = Current.bankList.get(i);
	        	HashMap<String,Object> map = new HashMap<String,Object>();
	        	map.put("username", bankAccount.userName);
	        	map.put("bankname", bankAccount.bankName+" ("+bankAccount.bankAdd+")");
	        	map.put("bankcode", bankAccount.getSecretBankCode());
	        	map.put("check",bankAccount.isChoose);
	        	final int index = i;
	        	if(bankAccount.isChoose)
	        		lastChecked = index;
	        	map.put("clickcheck", new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The flag is set before the early return, so even a tap on the active row
						// also stops the row click that follows from opening the editor.
						checkBoxClicked = true;
						if(lastChecked == index)
							return;
						checkAccInList(v,index);
					}
	        	});
	        	data.add(map);
	        }
	        // The notify call is posted to the main looper, so the adapter is told about the
	        // change on the UI thread whichever thread called this method.
	        new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
		
		/**
		 * Opens the editor with no account and the add flag set, so it starts empty for a new
		 * account.
		 */
		View.OnClickListener addAccClickListener = new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if(R.id.id_setting_bank_add_acc == v.getId()){
        			ZHSettingBankEditActivity.bankAccEditing = null;
        			ZHSettingBankEditActivity.isAddNewBankAcc = true;
        			startActivity(new Intent(zhAct, ZHSettingBankEditActivity.class));
        		}
        	}
        };
        
		/**
		 * Row maps in Current.bankList order; lastChecked of -1 means no row is active yet.
		 */
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		boolean checkBoxClicked = false;
		int lastChecked = -1;
		
        /**
         * Sends the tapped account's card number as the new payment code. Only a "Msg" of "1"
         * counts as success: the account is flagged as chosen and its fields are copied onto
         * Current.user, with cardNo taken from userId. The return after success skips the failure
         * toast below.
         */
        private void checkAccInList(final View v, final int index) {
        	HashMap<String,String> params = BHNetworkOld.basicParamsWithPhone(Current.userPhone);
        	final BankAccount bankAccNew = Current.bankList.get(index);
        	params.put("paycode", bankAccNew.bankCardNo);
        	Utils.showLoading(zhAct);
        	ZHNetwork.sendRequestWithParams(zhAct, params, "updatePaycode", new JSonResponse() {
				@Override
				public void response(String error, String responseJSon) {
					Utils.dismissLoading();
					if(error != null){
						Utils.toastShort(zhAct, error);
					}
					else{
						try {
							JSONObject json = new JSONObject(responseJSon);
							if(json.has("Msg")){
								String result = json.getString("Msg");
								if("1".equalsIgnoreCase(result)){
									bankAccNew.isChoose = true;
									
									Current.user.bankAdd = bankAccNew.bankAdd;
									Current.user.bankName = bankAccNew.bankName;
									Current.user.payCode = bankAccNew.bankCardNo;
									Current.user.cardNo = bankAccNew.userId;
									
									showAlertToast("资金账号更新成功！");
									// Runs on the main looper because it touches row views. The
									// old account's flag is cleared, then every row is rebound from
									// the flags, so one row stays checked, also rows drawn later.
									new Handler(getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											if(lastChecked>=0 && lastChecked<Current.bankList.size()){
												BankAccount bankAccOld = Current.bankList.get(lastChecked);
												bankAccOld.isChoose = false;
											}
											lastChecked = index;
											((RadioButton)v.findViewById(R.id.id_item_is_choose_check)).setChecked(true);
											refreshDataLocal();
										}
									});
									return;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Reached for a missing "Msg", a "Msg" other than "1", or a response that
						// is not valid JSON.
						showAlertToast("资金账号更新失败！");
					}
				}
			});
		}

		/**
		 * Replaces Current.bankList with the server's "BankCode" array, where an "IsChoose" value
		 * of exactly "1" marks the chosen account. If the key is absent, nothing changes and no
		 * message is shown; if reading the array or an entry fails, the user is asked to add an
		 * account.
		 */
		public void updateBankAccList(){
		    Utils.showLoading(zhAct);
		    HashMap<String,String> params = BHNetworkOld.basicParamsWithPhone(Current.userPhone);
		    ZHNetwork.sendRequestWithParams(zhAct, params, "getBankCode", new JSonResponse() {
			    @Override
			    public void response(String error, String responseJSon) {
				Utils.dismissLoading();
				
				System.out.println(error+"\n"+responseJSon);
				
				if(error != null){
				    Utils.toastShort(zhAct, error);
				}
				else{
					try {
					    JSONObject json = new JSONObject(responseJSon);
					    if(json.has("BankCode")){
						try {
						    JSONArray bankcodes = json.getJSONArray("BankCode");
						    // The list is cleared before filling so a repeated fetch does not
						    // duplicate accounts.
						    Current.bankList.clear();
						    for(int i=0;i<bankcodes.length();i++){
							BankAccount bankAccount = new BankAccount();
							JSONObject bankcode = bankcodes .getJSONObject(i);
							bankAccount.bankType = JSonUtils.stringFromJSon(bankcode, "BankType");
							bankAccount.userName = JSonUtils.stringFromJSon(bankcode, "UserName");
							bankAccount.bankName = JSonUtils.stringFromJSon(bankcode, "BankName");
							bankAccount.bankAdd = JSonUtils.stringFromJSon(bankcode, "BankAddress");
							bankAccount.bankCardNo = JSonUtils.stringFromJSon(bankcode, "BankCode");
							bankAccount.userId = JSonUtils.stringFromJSon(bankcode, "CardNo");
							bankAccount.isChoose = "1".equals(JSonUtils.stringFromJSon(bankcode, "IsChoose"));
							Current.bankList.add(bankAccount);
						    }
						    refreshDataLocal();
						} catch(Exception e){
						    e.printStackTrace();
						    showAlertToast("清先添加资金账号");
						}
					    }
					} catch (JSONException e) {
					    e.printStackTrace();
					    showAlertToast("未知错误");
					}
				    
				}
			}
		    });
		}

		
	}

}
