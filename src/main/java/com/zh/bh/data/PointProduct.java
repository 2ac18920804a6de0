/*
 * Keeps static, process-wide lists of scanned products for two scan modes: scanType 0 means points
 * and any other value means exchange. Each entry wraps a Product, and productsMap indexes entries
 * by code for both modes at once, so a code already in the map is reused whichever mode adds it.
 * Adds and deletes go through the scanType dispatchers, which keep the map and that mode's list in
 * step. listScanProducts hands out the live list itself.
 */
package com.zh.bh.data;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PointProduct {
	public Product product;
	public String failReason;
	
	/**
	 * Shared by both modes; its keys match case-sensitively.
	 */
	static HashMap<String,PointProduct> productsMap=new HashMap<String, PointProduct>();
	static HashMap<String, Bitmap> productsImgMap=new HashMap<String, Bitmap>();
	
	static List<PointProduct> pointProducts=new ArrayList<PointProduct>();
	static List<PointProduct> exchangeProducts=new ArrayList<PointProduct>();
	
	public PointProduct(Product product) {
		super();
		this.product = product;
	}
	
	public static PointProduct addProduct(int scanType, String pcode, String pname, int value){
		return scanType==0?addPointProduct(pcode, pname, value):addExchangeProduct(pcode, pname, value);
	}
	
	public static void delProduct(int scanType,Product product){
		delProduct(scanType, product.getPCode(scanType));
	}
	
	public static void delProduct(int scanType, String sacnpro_code) {
		if (scanType==0) {
			delPointProduct(sacnpro_code);
		}else{
			delExchangeProduct(sacnpro_code);
		}
	}
	
	public static void delProduct(int scanType, int position) {
		if (scanType==0) {
			delPointProduct(position);
		}else{
			delExchangeProduct(position);
		}
	}
	
	public static List<PointProduct> listScanProducts(int scanType){
		return scanType==0?pointProducts:exchangeProducts;
	}
	
	/**
	 * Empties both lists and the map, whatever scanType is.
	 */
	public static void clearScanProducts(int scanType){
		pointProducts.clear();
		exchangeProducts.clear();
		productsMap.clear();
	}

	private static PointProduct addPointProduct(String pcode,String pname,int value){
		if (pcode==null) {
			return null;
		}
		PointProduct pp=productsMap.get(pcode);
		if (pp==null) {
			Product prd=Product.newPointPrd(pname, pcode, value);
			pp=new PointProduct(prd);
			productsMap.put(pcode, pp);
		}
		// Runs only when this entry is not yet listed: an entry with the same productCode,
		// ignoring case, is replaced, and the new entry goes to the end.
		if (pp!=null&&!pointProducts.contains(pp)) {
			for (PointProduct temppp : pointProducts) {
				if (pcode.equalsIgnoreCase(temppp.product.productCode)) {
					// The break right after removal matters, because continuing a for-each over a
					// modified ArrayList throws ConcurrentModificationException.
					pointProducts.remove(temppp);
					break;
				}
			}
			pointProducts.add(pp);
			return pp;
		}
		return pp;
	}
	
	private static PointProduct addExchangeProduct(String pcode,String pname,int value){
		if (pcode==null) {
			return null;
		}
		PointProduct ep=productsMap.get(pcode);
		if (ep==null) {
			Product prd=Product.newExchangePrd(pname, pcode, value);
			ep=new PointProduct(prd);
			productsMap.put(pcode, ep);
		}
		if (ep!=null&&!exchangeProducts.contains(ep)) {
			for (PointProduct temppp : exchangeProducts) {
				if (pcode.equalsIgnoreCase(temppp.product.productCode)) {
					exchangeProducts.remove(temppp);
					break;
				}
			}
			exchangeProducts.add(ep);
			return ep;
		}
		return ep;
	}
	
	private static void delExchangeProduct(String pcode) {
		// Only codes present in the map are removed; the list entry is matched exactly by its
		// exchange code.
		if (pcode!=null&&productsMap.containsKey(pcode)) {
			productsMap.remove(pcode);
			for (PointProduct temppp : exchangeProducts) {
				if (pcode.equals(temppp.product.getPCode(1))) {
					exchangeProducts.remove(temppp);
					break;
				}
			}
		}
	}

	private static void delPointProduct(String pcode) {
		// Mirrors the exchange case, but matches list entries by their point code.
		if (pcode!=null&&productsMap.containsKey(pcode)) {
			productsMap.remove(pcode);
			for (PointProduct temppp : pointProducts) {
				if (pcode.equals(temppp.product.getPCode(0))) {
					pointProducts.remove(temppp);
					break;
				}
			}
		}
	}
	
	/**
	 * Out-of-range indexes are ignored; the map key removed is the entry's point code.
	 */
	private static void delPointProduct(int index) {
		if (index>=0&&index<pointProducts.size()) {
			PointProduct temppp = pointProducts.get(index);
			productsMap.remove(temppp.product.getPCode(0));
			pointProducts.remove(index);
		}
	}

	private static void delExchangeProduct(int index) {
		if (index>=0&&index<exchangeProducts.size()) {
			PointProduct temppp = exchangeProducts.get(index);
			productsMap.remove(temppp.product.getPCode(1));
			exchangeProducts.remove(index);
		}
	}
}
