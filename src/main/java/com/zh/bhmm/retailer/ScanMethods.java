/*
 * Starts and abandons scan sessions. dialogCancelScan posts a confirmation dialog on the
 * Activity's main looper; confirming cancellation clears that type's scanned products, sets
 * RESULT_CANCELED and finishes the Activity.
 */
package com.zh.bhmm.retailer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.zh.bh.data.PointProduct;

public class ScanMethods {
	public static void dialogCancelScan(final Activity act, final int scanType, String buttonCancel) {
		Handler h=new Handler(act.getMainLooper());
		h.post(new Runnable(){
			@Override
			public void run() {
		new AlertDialog.Builder(act)  
		.setTitle("提醒")  
		.setMessage("确定取消本次"+(scanType==0?"积分":"兑换")+"扫码？")  
		.setPositiveButton(buttonCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
		.setNegativeButton(scanType==0?R.string.button_point_cancel:R.string.button_exchange_cancel,  
				new DialogInterface.OnClickListener() {  
					@Override  
					public void onClick(DialogInterface dialog, int which) {
						PointProduct.clearScanProducts(scanType);
						act.setResult(Activity.RESULT_CANCELED);
						act.finish();
					}
				}).show();
			}
		});
	}
	/**
	 * The scan type is stored in Current before the scan screen starts, so it is set when that
	 * screen opens.
	 */
	public static void gotoScan(Activity act, int scanType, String phoneNumber) {
		Current.setScanType(scanType);
		Intent intent=new Intent(act,ZHMemberScanActivity.class);
		act.startActivity(intent);
	}
}
