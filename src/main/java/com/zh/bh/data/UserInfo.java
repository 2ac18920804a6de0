/*
 * Holds a user's shop, bank and counter fields. userType 1 means boss and 0 means employee, and
 * any other value matches neither check; getSecretPayCode passes payCode through
 * Utils.hideStringParts.
 */
package com.zh.bh.data;

import com.so.utils.Utils;

public class UserInfo {
	public int userType = 0;
	public String shopName = "";
	public String userPhone = "";
	public String userName = "";
	public String bankName = "";
	public String bankAdd = "";
	public String payCode = "";
	public String cardNo = "";
	public String shopOwner = "";
	public String shopAdd = "";
	public int customers = 0;
	public int idotCount = 0;
	
	public boolean isBoss(){
		return 1==userType;
	}
	
	public boolean isEmployee(){
		return userType==0;
	}
	
	/**
	 * 返回隐藏银行账号
	 */
	public String getSecretPayCode(){
		return Utils.hideStringParts(payCode, 4, 4);
	}
}
