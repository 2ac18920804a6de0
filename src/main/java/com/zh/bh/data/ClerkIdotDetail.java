/*
 * Extends a clerk's points record with a product list whose rows count only while proListExpand is
 * true.
 */
package com.zh.bh.data;

import java.util.List;

public class ClerkIdotDetail extends ClerkNewVips{
	public boolean proListExpand=false;
	public List<ProductIdot> proList;
	
	public ClerkIdotDetail(List<ProductIdot> proList,String userName,String userType,int userRank,int idot) {
		super(userName, userType, userRank, idot);
		this.proList = proList;
	}
	
	/**
	 * One row for the clerk plus one per product when expanded, e.g. three products expanded gives
	 * 4.
	 */
	public int recordCount(){
		return (proListExpand?proList.size():0)+1;
	}
	
}
