/*
 * Forwards messages to android.util.Log at verbose, error or info level, but only while IS_DEBUG
 * is true; with it false every call does nothing.
 */
package cn.welvimex.tech.activity.util;

import android.util.Log;

public class Logs {
	public static final boolean IS_DEBUG = false;
	public static final String LOGTAG="chenhao";

	public static void v(String msg){
		if(IS_DEBUG)
			 Log.v(LOGTAG,msg);
	}

	public static void e(String msg){
		if(IS_DEBUG)
			Log.e(LOGTAG, msg);
	}

	/**
	 * Appends flag to LOGTAG to form the tag, so each flag gets its own filterable tag.
	 */
	public static void v(String flag, String msg){
		if(IS_DEBUG)
			Log.v(LOGTAG + flag, msg);
	}

	public static void e(String flag, String msg){
		if(IS_DEBUG)
			Log.e(LOGTAG + flag, msg);
	}

    public static void i(String msg){
        if(IS_DEBUG)
            Log.i(LOGTAG,msg);
    }

    public static void i(String flag, String msg){
        if(IS_DEBUG)
            Log.i(LOGTAG + flag, msg);
    }


}
