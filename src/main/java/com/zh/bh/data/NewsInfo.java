/*
 * Plain holder for one news item's id, text and image URLs, with empty-string defaults.
 */
package com.zh.bh.data;

public class NewsInfo {
	public String id="";
	public String title = "";
	public String content = "";
	public String urlIcon = "";
	public String urlImage = "";
	
}
