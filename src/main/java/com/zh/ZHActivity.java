/*
 * Base activity that gives subclasses UI helpers and a signed JSON request pipeline. sendRequest
 * wraps the body with JSONMaker.newPacketJSON, signs it with verifyJSON and posts it through
 * SOHttp to Const.SOServerApplet plus an API path. It then re-hashes the raw "packet" text of the
 * reply, compares it with "verify", and delivers returnCode, returnMess and body on the main
 * looper. sendRequestForSuccess turns the return code into a single error string, and queryPage
 * builds on it to fetch pages recursively into one list. Theme colors are cached in static fields
 * on the first onCreate.
 */
package com.zh;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.so.network.JSonResponse;
import com.so.network.SOHttp;
import com.so.utils.ULog;
import com.so.utils.Utils;
import com.zh.huaguan.marketing.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZHActivity extends FragmentActivity {
	public final static boolean TEST_SHOW_ALERT = false;
	public final static boolean TEST_PHONE_NUM = false;
	public final static boolean TEST_LOGIN = false;
	public final static boolean TEST_COMMENT = false;

	private static final String PREF_NAME = "zh_retailer_pref";

	public static final String ZH_ERR_NETWORK = "网络错误。";
	public static final String ZH_ERR_EMPTY_PACKET = "服务器出错:502";
	public static final String ZH_ERR_JSON_PARSE = "服务器出错:503";
	public static final String ZH_ERR_CHECK_SUM = "服务器出错:504";

	public static int COLOR_MAIN = 0xFF0A53AE;
	/**
	 * Zero means the colors are not loaded yet; onCreate uses COLOR_AMOUNT_RED as that flag.
	 */
	public static int COLOR_AMOUNT_RED = 0;
	public static int COLOR_AMOUNT_GREEN = 0;

	public ZHActivity zhAct = this;

	private SharedPreferences mPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Statics outlive the activity, so the resources are read once per process.
		if (COLOR_AMOUNT_RED == 0) {
			COLOR_MAIN = getResources().getColor(R.color.color_theme_main_color);
			COLOR_AMOUNT_RED = getResources().getColor(R.color.color_amount_red);
			COLOR_AMOUNT_GREEN = getResources().getColor(R.color.color_amount_green);
		}

		initWindow();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void initWindow() {
		// From KitKat on, the system bars are made translucent, and a view of status-bar height
		// tinted COLOR_MAIN is added to the decor view so the bar shows the theme color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			View mStatusBarTintView = new View(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					Utils.getStatusBarHeight(this));
			params.gravity = Gravity.TOP;
			mStatusBarTintView.setLayoutParams(params);
			mStatusBarTintView.setBackgroundColor(ZHActivity.COLOR_MAIN);
			((ViewGroup) getWindow().getDecorView()).addView(mStatusBarTintView);
		}
	}

	/**
	 * Opened lazily and cached in mPref on first use.
	 */
	public SharedPreferences mPref() {
		if (mPref == null) {
			mPref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		}
		return mPref;
	}

	public void okBack() {
		this.setResult(Activity.RESULT_OK);
		this.finish();
	}

	public void cancelBack() {
		this.setResult(Activity.RESULT_CANCELED);
		this.finish();
	}

	/**
	 * Every show helper posts to the main looper, so any thread may call it.
	 */
	public void showAlertToast(final String text) {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(zhAct, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showAlertToastLong(final String text) {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(zhAct, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void showAlertDialog(final String title, final String text) {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(zhAct).setTitle(title).setMessage(text)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		});
	}

	/**
	 * Both cancelling and pressing OK finish the activity.
	 */
	public void showAlertDialogExit(final String title, final String text) {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(zhAct).setTitle(title).setMessage(text).setCancelable(true)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						})

				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
			}
		});
	}

	public void showSystemAlertDialog(String text) {
		showAlertDialog("系统提示", text);
	}

	public void showSystemAlertDialogExit(String text) {
		showAlertDialogExit("系统提示", text);
	}

	/**
	 * listener must be non-null. When the device is offline it is called synchronously on the
	 * caller's thread, not through the main looper.
	 */
	public void sendRequest(JSONObject bodyJSON, String jsp, final JSonResponseListener listener) {
		
		if(!Utils.isNetworkAvailable(this)){
			Utils.notifyNetworkSet(this);
			listener.onJSonResponse("设备未联网", null, null, null);
			return;
		}
		
		// Re-posts every result to the main looper, because SOHttp may answer on another thread.
		final JSonResponseListener insideCustomListener = new JSonResponseListener() {
			
			@Override
			public void onJSonResponse(final String error, final JSONObject body, final String returnMess, final String returnCode) {
				new Handler(getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onJSonResponse(error, body, returnMess, returnCode);
					}
				});
			}
		};

		JSONObject param = new JSONObject();
		JSONObject packet = JSONMaker.newPacketJSON(zhAct, bodyJSON);

		try {
			param.put("packet", packet);
			// The signature covers the serialised packet, so the packet must not change after this
			// point.
			param.put("verify", JSONMaker.verifyJSON(packet));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String content = param.toString();
		SOHttp.sendJSON(this, Const.SOServerApplet + jsp, content, new JSonResponse() {
			@Override
			public void response(String error, String ret) {
				if (error != null) {
					ULog.debug("response error<" + error + ">");
					if (insideCustomListener != null)
						insideCustomListener.onJSonResponse("网络错误。" + "(" + error + ")",null, null, null);
				} else {
					// The packet text is sliced out of the raw reply rather than re-serialised, so
					// the hash covers the exact characters the server signed.
					String startTag = "\"packet\":";
					if (ret.contains(startTag)) {
						int indexStart = ret.indexOf(startTag) + startTag.length();
						int len = 0;
						int indexNow = indexStart;
						int indexEnd = -1;
						// Tracks brace depth in len. The scan starts past indexStart, so it
						// assumes the packet's opening "{" sits right there. For
						// {"packet":{"a":{"b":1}},...}, the inner "{" raises len to 1, then two
						// "}" bring it to 0 and then -1, and the loop stops on the packet's
						// closing brace. If no "}" is found, the loop breaks and the last position
						// reached is used.
						do{
							int nvLeft = ret.indexOf("{",indexNow+1);
							int nvRight = ret.indexOf("}",indexNow+1);
							if(nvRight<0){
								//error
								break;
							}else{
								if(nvRight>nvLeft && nvLeft>0){
									len ++;
									indexNow = nvLeft;
								}else{
									len--;
									indexNow = nvRight;
								}
							}
						}while(len>=0);
						indexEnd =indexNow;
						
						String packetStr = ret.substring(indexStart, indexEnd + 1);
						String verify_base = JSONMaker.verifyString(packetStr);

						try {
							JSONObject jsonObj_ret = new JSONObject(ret);
							if (jsonObj_ret != null && jsonObj_ret.has("packet")) {
								if (jsonObj_ret.has("verify")) {
									String verify_return = jsonObj_ret.getString("verify");
									// The digests are compared ignoring case, so upper- or
									// lower-case hex from the server both match.
									if (verify_base.equalsIgnoreCase(verify_return)) {
										JSONObject jsonPacket = jsonObj_ret.getJSONObject("packet");
										String returnCode = jsonPacket.getString("returnCode");
										String returnMessage = jsonPacket.getString("returnMess");
										JSONObject jsonResultObj = null;
										// A missing body leaves jsonResultObj null, but the code
										// and message are still delivered. A missing returnCode or
										// returnMess throws instead and ends in ZH_ERR_JSON_PARSE.
										try {
											jsonResultObj = jsonPacket.getJSONObject("body");
											listenerReturn(insideCustomListener,null, jsonResultObj, returnMessage, returnCode);
										} catch (JSONException ee) {
											listenerReturn(insideCustomListener,null, jsonResultObj, returnMessage, returnCode);
										}
									} else {
										// 校验不符
										listenerReturn(insideCustomListener,ZH_ERR_CHECK_SUM, null, null, null);
									}
								} else {
									// 校验信息无
									listenerReturn(insideCustomListener,ZH_ERR_EMPTY_PACKET, null, null, null);
								}
							} else {
								// packet空
								listenerReturn(insideCustomListener,ZH_ERR_EMPTY_PACKET, null, null, null);
							}
						} catch (JSONException e) {
							// json解析失败
							e.printStackTrace();
							listenerReturn(insideCustomListener,ZH_ERR_JSON_PARSE, null, null, null);
						}

					} else {
						// json结构有误
						listenerReturn(insideCustomListener,ZH_ERR_EMPTY_PACKET, null, null, null);
					}
				}
			}
		});
	}

	/**
	 * A non-null errorString means a local failure (offline, network, parse or signature);
	 * otherwise the other values come from the server.
	 */
	public interface JSonResponseListener {
		void onJSonResponse(String errorString, JSONObject jsonObj, String returnString, String returnCode);
	}

	public interface JSonResponseSuccessListener {
		void onJSonResponseSuccess(String errorString, JSONObject jsonObj);
	}

	public void sendRequestForSuccess(JSONObject bodyJSON, String jsp, final JSonResponseSuccessListener listener) {
		sendRequest(bodyJSON, jsp, new JSonResponseListener() {

			@Override
			public void onJSonResponse(String errorString, JSONObject jsonObj,String returnString, String returnCode) {
				if(errorString!=null){
					listener.onJSonResponseSuccess(errorString, jsonObj);
				}else{
					// Only return code "55555" counts as success. Any other code hands
					// returnString to the listener as the error.
					if("55555".equals(returnCode)){
						listener.onJSonResponseSuccess(null, jsonObj);
					}else{
						listener.onJSonResponseSuccess(returnString, jsonObj);
					}
				}
			}
		});
	}

	/**
	 * onPageQueried fires after each page with the list so far. onSuccess fires once when loading
	 * stops, and onError fires with whatever was collected.
	 */
	public interface QueryPageListener {
		void onPageQueried(int pageIndex, List<JSONObject> datas);

		void onSuccess(int pageIndex, int totleNum,List<JSONObject> datas);

		void onError(String errorStr, int pageIndex,List<JSONObject> datas);

	}

	private static final String LABEL_DATALIST = "dataList";
	private static final String LABEL_PAGENUM = "pageNum";
	private static final String LABEL_STARTPAGE = "pageIndex";
	private static final String LABEL_QUERYNUM = "pageCount";
	
	/**
	 * Defaults: start at page index 0, 20 items per page, a new list, and autoLoadCount -1, which
	 * loads every page.
	 */
	public void queryPage(JSONObject bodyBase, String api, QueryPageListener listener) {
		queryPage(bodyBase, api, 0, 20, null, listener, -1);
	}
	
	public void queryPage(final JSONObject bodyBase, final String api,final int pageIndex, final int pageCount,final List<JSONObject> data, final QueryPageListener listener, final int autoLoadCount) {
		
		JSONObject bodyJSON = new JSONObject();
		try {
			// The bodyBase copy is made through a toString round trip, so the paging fields never
			// touch the caller's object. If the copy fails, the method returns without calling the
			// listener.
			bodyJSON = new JSONObject(bodyBase.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		try {
			// pageIndex is 0-based while the server's page field is 1-based.
			bodyJSON.put(LABEL_STARTPAGE,pageIndex+1);
			bodyJSON.put(LABEL_QUERYNUM,pageCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendRequestForSuccess(bodyJSON, api, new JSonResponseSuccessListener() {
			
			@Override
			public void onJSonResponseSuccess(String errorString, JSONObject bodyJSON) {
				
				// The same list is passed down every recursive call, so pages accumulate in order.
				final List<JSONObject> mDatas = data==null?new ArrayList<JSONObject>():data;
				if(errorString!=null){
					ULog.debug("error "+errorString);
					listener.onError(errorString, pageIndex,mDatas);
				}else if (bodyJSON == null) {
						listener.onError(ZH_ERR_EMPTY_PACKET, pageIndex,mDatas);
				}else{
					try {
						JSONArray array = bodyJSON.getJSONArray(LABEL_DATALIST);
						int totlePage = 0;
						// An absent pageNum leaves totlePage at 0, which stops after this page.
						if(bodyJSON.has(LABEL_PAGENUM)){
							String totleNum = bodyJSON.getString(LABEL_PAGENUM);
							totlePage = Integer.parseInt(totleNum);
						}
						for(int i=0;i<array.length();i++){
							JSONObject obj = array.getJSONObject(i);
							mDatas.add(obj);
						}
						listener.onPageQueried(pageIndex,mDatas);

						// With pageNum "3" and autoLoadCount -1, pages 0, 1 and 2 load, then
						// onSuccess(3, size). With autoLoadCount 1, pages 0 and 1 load, then
						// onSuccess(2, size). The second argument is the item count.
						if(totlePage-1>pageIndex && (-1==autoLoadCount || autoLoadCount>0) ){
							queryPage(bodyBase, api, pageIndex+1, pageCount, mDatas, listener,(autoLoadCount<0)?autoLoadCount:autoLoadCount-1);
						}else{
							listener.onSuccess(pageIndex+1, mDatas.size(),mDatas);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
						listener.onError("内部错误：total num",pageIndex,mDatas );
					} catch (JSONException e) {
						e.printStackTrace();
						listener.onError("内部错误：json", pageIndex,mDatas);
					}
				}
			}
		});
	}

	/**
	 * Does nothing when the listener is null.
	 */
	private void listenerReturn(JSonResponseListener listener, String appError, JSONObject retJSON,	String retMess, String retCode) {
		if (listener != null)
			listener.onJSonResponse(appError, retJSON, retMess, retCode);
	}
	
	/**
	 * loginRandom holds the server's reply to requestRandom, and loginRandomRequesting stays true
	 * while that request is in flight.
	 */
	String loginRandom = "";
	String requestRandom = "";
	boolean loginRandomRequesting = false;
	
	/**
	 * Sends a new 25-character requestRandom to the bare base URL and stores the returned
	 * loginRandom. The callback runs on the main looper. If no loginRandom arrives, requestRandom
	 * is cleared, so the two stay paired. The flag is cleared on every reply, but not when
	 * sendRequest never starts.
	 */
	public void initLoginRandom() {
		loginRandomRequesting = true;
		loginRandom = "";
		try {
			JSONObject body= new JSONObject();
			requestRandom = Utils.randomString(25);
			body.put("requestRandom", requestRandom);
			
			sendRequestForSuccess(body, "", new JSonResponseSuccessListener() {
				
				@Override
				public void onJSonResponseSuccess(String errorString, JSONObject bodyJSON) {
					if(errorString == null && bodyJSON!=null && bodyJSON.has("loginRandom")){
						try {
							loginRandom = bodyJSON.getString("loginRandom");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if(TextUtils.isEmpty(loginRandom))
						requestRandom = "";
					loginRandomRequesting = false;
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs r on the main thread from any caller.
	 */
	public void postRun(Runnable r) {
		new Handler(getMainLooper()).post(r);
	}
}
