/*
 * Network helpers that build form-encoded POST bodies from string maps and send them through
 * SOHttp, and that load province and city lists either from a bundled city.json asset or, in
 * requestAreasOld, from a remote getCity service. The static block writes SOHttp's shared content
 * type when the class is first initialized. cityDataJson caches the asset text, so requestAreas
 * reads the asset once and then parses from memory. Area lists reach callers through AreaResult as
 * BankCity name/key pairs, with null reported after a parse or server failure.
 */
package com.zh.product;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.so.network.JSonFilter;
import com.so.network.JSonResponse;
import com.so.network.SOHttp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BHNetworkOld {
	/**
	 * Taken from the bhmm.host system property, with a fixed fallback; it must end with a slash
	 * because API_PRE is appended directly.
	 */
	static String REQUEST_HOST = System.getProperty("bhmm.host", "http://203.0.113.71:8088/");
	static String API_PRE = "Service.asmx/";
	
	static String ERROR_PRINT_HEADER = "发生错误：";
	
	/**
	 * Built once from REQUEST_HOST at class load, so changing REQUEST_HOST later leaves this
	 * prefix unchanged; the head/tail pair goes to a JSonFilter on every BHSendRequestWithParams
	 * call.
	 */
	static String xml_head = "<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\""+ REQUEST_HOST + "BHMMShop/\">";
	static String xml_tail = "</string>";
		
	static final String BH_POST_CONTENT_TYPE = "application/x-www-form-urlencoded";
	static {
		SOHttp.content_type = BH_POST_CONTENT_TYPE;
	}
	
	/**
	 * Returns a fresh mutable map on each call, so callers can add keys; the user and phone
	 * variants differ only in the one extra key they put.
	 */
	public static HashMap<String,String> basicParams(){
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("version", "2.0");
		params.put("key", "android");
		return params;
	}
	
	public static HashMap<String,String> basicParamsWithUser(String userPhone){
		HashMap<String,String> params = basicParams();
		params.put("userphone", userPhone);
		return params;
	}
	
	public static HashMap<String,String> basicParamsWithPhone(String phone){
		HashMap<String,String> params = basicParams();
		params.put("phone", phone);
		return params;
	}
	
	/**
	 * Joins params as key=value pairs separated by '&', URL-encoding only the values, and posts
	 * the result to REQUEST_HOST + API_PRE + toApi. For example {version=2.0, key=android} gives
	 * version=2.0&key=android, though HashMap order may differ. params must hold at least one
	 * entry: with an empty map the separator removal calls deleteCharAt(-1) and throws.
	 */
	public static void BHSendRequestWithParams(Context context,HashMap<String,String> params,String toApi,JSonResponse response){
		String resource = REQUEST_HOST + API_PRE + toApi;
		
		StringBuffer sb = new StringBuffer();
		for(Map.Entry<String, String> entry : params.entrySet()){
			sb.append(entry.getKey()).append("=").append(Uri.encode(entry.getValue()));
			sb.append("&");
		}
		
		sb.deleteCharAt(sb.length() - 1);
		String json = sb.toString();
		
		SOHttp.sendJSON(context, resource, json, response, new JSonFilter(xml_head, xml_tail));
	}
	
	public static interface AreaResult {
		void areas(List<BankCity> areas);
	}
	/**
	 * Name/key pair for one area; a province key is the one-based value to pass back as pId to
	 * list its cities.
	 */
	public static class BankCity {
		public String name, key;
		public BankCity(String name, String key) {
			this.name = name;
			this.key = key;
		}
	}
	/**
	 * Passing "0" selects the province list instead of the cities of one province.
	 */
	public static void requestAreas(final AreaResult result, final Context context) {
		requestAreas("0", result, context);
	}
	/**
	 * Decoded city.json text; an empty string means it has not been loaded yet.
	 */
	static String cityDataJson = "";
	/**
	 * Reads the whole asset in one read sized by available() and decodes it as GB2312; on
	 * IOException it logs and returns an empty string.
	 */
	static private String readStringFromAssets(Context context, String fileName) {
		String result = "";
		try {
			InputStream is = context.getAssets().open(fileName);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			result += new String(buffer, "GB2312");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * With pId "0" it reports every province in citylist, keyed by its one-based position. Any
	 * other pId is read as that one-based key, and the cities in the province's "c" array are
	 * reported. For pId "3", pIndex is 2 and the cities get keys "2-1", "2-2", and so on. result
	 * is called synchronously on the caller's thread.
	 */
	public static void requestAreas(final String pId, final AreaResult result, final Context context) {
		if (cityDataJson.length() == 0) {
			cityDataJson = readStringFromAssets(context, "city.json");
			// An empty read leaves the cache empty, so the next call retries the asset; this call
			// returns without invoking result.
			if (TextUtils.isEmpty(cityDataJson)) {
				return;
			}
		}
		try {
			JSONObject json = new JSONObject(cityDataJson);				
			if (json.has("citylist")) {
				JSONArray ps = json.getJSONArray("citylist");				
				JSONArray cs;
				List<BankCity> bankCities = new ArrayList<BankCity>();
				if ("0".equals(pId)) {
					for (int i = 0; i < ps.length(); i++) {
						String pName = ps.getJSONObject(i).getString("p");
						String pKey = Integer.toString(i + 1);
						bankCities.add(new BankCity(pName, pKey));
					}
					result.areas(bankCities);
					return;
				} else {
					int pIndex = Integer.parseInt(pId) - 1;
					JSONObject p = ps.getJSONObject(pIndex);
					// A province with no "c" array still gets a callback, with an empty list.
					if (p.has("c")){
						cs = p.getJSONArray("c");
						for (int i = 0; i < cs.length(); i++) {
							String cName = cs.getJSONObject(i).getString("n");
							// city key is built from the zero-based province index
							String cKey = Integer.toString(pIndex) + "-" + Integer.toString(i + 1);
							bankCities.add(new BankCity(cName, cKey));
						}
					}
					result.areas(bankCities);
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached when the JSON has no citylist or a JSONException occurs, such as a pId beyond
		// the citylist length. The toast is posted to the main looper so it shows on the UI
		// thread.
		result.areas(null);
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, "获取省市区域数据出错，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * The getCity request is packed into the json query parameter with pId inserted as-is, and an
	 * empty body is sent. On success every key of packet.data becomes a BankCity, with the key's
	 * value as its name.
	 */
	public static void requestAreasOld(final String pId, final AreaResult result, final Context context) {
		String urlString = System.getProperty("bhmm.city.host", "http://203.0.113.78:8080") + "/mpmp/api/JsonCtrl";
		urlString += "?json={\"packet\":{\"operation\":\"getCity\",\"data\":{\"pid\":\""
				+ pId + "\"}}}";
		SOHttp.sendJSON(context, urlString, "", new JSonResponse() {
			
			@Override
			public void response(String errorString, String resultJson) {
				// A null result skips all handling, including toasts.
				if (result == null) {
					return;
				}
				if (errorString == null) {
					try {
						JSONObject json = new JSONObject(resultJson);				
						if (json.has("packet")) {
							JSONObject packet = json.getJSONObject("packet");	
							if (packet.has("returnCode")) {
								String returnCode = packet.getString("returnCode");
								// Only returnCode "1", in any letter case, counts as success;
								// other codes show the server's returnMess and report null.
								if ("1".equalsIgnoreCase(returnCode)) {
									JSONObject datas = packet.getJSONObject("data");
									Iterator<String> its = datas.keys();
									List<BankCity> bankCities = new ArrayList<BankCity>();
									while(its.hasNext()){
										String key = its.next();
										String name = datas.getString(key);
										bankCities.add(new BankCity(name,key));
									}
									result.areas(bankCities);
									return;
								} else {
									final String resultMess = packet.getString("returnMess");
									new Handler(context.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, resultMess, Toast.LENGTH_SHORT).show();
										}
									});
									result.areas(null);
									return;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Reached when packet or returnCode is missing or parsing fails.
					result.areas(null);
					new Handler(context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "获取省市区域数据出错，请稍后重试", Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					// A transport error reports null without a toast.
					result.areas(null);
				}
			}
		});
	}
}
