/*
 * Holds the server base URL, overridable by the bhmm.applet system property, and API page names.
 */
package com.zh;

public class Const {

	public static final String SOServerApplet = System.getProperty("bhmm.applet", "http://192.168.1.1/");
	
	public static final String API_START_PAGE = "startPage.jsp";
	public static final String API_LOGIN = "login.jsp";

}
