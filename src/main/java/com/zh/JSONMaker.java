/*
 * Builds the request envelope and the verification strings for server traffic. newPacketJSON wraps
 * a caller's body with a timestamp, a packet id and the app version. verifyJSON and verifyString
 * hash text through Coder.encryptMD5, so the activity can sign outgoing packets and check incoming
 * ones the same way.
 */
package com.zh;

import android.content.Context;
import android.text.TextUtils;

import com.so.network.Coder;
import com.so.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONMaker {

	/**
	 * Returns "" when json is null or hashing throws, so callers always get a non-null string.
	 */
	public static String verifyJSON(JSONObject json) {
		if(json!=null && !TextUtils.isEmpty(json.toString())){
			try {
				return new String(Coder.encryptMD5(json.toString().getBytes()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Same as verifyJSON but hashes the raw text as given. Incoming packets are checked on their
	 * exact received substring.
	 */
	public static String verifyString(String str) {
		if(str!=null && !TextUtils.isEmpty(str)){
			try {
				return new String(Coder.encryptMD5(str.getBytes()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * The header and the body are put in separate try blocks, so a failure while filling the
	 * header still leaves the body attached; orionNo is always sent empty.
	 */
	public static JSONObject newPacketJSON(Context context, JSONObject bodyJSON) {
		JSONObject packet = new JSONObject();
		try {
			packet.put("createdDate", createdDate());
			packet.put("packetId", packetNo());
			packet.put("orionNo", "");
			packet.put("verNo", Utils.getVersionName(context));
		}catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			packet.put("body", bodyJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return packet;
	}

	public static String createdDate() {
		SimpleDateFormat dtFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		return dtFormatter.format(Calendar.getInstance().getTime());
	}

	/**
	 * SSSS zero-pads milliseconds to four digits (123 ms becomes 0123), giving an 18-digit id; two
	 * calls in the same millisecond produce the same id.
	 */
	public static String packetNo() {
		SimpleDateFormat dtFormatter = new SimpleDateFormat("yyyyMMddHHmmssSSSS", Locale.CHINA);
		return dtFormatter.format(Calendar.getInstance().getTime());
	}

}
