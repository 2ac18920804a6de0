/*
 * Holds one bank account entry with empty defaults and returns the card number passed through
 * Utils.hideStringParts(bankCardNo, 4, 4) for display.
 */
package com.zh.bh.data;

import com.so.utils.Utils;

public class BankAccount {
	public String userName="";
	public String userId="";
	public String bankName="";
	public String bankAdd="";
	public String bankCardNo="";
	public String bankType="1";
	public boolean isChoose=false;
	
	/**
	 * 返回隐藏银行账号
	 */
	public String getSecretBankCode(){
		return Utils.hideStringParts(bankCardNo, 4, 4);
	}
}
