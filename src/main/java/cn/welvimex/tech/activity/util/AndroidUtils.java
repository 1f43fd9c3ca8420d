package cn.welvimex.tech.activity.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Key/value storage in the "posShare" preferences (the file PosApplication.mPref opens) and
 * short toasts. Writes use commit(), so a value saved just before System.exit is not lost.
 */
public class AndroidUtils {
	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences("posShare", Context.MODE_PRIVATE);
	}

	/** An unset key gives "" so callers can compare it without a null check. */
	public static String getStringByKey(Context context, String key) {
		return getPref(context).getString(key, "");
	}

	public static void saveStringByKey(Context context, String key, String value) {
		getPref(context).edit().putString(key, value).commit();
	}

	/** An unset key gives 0, which callers read as "not set". */
	public static int getIntByKey(Context context, String key) {
		return getPref(context).getInt(key, 0);
	}

	public static void saveIntByKey(Context context, String key, int value) {
		getPref(context).edit().putInt(key, value).commit();
	}

	public static boolean getBooleanByKey(Context context, String key) {
		return getPref(context).getBoolean(key, false);
	}

	public static void saveBooleanByKey(Context context, String key, boolean value) {
		getPref(context).edit().putBoolean(key, value).commit();
	}

	/** Must be called on the UI thread. */
	public static void Toast(Context context, String msg) {
		android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show();
	}

	public static void ToastMsg(Context context, int resId) {
		android.widget.Toast.makeText(context, resId, android.widget.Toast.LENGTH_SHORT).show();
	}

	/**
	 * Hides the soft keyboard. The context must be an Activity; the focused view's window is used,
	 * or the decor view's when nothing has focus.
	 */
	public static void keyHide(Context context) {
		Activity activity = (Activity) context;
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
