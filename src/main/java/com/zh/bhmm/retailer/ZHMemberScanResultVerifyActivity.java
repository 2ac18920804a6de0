/*
 * Runs the SMS check step of a member's points-product exchange, using one fragment that shows the
 * member phone, requests a code through "getExproCode" and submits it through "exchangeProducts".
 * Both requests send the scanned products' codes joined by commas. The static smsCashSent links
 * the two actions: a successful send stamps it, which starts the wait before another send and
 * unlocks the exchange. A successful exchange resets it to -1. On success, failure reasons and
 * points are written back into the scanned products before the confirm screen opens and this
 * screen calls cancelBack.
 */
package com.zh.bhmm.retailer;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.so.network.JSonResponse;
import com.so.network.JSonUtils;
import com.so.utils.Utils;
import com.so.views.ToolActionBar;
import com.zh.ZHActivityModel;
import com.zh.bh.data.PointProduct;
import com.zh.fragments.BaseFragment;
import com.zh.product.ZHNetwork;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZHMemberScanResultVerifyActivity extends ZHActivityModel{

	@Override
	public int viewCount() {
		return 1;
	}

	@Override
	public String viewTitle(int index) {
		return Current.scanTypeStr+"扫码";
	}

	@Override
	public BaseFragment viewFragment(int index) {
		return fragment;
	}


	/**
	 * The request code must match the check in onActivityResult.
	 */
	public void gotoConfirm(){
		Intent intent=new Intent(this,ZHMemberScanResultConfirmActivity.class);
		startActivityForResult(intent, ZHMemberScanActivity.REQUEST_CODE_MEMBER_SCAN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With this request code, only RESULT_CANCELED is acted on; other results for it are
		// dropped rather than passed to super.
		if(ZHMemberScanActivity.REQUEST_CODE_MEMBER_SCAN==requestCode){
			if(resultCode==RESULT_CANCELED){
				cancelBack();
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * One fragment instance per activity; viewFragment returns it for the only view.
	 */
	BaseFragment fragment=new BaseFragment() {
		
		@Override
		public int myRootViewRes() {
			return R.layout.zh_retailer_member_scan_result_verify;
		}
		TextView phoneText;
		EditText edit_smsCode;
		View.OnClickListener ocl=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(R.id.id_button_verify_confirm==v.getId()){
					sendExchangeProduct();
				}else if(R.id.id_button_verify_back==v.getId()){
					okBack();
				}else if(R.id.id_button_get_sms_code==v.getId()){
					sendProductSMS();
				}
			}
		};
		@Override
		public void onViewCreated(View rootView) {
			super.onViewCreated(rootView);
			// The null check makes the lookups and click bindings run only on the first view
			// creation of this fragment.
			if(phoneText==null){
				phoneText=(TextView) findViewById(R.id.id_member_phone_textview);
				phoneText.setText(Current.memberPhone);

				bindClick(R.id.id_button_get_sms_code, ocl);
				bindClick(R.id.id_button_verify_confirm, ocl);
				bindClick(R.id.id_button_verify_back, ocl);
				edit_smsCode=(EditText) findViewById(R.id.id_member_sms_code_edit);
			}
			
		}

		private void sendExchangeProduct(){
			// smsCashSent is -1 until a code send succeeds and again after a successful exchange,
			// so each exchange needs a fresh code.
			if(ZHMemberScanResultVerifyActivity.smsCashSent>=0){
				final String identcode=edit_smsCode.getText().toString();
				if(TextUtils.isEmpty(identcode)){
					showAlertToast("请先输入验证码。");
					return;
				}
				HashMap<String, String> params=Current.paramsWithUserMember();
				params.put("identcode", identcode);
				StringBuilder sb=new StringBuilder();
				final List<PointProduct> list=PointProduct.listScanProducts(Current.getScanType());
				for (PointProduct point : list) {
					sb.append(point.product.getPCode(Current.getScanType())).append(",");
				}
				// Removes the trailing comma, so codes A and B give "A,B"; an empty list sends "".
				if(list.size()>0)sb.deleteCharAt(sb.length()-1);
				params.put("procode", sb.toString());
				Utils.showLoading(zhAct);
				ZHNetwork.sendRequestWithParams(zhAct, params, "exchangeProducts", new JSonResponse(){
					@Override
					public void response(String error, String responseJSon) {
						Utils.dismissLoading();
						if(error!=null){
							Utils.toastShort(zhAct,error);
						}else{
							try {
								JSONObject json=new JSONObject(responseJSon);
								if(json.has("Msg")){
									String msg=json.getString("Msg");
									// Msg "1" means success; only this path resets smsCashSent.
									if("1".equalsIgnoreCase(msg)){
										smsCashSent=-1;
										JSONObject exchange=json.getJSONObject("Exchange");
										String prepoint=JSonUtils.stringFromJSon(exchange, "ExIdot");
										String lastPoint=JSonUtils.stringFromJSon(exchange, "Idot");
										String markword="兑换产品成功，剩余可用积分"+lastPoint+"分，扣除总积分"+prepoint+"分。";
										
										String errorCode=JSonUtils.stringFromJSon(exchange, "ErrorCode");
										// ErrorCode lists rejected product codes separated by
										// commas; each product whose code matches one, ignoring
										// case, is marked failed.
										String[] invalidCodes=errorCode.split(",");
										for (String invalidCode : invalidCodes) {
											for (PointProduct p : list) {
												if(invalidCode.equalsIgnoreCase(p.product.getPCode(Current.getScanType()))){
													p.failReason="积分码无效";
												}
											}
										}
										try {
											int prep=-1;
											try{
												// prep stays -1 when ExIdot is not a plain integer.
												prep=Integer.parseInt(prepoint);
											}catch(NumberFormatException e){e.printStackTrace();}
											// the first product without a failure gets the deducted points, the others 0,
											// so the confirm screen's sum is the total deducted
											for (PointProduct p : list) {
												// With ExIdot 30 and products A, B (rejected), C: A
												// gets 30, C gets 0, and B keeps its old value.
												if(null==p.failReason){
													p.product.setPValue(Current.getScanType(), prep);
													prep=0;
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										Intent intent = new Intent(zhAct, ZHMemberScanResultConfirmActivity.class);
										intent.putExtra("mark_tip", markword);
										startActivity(intent);
										cancelBack();
										return;
									}else if(json.has("MarkWord")){
										String markword=json.getString("MarkWord");
										showSystemAlertDialog(markword);
										return;
									}
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Reached when Msg is absent, when it isn't "1" and there is no
							// MarkWord, or when the reply doesn't parse.
							String markword="兑换失败！";
							showSystemAlertDialog(markword);
						}
					}
				});
				
				
			}else{
				showAlertToast("请先发送短信验证码。");
			}
		}

		private void sendProductSMS(){
			if(TextUtils.isEmpty(Current.memberPhone)){
				showAlertToast("请先确认会员手机号码再发送短信验证码。");
			}else {
				// When smsCashSent is -1, DELTA exceeds the current time, so the first send is
				// never throttled.
				final long DELTA=System.currentTimeMillis()-ZHMemberScanResultVerifyActivity.smsCashSent;
				final int SECONDS=(int) (DELTA/1000);
				if(SECONDS>=ZHMemberScanResultVerifyActivity.SMS_SENT_TIME_ELAPSE){
					HashMap<String, String> params=Current.paramsWithUserMember();
					StringBuilder sb=new StringBuilder();
					List<PointProduct> list=PointProduct.listScanProducts(Current.getScanType());
					for (PointProduct point : list) {
						sb.append(point.product.getPCode(Current.getScanType())).append(",");
					}
					if(list.size()>0)sb.deleteCharAt(sb.length()-1);
					params.put("procode", sb.toString());
					
					Utils.showLoading(zhAct);
					ZHNetwork.sendRequestWithParams(zhAct, params, "getExproCode", new JSonResponse(){
						@Override
						public void response(String error, String responseJSon) {
							Utils.dismissLoading();
							if(error!=null){
								Utils.toastShort(zhAct,error);
							}else{
								try {
									JSONObject json=new JSONObject(responseJSon);
									if(json.has("Msg")&&"1".equalsIgnoreCase(json.getString("Msg"))){
										// Only a confirmed send restarts the wait, so a failed
										// send doesn't block a retry.
										ZHMemberScanResultVerifyActivity.smsCashSent=System.currentTimeMillis();
										String markword="验证码发送成功，请注意查收短信！";
										showSystemAlertDialog(markword);
										return;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								String markword="验证码发送失败！请检查网络连接是否有效！";
								showSystemAlertDialog(markword);
							}
						}
					});
				}else{
					// The 120 in this text must match SMS_SENT_TIME_ELAPSE. For example, a press 45 s
					// after the last send shows a wait of 75 s.
					showAlertToast("两次短信发送间隔不能少于120秒。请等待"+(SMS_SENT_TIME_ELAPSE-SECONDS)+"秒再发送。");
				}
			}
		}

	};
	public static final int SMS_SENT_TIME_ELAPSE=120;
	/**
	 * Time of the last successful code send in epoch milliseconds, or -1. Being static, it is
	 * shared by every instance of this activity.
	 */
	public static long smsCashSent=-1;
	
	@Override
	public ToolActionBar.ActionBarCallback menuCallback() {
		return new ToolActionBar.ActionBarCallback(){
			@Override
			public void menuLeftClicked() {
				// The left menu button and onBackPressed both leave through okBack.
				okBack();
			}
			@Override
			public void menuRightClicked() {
			}
			@Override
			public void titleSelected(int indexOfTitleSeleted) {
			}
		};
	}

	@Override
	public void onBackPressed() {
		okBack();
	}
}
