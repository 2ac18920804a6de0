/*
 * Checks phone numbers and keeps the member selected by the last successful check in a static
 * field. checkPhoneNumber validates locally with checkPhoneLocal, then builds a Member, stores it
 * in currentMember and reports it to the listener inside a JSON object. Member.toString emits the
 * member as JSON.
 */
package com.zh;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Member {

	public final static int MEMBER_PHONE_STATE_NUMBER_INVALID = 0;
	public final static int MEMBER_PHONE_STATE_NUMBER_UNREGISTER = 1;
	public final static int MEMBER_PHONE_STATE_NUMBER_OTHER = 2;
	/**
	 * OK shares the value 2 with OTHER, so listeners receiving 2 cannot tell the two apart.
	 */
	public final static int MEMBER_PHONE_STATE_NUMBER_OK = MEMBER_PHONE_STATE_NUMBER_OTHER;

	public static Member currentMember;

	public interface MemberPhoneResult {
		void phoneNumberState(int state, JSONObject phoneJSON);
	}

	/**
	 * With a null listener nothing runs, and currentMember is left unchanged.
	 */
	public static void checkPhoneNumber(String phoneNum, MemberPhoneResult listener) {
		if (listener != null) {
			if (!checkPhoneLocal(phoneNum)) {
				listener.phoneNumberState(MEMBER_PHONE_STATE_NUMBER_INVALID, null);

			} else {
				JSONObject obj = new JSONObject();
				try {
					// The member is created from fixed name and point values plus the given
					// number. JSONObject.toString later serialises it through Member.toString.
					currentMember  = new Member("王先生", phoneNum, 10000);	
					obj.put("memberObj", currentMember);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				listener.phoneNumberState(MEMBER_PHONE_STATE_NUMBER_OK, obj);
			}
		}
	}

	public static Member currentMember() {
		return currentMember;
	}

	/**
	 * Accepts exactly 11 ASCII digits, for example "13800000000"; a "+" or a space fails.
	 */
	public static boolean checkPhoneLocal(String phoneNum) {
		return !TextUtils.isEmpty(phoneNum) && TextUtils.isDigitsOnly(phoneNum) && phoneNum.length() == 11;
	}

	public String name;
	public String phoneNumber;
	public int pointOri;

	public Member(String name, String phoneNum, int pointOri) {
		this.name = name;
		this.phoneNumber = phoneNum;
		this.pointOri = pointOri;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("memberName", name);
			json.put("memberPhone", phoneNumber);
			json.put("memberPoint", pointOri);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

}
