/*
 * Stores one clerk's name, type, rank and points and builds the display name from them.
 */
package com.zh.bh.data;

public class ClerkNewVips {
	String userName="";
	String userType="";
	int userRank=0;
	int idot=0;
	
	public ClerkNewVips(String userName,String userType,int userRank,int idot){
		this.userName=userName;
		this.userType=userType;
		this.userRank=userRank;
		this.idot=idot;
	}
	
	public String displayName(){
		// The suffix is added only when the type is "1" and the rank is nonzero; the
		// constant-first equals tolerates a null userType.
		if (userRank!=0&&"1".equals(userType)) {
			return userName+"(店长)";
		}else{
			return userName;
		}
	}
}
