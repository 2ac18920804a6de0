/*
 * Shows the products scanned for the current member and scan type in a swipe-to-delete list, and
 * lets the user confirm, cancel or go back. The single fragment copies the scan list from
 * PointProduct into row maps on its first view creation, keeping the same order so that a deleted
 * row and its product share an index. When the scan type is 0, confirming sends each product in
 * turn to the "Integral" request, stores a failure reason on each product, and then opens the
 * confirm screen. Other scan types open the verify screen directly. Both child screens use one
 * request code, and a cancelled result closes this screen as well.
 */
package com.zh.bhmm.retailer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.so.network.JSonResponse;
import com.so.utils.Utils;
import com.so.views.MyListViewAdapter;
import com.so.views.ToolActionBar;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;
import com.zh.ZHActivityModel;
import com.zh.bh.data.PointProduct;
import com.zh.fragments.BaseFragment;
import com.zh.product.ZHNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZHMemberScanResultActivity extends ZHActivityModel
{
	/**
	 * This is the only fragment; viewCount returns 1 and viewFragment returns this instance for
	 * any index.
	 */
	BaseFragment fragment = new BaseFragment()
	{
		MyListViewAdapter adapter;
		EditText phoneEdit;
		SlideAndDragListView<String> listview;
		
		public int myRootViewRes()
		{
			return R.layout.zh_retailer_member_scan_result;
		};
		
		@Override
		public void onViewCreated(View rootView)
		{
			super.onViewCreated(rootView);
			// phoneEdit is null only on the first call, so buttons, listeners and the table are
			// set up once; initTable appends to datas without clearing it.
			if (phoneEdit == null)
			{
				phoneEdit = (EditText) findViewById(R.id.id_member_phone_edit);
				phoneEdit.setText(Current.memberPhone);
				Button ok = (Button)findViewById(R.id.id_button_point_confirm);
				Button cancel = (Button)findViewById(R.id.id_button_point_cancel);
				ok.setText(getString(R.string.button_ok)+Current.scanTypeStr);
				cancel.setText(getString(R.string.button_cancel)+Current.scanTypeStr);
				
				ok.setOnClickListener(ocl);
				cancel.setOnClickListener(ocl);
				bindClick(R.id.id_button_point_back, ocl);
				initTable();
			}
		}
		
		View.OnClickListener ocl = new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if (R.id.id_button_point_confirm == v.getId())
				{
					// Scan type 0 runs the point requests before showing results, and any other
					// type goes straight to verification.
					if (Current.getScanType() == 0)
					{
						ZHMemberScanResultActivity.this.gotoConfirm();						
					}
					else
					{
						ZHMemberScanResultActivity.this.gotoVerify();
					}
				}
				else if (R.id.id_button_point_cancel == v.getId())
				{
					ScanMethods.dialogCancelScan(ZHMemberScanResultActivity.this.zhAct, Current.getScanType(), getString(
							R.string.button_continue_oper));
				}
				else if (R.id.id_button_point_back == v.getId())
				{
					ZHMemberScanResultActivity.this.okBack();
				}
			}
		};
		// Row maps behind the adapter, where index i shows the i-th product from listScanProducts.
		List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
		HashMap<String, Map<String, Object>> cacheList =  new HashMap<String, Map<String, Object>>();
		
		public void initTable()
		{
			listview = (SlideAndDragListView<String>) findViewById(R.id.id_list_view);
			Menu menu = new Menu(new ColorDrawable(Color.WHITE), true, 0);
			// One red menu button, a fifth of the supported screen width wide, on direction -1,
			// which the click handler below treats as delete.
			menu
					.addItem(new MenuItem.Builder().setWidth(
							Utils.getSupportScreenWidth(ZHMemberScanResultActivity.this.zhAct) / 5).setBackground(
							new ColorDrawable(getResources().getColor(
									R.color.color_amount_red))).setDirection(
							-1)
							. setText("删除")
							.setTextColor(Color.WHITE).build());
			listview.setMenu(menu);
			listview.setOnMenuItemClickListener(new SlideAndDragListView.OnMenuItemClickListener()
			{

				@Override
				public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction)
				{
					switch (direction)
					{
					case 1:
						switch (buttonPosition)
						{
						case 0:
							return 1;
						default:
							return 0;
						}
					case -1:
						// Swiped "delete" button: drop the product from the scan list
						PointProduct.delProduct(Current.getScanType(), itemPosition);
						// Removing the same index here keeps datas aligned with the product list
						// for later deletes.
						datas.remove(itemPosition);
						adapter.notifyDataSetChanged();
						break;
					}
					return 0;
				}
			});
			
			adapter = new MyListViewAdapter(ZHMemberScanResultActivity.this.zhAct,
					datas,
					R.layout.zh_retailer_member_scan_result_list_item,
					new String[] { "image", "name", "code" }, 
					new int[] { R.id.id_table_row_image, R.id.id_table_row_product, R.id.id_table_row_code });

			String codeTip;
			List<PointProduct> prdList = PointProduct.listScanProducts(Current.getScanType());
			cacheList.clear();
			for (PointProduct pp : prdList)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				// Keyed by product code, so two products with the same code leave only the later
				// map here, although both still go into datas.
				cacheList.put(pp.product.getPCode(Current.getScanType()), map);
				map.put("image", pp.product.productUrl);
				map.put("name", pp.product.productName);
				codeTip = "积分码:"+pp.product.getPCode(Current.getScanType());
				if (Current.getScanType() == 0)
				{
					// For scan type 0 the row also puts the product's point value, wrapped in red
					// HTML font markup, in front of the code label.
					codeTip = "<font color=\"red\">"+pp.product.getPValue(Current.getScanType())+"分</font> "+codeTip;
				}
				map.put("code", codeTip);
				datas.add(map);
			}
			listview.setAdapter(adapter);
		}
	};
	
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

	public void integralAll(Runnable doWhenDone)
	{
		requestIntegralFrom(0, doWhenDone);
	}
	
	// Sends the scanned products one after another, then runs doWhenDone
	public void requestIntegralFrom(final int index, final Runnable doWhenDone)
	{
		// The list size is read again at each step, so the chain ends once index reaches the
		// current size; an empty list runs doWhenDone immediately.
		if (index >= PointProduct.listScanProducts(Current.getScanType()).size())
		{
			doWhenDone.run();
		}
		else
		{
			requestIntegral(PointProduct.listScanProducts(Current.getScanType()).get(index),
			new Runnable()
			{
				
				@Override
				public void run()
				{
					// The next request starts only from the previous response's callback, so
					// requests never overlap.
					requestIntegralFrom(index+1, doWhenDone);
				}
			});
		}
	}
	
	/**
	 * Sends one product code with the member's params and records the outcome in
	 * product.failReason: null when Msg equals "1" (ignoring case), the MarkWord text when that
	 * key is present, and otherwise a fixed fallback message, which also covers network errors and
	 * unparsable JSON. Every path runs doWhenDone exactly once, so one failed product does not
	 * stop the chain.
	 */
	public void requestIntegral(final PointProduct product, final Runnable doWhenDone)
	{
		HashMap<String, String> params = Current.paramsWithUserMember();
		params.put("procode", product.product.getPCode(Current.getScanType()));
		ZHNetwork.sendRequestWithParams(zhAct, params, "Integral", new JSonResponse()
		{
			
			@Override
			public void response(String error, String responseJSon)
			{
				if (error != null)
				{
					// After the toast, control falls through to the fallback failure reason at the
					// end.
					Utils.toastShort(zhAct, error);
				}
				else
				{
					try
					{
						JSONObject json = new JSONObject(responseJSon);
						if (json.has("Msg"))
						{
							String result = json.getString("Msg");
							if ("1".equalsIgnoreCase(result))
							{
								product.failReason = null;
								doWhenDone.run();
								return ;
							}
						}
						if (json.has("MarkWord"))
						{
							String result = json.getString("MarkWord");
							product.failReason = result;
							doWhenDone.run();
							return ;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				product.failReason = "未知错误";
				doWhenDone.run();
			}
		});
	}
	
	public void gotoConfirm()
	{
		// The loading indicator stays up for the whole request chain and is dismissed in the final
		// callback, before the confirm screen opens.
		Utils.showLoading(zhAct);
		integralAll(new Runnable()
		{
			@Override
			public void run()
			{
				Utils.dismissLoading();
				Intent intent = new Intent(zhAct, ZHMemberScanResultConfirmActivity.class);
				startActivityForResult(intent, ZHMemberScanActivity.REQUEST_CODE_MEMBER_SCAN);
			}
		});
	}
	
	public void gotoVerify()
	{
		// No request is sent first, and the shared request code makes onActivityResult treat
		// verify and confirm alike.
		Intent intent = new Intent(this, ZHMemberScanResultVerifyActivity.class);
		startActivityForResult(intent, ZHMemberScanActivity.REQUEST_CODE_MEMBER_SCAN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (ZHMemberScanActivity.REQUEST_CODE_MEMBER_SCAN == requestCode)
		{
			// For this request, only RESULT_CANCELED closes this screen through cancelBack. Any
			// other result code leaves it open.
			if (resultCode == RESULT_CANCELED)
			{
				cancelBack();
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, intent);
		}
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
				okBack();
			}
		};
	}
	
	@Override
	public void onBackPressed()
	{
		okBack();
	}
}
