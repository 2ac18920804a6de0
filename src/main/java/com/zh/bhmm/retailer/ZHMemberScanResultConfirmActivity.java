/*
 * Shows the outcome of the current member's scan as an expandable list with a succeeded group and
 * a failed group. A product counts as succeeded when its failReason is null, and only succeeded
 * products add their point value to the total change. For scan type 0 the change is added to the
 * member's available and total points; for other types it is subtracted and added to used points,
 * and Current.member is updated in place. Destroying the activity clears the scan list for the
 * current scan type.
 */
package com.zh.bhmm.retailer;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.so.views.MyExpandAdapter;
import com.so.views.ToolActionBar;
import com.zh.ZHActivityModel;
import com.zh.bh.data.PointProduct;
import com.zh.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZHMemberScanResultConfirmActivity extends ZHActivityModel
{
	BaseFragment fragment = new BaseFragment()
	{
		MyExpandAdapter adapter;
		View.OnClickListener ocl = new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if (R.id.id_member_button_point_exchange_now == v.getId())
				{
					Intent intent = new Intent(ZHMemberScanResultConfirmActivity.this.zhAct, ZHMemberExchangeActivity.class);
					startActivity(intent);
					// The exchange screen is started first, then this screen closes through
					// cancelBack.
					ZHMemberScanResultConfirmActivity.this.cancelBack();
				}
				else if (R.id.id_member_button_point_back == v.getId())
				{
					ZHMemberScanResultConfirmActivity.this.cancelBack();
				}				
			}
		};
		// Map keys and the view ids they fill, matched by position; group and child rows share
		// this mapping.
		public String from[] = new String[] { "title", "idot", "image" };
		public int to[] = new int[] { R.id.id_table_row_product, R.id.id_table_row_code, R.id.id_table_row_image };
		// groupData entry i heads childData entry i, with index 0 for succeeded and index 1 for
		// failed.
		List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();
		List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();
		List<Map<String, Object>> prosEnable = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> prosDisable = new ArrayList<Map<String, Object>>();
		
		public int myRootViewRes()
		{
			return R.layout.zh_retailer_member_scan_result_confirm;
		};
		
		@Override
		public void onViewCreated(View rootView)
		{
			super.onViewCreated(rootView);
			bindClick(R.id.id_member_button_point_exchange_now, ocl);
			bindClick(R.id.id_member_button_point_back, ocl);
			EditText phoneEdit = (EditText) findViewById(R.id.id_member_phone_edit);
			phoneEdit.setText(Current.memberPhone);
			phoneEdit.setTextColor(ZHMainActivity.COLOR_MAIN);
			
			int pointChanged = 0;
			// Available points are read before any change, and both the tip text and the new idot
			// are derived from this value.
			int pointCurrent = Current.member.idotAvai();
			List<PointProduct> products = PointProduct.listScanProducts(Current.getScanType());
			for (PointProduct pointProduct: products)
			{
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("title", pointProduct.product.productName);
				map.put("image", pointProduct.product.productUrl);	
				if (pointProduct.failReason != null)
				{
					// Failed rows show the reason in front of the product code.
					map.put("idot", pointProduct.failReason+"  "+pointProduct.product.getPCode(Current.getScanType()));	
					prosDisable.add(map);
				}
				else
				{
					map.put("idot", pointProduct.product.getPCode(Current.getScanType()));					
					prosEnable.add(map);
					pointChanged += pointProduct.product.getPValue(Current.getScanType());
				}
			}

			// Example: 100 available points and succeeded products worth 10 and 5 give
			// pointChanged 15. Type 0 shows 15 and 115, sets idot to 115 and adds 15 to idotTotal,
			// while other types show 15 and 85, set idot to 85 and add 15 to idotUsed.
			if (Current.getScanType() == 0)
			{
				((TextView)findViewById(R.id.id_member_point_tip)).setText(
						getString(R.string.label_member_point_confirm_result_model, 
								pointChanged, pointCurrent+pointChanged));
				Current.member.idot = pointCurrent+pointChanged;
				Current.member.idotTotal += pointChanged;
			}
			else
			{
				// The exchange-now button is only offered for scan type 0.
				findViewById(R.id.id_member_button_point_exchange_now).setVisibility(View.GONE);
				((TextView)findViewById(R.id.id_member_point_tip)).setText(
						getString(R.string.label_member_exchange_confirm_result_model, 
								pointChanged, pointCurrent-pointChanged));
				Current.member.idot = pointCurrent-pointChanged;
				Current.member.idotUsed += pointChanged;
			}
			
			// The order of these adds must match the order of the group headers below.
			childData.add(prosEnable);
			childData.add(prosDisable);
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title", Current.scanTypeStr+"成功的产品("+prosEnable.size()+"个)");
			groupData.add(map);
			
			map = new HashMap<String, Object>();
			map.put("title", Current.scanTypeStr+"失败的产品("+prosDisable.size()+"个)");
			groupData.add(map);
			
			adapter = new MyExpandAdapter(getActivity(),
					groupData,
					R.layout.zh_retailer_member_scan_result_group_item,
					from,
					to,
					childData,
					R.layout.zh_retailer_member_scan_result_list_item,
					from,
					to);
			ExpandableListView listview = (ExpandableListView) findViewById(R.id.id_list_view);
			adapter.expandImageResId = R.id.id_my_sale_list_item_triangle_down;
			adapter.expandIdExpand = R.drawable.button_triangle_down;
			adapter.expandIdFold = R.drawable.button_triangle_up;
			adapter.expandIdDisable = R.drawable.button_triangle_down_gray;
			listview.setGroupIndicator(null);
			listview.setAdapter(adapter);
			// Both groups start expanded.
			listview.expandGroup(0);
			listview.expandGroup(1);
		}
	};
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Empties the stored scan list for the current scan type whenever this result screen is
		// destroyed, whichever button closed it.
		PointProduct.clearScanProducts(Current.getScanType());
	}

	public int viewCount()
	{
		return 1;
	}

	public String viewTitle(int index)
	{
		return(Current.scanTypeStr+"扫码");
	}

	public BaseFragment viewFragment(int index)
	{
		return fragment;
	}
	
	@Override
	public ToolActionBar.ActionBarCallback menuCallback()
	{
		return new ToolActionBar.ActionBarCallback()
		{
			@Override
			public void titleSelected(int indexOfTitleSeleted)
			{
			}
			
			@Override
			public void menuRightClicked()
			{
			}
			
			@Override
			public void menuLeftClicked()
			{
				cancelBack();
			}
		};
	}
	
	@Override
	public void onBackPressed()
	{
		cancelBack();
	}
}
