/*
 * Holds the library's version string as a public constant.
 */
package com.cylalix.suppaymaplelib;

/**
 * 类名称:ToolVersion
 * 类描述:库版本号管理类
 */
public class ToolVersion {
	public static final String TOOL_VERSION = "V1.00.00.R761";// 库版本号
	
	
}
