package cn.welvimex.tech.activity.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class Tools {
	/**
	 * A cancelable spinner progress dialog with the message, as the screens' own getMyDialog
	 * builds it.
	 */
	public static Dialog getMyDialog(String msg, Context context) {
		ProgressDialog myDialog = new ProgressDialog(context);
		myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		myDialog.setMessage(msg);
		myDialog.setIndeterminate(false);
		myDialog.setCancelable(true);
		return myDialog;
	}
}
