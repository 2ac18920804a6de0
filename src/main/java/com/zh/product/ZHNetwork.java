/*
 * Forwards calls unchanged to BHNetworkOld.BHSendRequestWithParams, so they behave exactly like
 * direct calls.
 */
package com.zh.product;

import android.content.Context;

import com.so.network.JSonResponse;

import java.util.HashMap;

public class ZHNetwork {
	
	public static void sendRequestWithParams(Context context,HashMap<String,String> params,String toApi,JSonResponse response){
		BHNetworkOld.BHSendRequestWithParams(context, params, toApi, response);
	}
}
