/*
 * Describes a product that carries separate code and value pairs for points scanning (scantype 0)
 * and for exchange scanning (any other scantype). Each factory fills only one pair, and getPCode,
 * getPValue and setPValue choose the pair by scantype, so the unset pair reads as null or 0.
 */
package com.zh.bh.data;

public class Product {
	public String productName;
	public String productUrl;
	public String skuCode;
	public String productCode;
	private String pointCode;
	private String exchangeCode;
	private int pointValue;
	private int exchangeValue;
	
	public Product(String productName) {
		super();
		this.productName = productName;
	}
	
	public static Product newExchangePrd(String name,String exchangeCode,int exchangeValue){
		Product prd=new Product(name);
		prd.exchangeCode=exchangeCode;
		prd.exchangeValue=exchangeValue;
		return prd;
	}
	
	public static Product newPointPrd(String name,String pointCode,int pointValue){
		Product prd=new Product(name);
		prd.pointCode=pointCode;
		prd.pointValue=pointValue;
		return prd;
	}
	
	public String getPCode(int scantype){
		return scantype==0?pointCode:exchangeCode;
	}
	
	public int getPValue(int scantype){
		return scantype==0?pointValue:exchangeValue;
	}
	
	public void setPValue(int scantype,int value){
		if (scantype==0) {
			pointValue=value;
		}else{
			exchangeValue=value;
		}
	}
	
}
