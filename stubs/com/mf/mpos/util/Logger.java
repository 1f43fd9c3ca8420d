/*
 * Stand-in for the MoreFun mPOS SDK's Logger: hands on to android.util.Log.
 */
package com.mf.mpos.util;

import android.util.Log;

public class Logger {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
