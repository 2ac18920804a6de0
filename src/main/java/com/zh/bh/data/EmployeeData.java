package com.zh.bh.data;

/**
 * 员工数据类
 * userType有0 和 1
 * 0 表示员工
 * 1 表示店长
 */
public class EmployeeData {
	public String name = "";
	public String phone = "";
	public boolean isUse = false;
	public String userType = "0";
	
	/**
	 * 获取到显示的员工姓名
	 * 如果是员工就不做改变
	 * 如果是店长就做改变
	 */
	public String displayName(){
		// Unlike ClerkNewVips, type "1" alone adds the suffix, with no rank check.
		if ("1".equals(userType)) {
			return name+"(店长)";
		} else
			return name;
	}
}
