/*
 * Holds app-wide static state for the retailer app: the logged-in user, the current member, the
 * scan mode, cached activity lists and the banner. Network methods fetch data, store it in these
 * static fields and then call back the caller. Views registered through the setters are filled on
 * their main looper by whichever arrives last, the view or the data, so the two may come in any
 * order. Member lookup first checks a phone with checkVip once, caching it in validMembers, then
 * fetches points into member and memberPhone, which paramsWithUserMember() then sends.
 */
package com.zh.bhmm.retailer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.so.network.JSonResponse;
import com.so.network.JSonUtils;
import com.so.network.SOHttp;
import com.so.utils.Utils;
import com.zh.bh.data.BankAccount;
import com.zh.bh.data.EmployeeData;
import com.zh.bh.data.MemberInfo;
import com.zh.bh.data.NewsInfo;
import com.zh.bh.data.UserInfo;
import com.zh.product.BHNetworkOld;
import com.zh.product.ZHNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Current {
	
	static boolean reallyExit=false;
	private static String bannerImageUrl="";
	private static String bannerClickUrl="";
	/**
	 * Delay in seconds before a failed activity or advert request is sent again; at zero or below
	 * a failure is not retried and runWhenDone runs at once.
	 */
	public static int retryLength=10; 
	
	public static String userPhone="";
	public static UserInfo user=null;
	public static List<BankAccount>bankList=new ArrayList<BankAccount>();
	
	/**
	 * 0 means points scanning and any other value means exchange; change it only through
	 * setScanType so scanTypeStr stays in step.
	 */
	private static int scanType=0;
	public static String scanTypeStr="积分";
	public static String memberPhone="";
	
	static TextView broadcastTextView=null;
	private static ImageView bannerImage=null;
	public static List<NewsInfo>activities;
	public static List<NewsInfo>actHistory;
	public static EmployeeData employeeEditing;
	public static boolean isSelf;
	/**
	 * The listener gets version and url only when packet.returnCode is "1" and data.version is
	 * non-empty, with url "" if absent; on any other reply it gets two empty strings and a toast
	 * is shown, and on a network error only the toast is shown.
	 */
	public static void requestUpdate(Context context,UpdateListener listener) {
		// The host comes from a system property and falls back to the built-in default when the
		// property is unset.
		String url = System.getProperty("bhmm.update.host", "http://203.0.113.10:8080") + "/mpmp/api/JsonCtrl?json={\"packet\":{\"operation\":\"getVersion\",\"data\":{\"mobile\":\"Android\"}}}";
		SOHttp.sendJSON(context, url, "", new JSonResponse(){
			@Override
			public void response(String error, String responseJSon) {
				if (error != null) {
					Utils.toastShort(context, error);
				} else {
					try {
						JSONObject json;
						json = new JSONObject(responseJSon);
						if(json.has("packet")){
							json = json.getJSONObject("packet");
							if(json.has("data") && json.has("returnCode") && json.has("returnMessage")){
								if("1".equals(json.getString("returnCode"))){
									json = json.getJSONObject("data");
									if(json.has("version")){
										String version=json.getString("version");
										if(!TextUtils.isEmpty(version)){
											String url="";
											try{
												if(json.has("url")){
													url=json.getString("url");
												}
											}catch(Exception e){
												e.printStackTrace();
											}
											// Returning here skips the fallback below, which
											// reports "" versions.
											listener.onVersionNew(version,url);
											return;
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Reached on a missing key, a returnCode other than "1", an empty version or
					// unparsable JSON.
					listener.onVersionNew("","");
					Utils.toastShort(context, "服务器出错，请稍后重试。");
				}
			}});
	}
	public static void setBannerImageUrl(String imageUrl, String clickUrl) {
		bannerImageUrl = imageUrl;
		bannerClickUrl = clickUrl;
		loadBannerImage();
	}
	public static void setBroadcastTextView(TextView broadcastTextView) {
		Current.broadcastTextView = broadcastTextView;
		loadBroadcastTextView();
	}
	/**
	 * Nothing is shown while both lists are null or empty, or while the owning Activity is
	 * finishing. The update is posted to the view's main looper because this is also called from
	 * network callbacks.
	 */
	public static void loadBroadcastTextView() {
		if((activities == null || activities.size()==0) && (actHistory == null || actHistory.size()==0)){
			return;
		}
		if(broadcastTextView != null && (!(broadcastTextView.getContext() instanceof Activity) || !((Activity)broadcastTextView.getContext()).isFinishing())){
			Handler h=new Handler(broadcastTextView.getContext().getMainLooper());
			h.post(new Runnable(){
				@Override
				public void run() {
					String broadcast="";
					if(activities != null && activities.size()>0){
						// Six ideographic spaces separate the two titles, so titles "A" and "B"
						// give "A" followed by the six spaces and then "B".
						broadcast+=activities.get(0).title+"\u3000\u3000\u3000\u3000\u3000\u3000";
					}
					if(actHistory != null && actHistory.size()>0){
						broadcast+=actHistory.get(0).title;
					}
					broadcastTextView.setText(broadcast);
					broadcastTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.getContext().startActivity(new Intent(v.getContext(),ZHStoreInfoActivity.class));
						}
					});
				}});
		}
	}
	public static void setBannerImage(ImageView bannerImage) {
		Current.bannerImage = bannerImage;
		loadBannerImage();
	}
	/**
	 * Both a non-empty URL and a view are needed; both setters call this, so the image loads on
	 * whichever call completes the pair.
	 */
	public static void loadBannerImage() {
		if(!TextUtils.isEmpty(bannerImageUrl) && bannerImage != null){
			if(! (bannerImage.getContext() instanceof Activity) || !((Activity)bannerImage.getContext()).isFinishing()){
				Handler h=new Handler(bannerImage.getContext().getMainLooper());
				h.post(new Runnable(){
					@Override
					public void run() {
						Glide.with(bannerImage.getContext()).load(bannerImageUrl).crossFade().into(bannerImage);
						bannerImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// An empty click URL leaves the banner unclickable instead of
								// starting a view intent with an empty URI.
								if(!TextUtils.isEmpty(bannerClickUrl))
									v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bannerClickUrl)));
							}
						});
					}});
			}
		}
	}
	/**
	 * Type 0 uses activities and any other type uses actHistory. A non-null cached list, even an
	 * empty one, skips the request. On error with retryLength 10 the call repeats itself after
	 * 10*1000 = 10000 ms, and runWhenDone waits for a later attempt. A reply without "Activity"
	 * leaves the list null, so the next call fetches again.
	 */
	public static void requestActivities(Context context, int type, Runnable runWhenDone) {
		List<NewsInfo> act=type==0?activities:actHistory;
		if(act != null){
			runWhenDone.run();
		}else{
			HashMap<String, String>params=BHNetworkOld.basicParamsWithPhone(userPhone);
			ZHNetwork.sendRequestWithParams(context, params, type==0?"getActivity":"getActHistory", new JSonResponse(){
				@Override
				public void response(String error, String responseJSon) {
					if(error != null){
						if(retryLength>0){
							Handler h=new Handler(context.getMainLooper());
							h.postDelayed(new Runnable(){
								@Override
								public void run() {
									requestActivities(context, type, runWhenDone);
								}}, retryLength*1000);
							return;
						}
					}else{
						try {
							JSONObject json=new JSONObject(responseJSon);
							if(json.has("Activity")){
								if(type==0){
									// The list is replaced before parsing, so an exception partway
									// through keeps the items parsed so far.
									activities=new ArrayList<NewsInfo>();
								}else{
									actHistory=new ArrayList<NewsInfo>();
								}
								try {
									JSONArray activityList = json.getJSONArray("Activity");
									for(int j = 0; j < activityList.length(); j++){
										JSONObject item = activityList.getJSONObject(j);
										NewsInfo news=new NewsInfo();
										news.id=JSonUtils.stringFromJSon(item, "ID");
										news.title=JSonUtils.stringFromJSon(item, "Title");
										news.content=Html.fromHtml(JSonUtils.stringFromJSon(item, "Contents")).toString();
										news.urlIcon=JSonUtils.stringFromJSon(item, "Picture");
										news.urlImage=JSonUtils.stringFromJSon(item, "Image");
										if(type==0){
											activities.add(news);
										}else{
											actHistory.add(news);
										}
									}
									// Refreshes the broadcast text with the new titles if a view
									// is registered.
									Current.loadBroadcastTextView();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Runs after success, after a parse failure, or after an error when no retry
					// is scheduled.
					runWhenDone.run();
				}});
		}
	}
	public static void requestAdvert(Context context, Runnable runWhenDone) {
		// An http banner URL already set, for example from earlier saved preferences, counts as
		// cached and skips the request.
		if(!TextUtils.isEmpty(bannerImageUrl) && bannerImageUrl.startsWith("http")){
			runWhenDone.run();
		}else{
			HashMap<String, String>params=BHNetworkOld.basicParamsWithPhone(userPhone);
			ZHNetwork.sendRequestWithParams(context, params, "getAdvert", new JSonResponse(){
				@Override
				public void response(String error, String responseJSon) {
					if(error != null){
						if(retryLength>0){
							Handler h=new Handler(context.getMainLooper());
							h.postDelayed(new Runnable(){
								@Override
								public void run() {
									requestAdvert(context, runWhenDone);
								}}, retryLength*1000);
							return;
						}
					}else{
						try {
							JSONObject json=new JSONObject(responseJSon);
							if(json.has("Picture")){
								String picture=json.getString("Picture");
								if(!TextUtils.isEmpty(picture) && picture.startsWith("http")){
									// A missing "Url" throws JSONException, which is caught, so
									// runWhenDone still runs but no banner is set.
									String url=json.getString("Url");
									SharedPreferences sp=context.getSharedPreferences("bhmm", Context.MODE_PRIVATE);
									// Saves the banner under the "bhmm" preferences keys bannerUrl
									// and clickUrl before showing it.
									sp.edit().putString("bannerUrl", picture).putString("clickUrl", url).commit();
									Current.setBannerImageUrl(picture, url);
									runWhenDone.run();
									return;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					runWhenDone.run();
				}});
		}
	}
	public static int getScanType() {
		return scanType;
	}
	public static void setScanType(int scanType) {
		Current.scanType = scanType;
		scanTypeStr=scanType==0?"积分":"兑换";
	}
	/**
	 * Builds the user parameters and adds the given member phone as "phone".
	 */
	public static HashMap<String, String> paramsWithUserMember(String userPhone, String phone) {
		HashMap<String, String>result=BHNetworkOld.basicParamsWithUser(userPhone);
		result.put("phone", phone);
		return result;
	}
	/**
	 * Uses the current memberPhone, which is "" after clearCurrentMember.
	 */
	public static HashMap<String, String> paramsWithUserMember() {
		HashMap<String, String>result=BHNetworkOld.basicParamsWithUser(userPhone);
		result.put("phone", memberPhone);
		return result;
	}
	public static void clearCurrentMember() {
		memberPhone="";
		member=null;
	}
	/**
	 * Phones that checkVip confirmed; add is unconditional, so a phone may appear more than once.
	 */
	public static ArrayList<String>validMembers=new ArrayList<String>();
	public static MemberInfo member=null;
	public static interface MemberValidResult{
		void memberValid(String error, MemberInfo member);
	}
	/**
	 * Msg "1" caches the phone and reports (null, null); Msg "0" reports the not-registered
	 * message with an empty MemberInfo; any other reply or parse error reports "未知错误" with null.
	 */
	public static void validateMember(final Context context, final String phone, final MemberValidResult result) {
		HashMap<String, String>params=paramsWithUserMember(userPhone, phone);
		ZHNetwork.sendRequestWithParams(context, params, "checkVip", new JSonResponse(){
			@Override
			public void response(String error, String responseJSon) {
				if(error!=null){
					result.memberValid(error, null);
				}else{
					try {
						JSONObject json=new JSONObject(responseJSon);
						if(json.has("Msg")){
							String msg=json.getString("Msg");
							if("1".equalsIgnoreCase(msg)){
								validMembers.add(phone);
								result.memberValid(null, null);
								return;
							}else if("0".equalsIgnoreCase(msg)){
								result.memberValid("该会员尚未注册", new MemberInfo());
								return;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					result.memberValid("未知错误", null);
				}
			}});
	}
	/**
	 * Cached phones go straight to the points request; otherwise validation runs first and its
	 * error and member are passed on unchanged.
	 */
	public static void initMember(final Context context, final String phone, final MemberValidResult result){
		if(validMembers.contains(phone)){
			initMemberDirect(context, phone, result);
		}else{
			validateMember(context, phone, new MemberValidResult(){

				@Override
				public void memberValid(String error, MemberInfo member) {
					if(error == null){
						initMemberDirect(context, phone, result);
					}else{
						result.memberValid(error,member);
					}
				}});
		}
	}
	/**
	 * On Msg "1" the counts come from IdotCount, IdotExchange and IdotSure, and the static member
	 * and memberPhone are set before the callback so it can read them; otherwise "未知错误" is
	 * reported.
	 */
	private static void initMemberDirect(final Context context, final String phone, final MemberValidResult result) {
		HashMap<String, String>params=paramsWithUserMember(userPhone, phone);
		ZHNetwork.sendRequestWithParams(context, params, "getVipIntegral", new JSonResponse(){
			@Override
			public void response(String error, String responseJSon) {
				if(error!=null){
					result.memberValid(error, null);
				}else{
					try {
						JSONObject json=new JSONObject(responseJSon);
						if(json.has("Msg")){
							String msg=json.getString("Msg");
							if("1".equalsIgnoreCase(msg)){
								member=new MemberInfo();
								member.idotTotal = JSonUtils.intFromJSon(json, "IdotCount");
								member.idotUsed = JSonUtils.intFromJSon(json, "IdotExchange");
								member.idot = JSonUtils.intFromJSon(json, "IdotSure");
								member.phone = phone;
								memberPhone = phone;
								result.memberValid(null, member);
								return;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					result.memberValid("未知错误", null);
				}
			}});
		
	}
	/**
	 * Receives the version check result; both strings are "" when no usable version came back.
	 */
	public interface UpdateListener{
		void onVersionNew(String version, String updateUrl);
	}
}
