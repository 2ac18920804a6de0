/*
 * Member points counters; idot starts at -1, and idotAvai clamps negatives to 0.
 */
package com.zh.bh.data;

public class MemberInfo {
	public int idot=-1;
	public int idotUsed = 0;
	public int idotTotal = 0;
	public String phone;
	
	public int idotAvai(){
		return idot<0?0:idot;
	}
}
