/*
 * Gives i, d, e and v log methods, each with and without a tag. Every method body is empty, so any
 * call does nothing whatever the constants below hold.
 */
package com.torrivio.screenshot.utils;

/**
 * 调试日志类（输出已关闭）
 * 
 */

public class _MyLog {

	private static final String TAG = "Screenshot";
	private static final boolean DEBUG = false;
	private static final boolean WRITE_FILE = false;

	private static final String LOG_FILE_NAME = "screenshot.txt";
	
	public static void i(String content) {
	}

	public static void d(String content) {
	}

	public static void e(String content) {
	}
	
	public static void v(String content) {
	}

	public static void i(String tag, String content) {
	}

	public static void d(String tag, String content) {
	}

	public static void e(String tag, String content) {
	}
	
	public static void v(String tag, String content) {
	}

}
