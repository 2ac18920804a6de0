/*
 * Shows the store home screen: address, name, customer count and points, plus entry icons that
 * open the employee, marketing, info and advance exchange screens. The store owner, per
 * ZHMainActivity.isBoss(), can also open address editing and sees the owner section; other users
 * get neither. Texts are refreshed from Current.user in onResume so changes made in the opened
 * screens appear on return.
 */
package com.zh.bhmm.retailer.tabviews.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zh.bhmm.retailer.Current;
import com.zh.bhmm.retailer.R;
import com.zh.bhmm.retailer.ZHMainActivity;
import com.zh.bhmm.retailer.ZHStoreAddressUpdateActivity;
import com.zh.bhmm.retailer.ZHStoreAdvanceExchangeActivity;
import com.zh.bhmm.retailer.ZHStoreEmployeeListActivity;
import com.zh.bhmm.retailer.ZHStoreInfoActivity;
import com.zh.bhmm.retailer.ZHStoreMarketingActivity;
import com.zh.fragments.BaseFragment;

public class FragmentStoreMain extends BaseFragment {

	/**
	 * Every branch only starts an activity; the address branch is reachable only for the owner,
	 * because its id is bound only then.
	 */
	View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.id_store_address_main == v.getId()){
				startActivity(new Intent(getActivity(), ZHStoreAddressUpdateActivity.class));
			}else if(R.id.id_store_oper_employee_mgr_img == v.getId()){
				startActivity(new Intent(getActivity(), ZHStoreEmployeeListActivity.class));
			}else if(R.id.id_store_oper_marketing_img == v.getId()){
				startActivity(new Intent(getActivity(), ZHStoreMarketingActivity.class));
			}else if(R.id.id_store_oper_info_img == v.getId()){
				startActivity(new Intent(getActivity(), ZHStoreInfoActivity.class));
			}else if(R.id.id_store_oper_advance_exchange_img == v.getId()){
				startActivity(new Intent(getActivity(), ZHStoreAdvanceExchangeActivity.class));
			}
		}
	};
	
	@Override
	public int myRootViewRes() {
		return R.layout.zh_retailer_store_main;
	}

	@Override
	public void onViewCreated(View rootView) {
		super.onViewCreated(rootView);
		// Non-owners keep the edit icon's space but cannot see it, and the address row gets no
		// click handler.
		if(ZHMainActivity.isBoss()){
			bindClick(R.id.id_store_address_main, ocl);
		}else{
			findViewById(R.id.id_address_edit).setVisibility(View.INVISIBLE);
		}
		
		bindClick(R.id.id_store_oper_employee_mgr_img, ocl);
		bindClick(R.id.id_store_oper_marketing_img, ocl);
		bindClick(R.id.id_store_oper_info_img, ocl);
		bindClick(R.id.id_store_oper_advance_exchange_img, ocl);
		
		// GONE removes the owner section and its space for non-owners.
		findViewById(R.id.id_store_main_owner_part).setVisibility(ZHMainActivity.isBoss() ? View.VISIBLE: View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Each text is set in turn with a unit suffix appended to the counts; an exception stops
		// the remaining assignments and is only logged.
		try {
			((TextView) findViewById(R.id.id_store_address_text)).setText(Current.user.shopAdd);//地址
			((TextView) findViewById(R.id.id_store_name_text)).setText(Current.user.shopName);
			((TextView) findViewById(R.id.id_my_new_vip_info_text)).setText(new StringBuilder().append(Current.user.customers).append("个").toString());
			((TextView) findViewById(R.id.id_my_sale_info_text)).setText(new StringBuilder().append(Current.user.idotCount).append("分").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
