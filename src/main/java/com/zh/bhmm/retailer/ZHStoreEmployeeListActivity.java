/*
 * Lists the store's clerks in an expandable list with two groups, enabled and disabled, filled
 * from a "getClerk" request. The fragment binds two group header maps and the two child lists into
 * the adapter once. Later loads clear and refill those same lists and then notify the adapter.
 * Each child row keeps an "index" into employeesList. A click on a row puts that employee into
 * Current.employeeEditing and opens ZHStoreEmployeeViewActivity; the right menu button opens it
 * with null instead, for adding. The list is fetched when the view is created and again on every
 * resume.
 */
package com.zh.bhmm.retailer;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListView;

import com.so.network.JSonResponse;
import com.so.network.JSonUtils;
import com.so.utils.Utils;
import com.so.views.MyExpandAdapter;
import com.so.views.ToolActionBar;
import com.zh.ZHActivityModel;
import com.zh.bh.data.EmployeeData;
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

public class ZHStoreEmployeeListActivity extends ZHActivityModel {

	@Override
	public int viewCount() {
		// The screen has a single page, so index is always 0 in the two methods below.
		return 1;
	}

	@Override
	public String viewTitle(int index) {
		return getString(R.string.store_oper_employee_mgr);
    }

	@Override
	public BaseFragment viewFragment(int index) {
		// Returns the same fragment instance held in the field below on every call.
		return fragment;
    }

	@Override
	public ToolActionBar.ActionBarCallback menuCallback() {
		return new ToolActionBar.ActionBarCallback() {
			@Override
			public void menuRightClicked() {
				// A null employeeEditing is what puts the view activity into add mode, so any
				// stale selection must be cleared here.
				Current.employeeEditing = null;
				ZHStoreEmployeeListActivity.this.startActivity(new Intent(zhAct, ZHStoreEmployeeViewActivity.class));
			}

			@Override
			public void titleSelected(int indexOfTitleSeleted) {
			}

			@Override
			public void menuLeftClicked() {
				finish();
			}
		};
	}

	@Override
	public int menuRightRes() {
		return R.drawable.button_add;
	}

	/**
	 * Employees in the order the server returned them; the "index" value in each child row map is
	 * a position in this list, so both must be refilled in the same pass.
	 */
	List<EmployeeData> employeesList = new ArrayList<EmployeeData>();


	MyExpandAdapter adapter;
	
	/**
	 * The from/to arrays pair by position: the group map key "title" is shown in the group item
	 * title view.
	 */
	public String gfrom[] = { "title" };
	public int gto[] = { R.id.id_my_employee_list_item_title };

	/**
	 * Child rows show "title" in id_title and "phone" in id_sub_title.
	 */
	public String cfrom[] = { "title", "phone" };
	public int cto[] = { R.id.id_title, R.id.id_sub_title };
	List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();
	/**
	 * Holds references to emplyEnable (group 0) and emplyDisable (group 1), in the same order as
	 * groupData; the inner lists are cleared and refilled rather than replaced so the adapter
	 * keeps seeing them.
	 */
	List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();
	List<Map<String, Object>> emplyEnable = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> emplyDisable = new ArrayList<Map<String, Object>>();
	
	ExpandableListView expListView;
	BaseFragment fragment = new BaseFragment() {
		@Override
		public int myRootViewRes() {
			return R.layout.zh_retailer_store_employee_list;
		}

		@Override
		public void onViewCreated(View rootView) {
			super.onViewCreated(rootView);

			expListView = (ExpandableListView) findViewById(R.id.id_store_employee_list);
			expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					// Example: if the server returns A disabled then B enabled, B is group 0 child
					// 0 with index 1, so employeesList.get(1) yields B.
					int index = (Integer) childData.get(groupPosition).get(childPosition).get("index");
					// isSelf is only ever set to true here; ZHStoreEmployeeViewActivity resets it
					// in onDestroy.
					if(Current.userPhone.equals(employeesList.get(index).phone)) {
						Current.isSelf = true;
					}
					Current.employeeEditing = employeesList.get(index);
	   				Intent intent = new Intent(v.getContext(), ZHStoreEmployeeViewActivity.class);
	   				startActivity(intent);
					// Returning true marks the click as handled.
					return true;
				}
			});
			
			adapter = new MyExpandAdapter(ZHStoreEmployeeListActivity.this.zhAct,
					groupData,
					R.layout.zh_retailer_store_marketing_my_employees_item_group,
					gfrom, gto, childData, R.layout.zh_retailer_store_employee_list_item, cfrom,
					cto);
			
			// Icon view and drawables the adapter swaps for the expanded, folded and disabled
			// group states.
			adapter.expandImageResId = R.id.id_my_sale_list_item_triangle_down;
			adapter.expandIdExpand = R.drawable.button_triangle_down;
			adapter.expandIdFold = R.drawable.button_triangle_up;
			adapter.expandIdDisable = R.drawable.button_triangle_down_gray;
			
			// Header order must match the childData order set just below: enabled first, disabled
			// second.
			HashMap<String, Object> map = new HashMap<String, Object>();
	  		map.put("title", getString(R.string.label_store_employee_enable));
	  		groupData.add(map);
	  		map = new HashMap<String, Object>();
	  		map.put("title", getString(R.string.label_store_employee_disable));
	  		groupData.add(map);
	  		
			childData.add(emplyEnable);
			childData.add(emplyDisable);

			expListView.setAdapter(adapter);
			expListView.setGroupIndicator(null);
			// Both groups start expanded.
			expListView.expandGroup(0);
			expListView.expandGroup(1);
		
			updateClerkList();
		}

		@Override
		public void onResume() {
			super.onResume();
			updateClerkList();
		}
		
		private void updateClerkList() {
			// Request parameters are the shared basic set for the user's phone plus page "1" and
			// row "1".
			HashMap<String, String> data = BHNetworkOld.basicParamsWithPhone(Current.userPhone);
			data.put("page", "1");
			data.put("row", "1");
			
			// The loading indicator is dismissed first thing in the callback, on both error and
			// success.
			Utils.showLoading(ZHStoreEmployeeListActivity.this.zhAct);

			ZHNetwork.sendRequestWithParams(ZHStoreEmployeeListActivity.this.zhAct, data, "getClerk", new JSonResponse() {
				@Override
				public void response(String error, String responseJSon) {
					Utils.dismissLoading();
					// On a network error the previous lists stay as they were.
					if (error != null) {
						Utils.toastShort(getActivity(), error);
						return;
					}
					JSONObject json;
		            try {
						 json = new JSONObject(responseJSon);
						 // The lists are cleared only when "MyClerk" is present; otherwise the old
						 // contents stay, though the adapter is still notified.
						 if(json.has("MyClerk")) {
							 JSONArray clerks = json.getJSONArray("MyClerk");
							 employeesList.clear();
							 emplyEnable.clear();
							 emplyDisable.clear();
							 for(int j = 0; j < clerks.length(); j++) {
                     	    	 JSONObject clerk = clerks.getJSONObject(j);
                     	    	 
                     	    	EmployeeData emply = new EmployeeData();
                     	    	emply.phone = JSonUtils.stringFromJSon(clerk, "UserPhone");
                     	    	emply.name = JSonUtils.stringFromJSon(clerk, "UserName");
                     	    	emply.userType = JSonUtils.stringFromJSon(clerk, "UserType");
                     	    	// Only the exact string "1" counts as enabled; any other or
                     	    	// missing value places the clerk in the disabled group.
                     	    	emply.isUse = "1".equals(JSonUtils.stringFromJSon(clerk, "IsUse"));
                     	    	employeesList.add(emply);
                     	    	
                     	    	HashMap<String, Object> map = new HashMap<String, Object>();
                     	        map.put("title", emply.displayName());
                     	        map.put("phone", emply.phone);
                     	        // j equals this employee's position in employeesList, because
                     	        // exactly one add happens there per iteration.
                     	        map.put("index", j);
                     	        if(emply.isUse) {
                     	        	emplyEnable.add(map);
                     	        } else {
                     	        	emplyDisable.add(map);
                     	        }
							 }
						 }
						 refreshDataLocal();
		            } catch (JSONException e) {
						 // Parse failures are only printed and skip the adapter refresh.
						 e.printStackTrace();
					}
				}
			});
		}
		
		public void refreshDataLocal(){
			// Posting to the main looper runs notifyDataSetChanged on the UI thread, whatever
			// thread delivered the response.
			new Handler(getActivity().getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	};
}
