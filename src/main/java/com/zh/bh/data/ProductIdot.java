/*
 * Pairs a product with an amount and points; the two-argument constructor leaves point at the int
 * default of 0.
 */
package com.zh.bh.data;

/**
 * 产品积分
 */
public class ProductIdot {
	public Product product;
	public int amount;
	public int point;
	
	public ProductIdot(Product product,int amount,int point){
		this.product=product;
		this.amount=amount;
		this.point=point;
	}
	
	/**
	 * 当使用这个构造方法时，则没有积分
	 */
	public ProductIdot(Product product,int amount){
		this.product=product;
		this.amount=amount;
	}
}
