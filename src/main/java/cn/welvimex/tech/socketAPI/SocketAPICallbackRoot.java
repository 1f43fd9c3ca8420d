/*
 * Defines the calls SocketTask makes on the UI thread: onstart before the send, then one of
 * onSucess or onFailure, each given the task's progress dialog.
 */
package cn.welvimex.tech.socketAPI;

import android.app.ProgressDialog;

public abstract class SocketAPICallbackRoot {

	public abstract void onSucess(String response, ProgressDialog mProgressDialog);

	public abstract void onFailure(String errmes, ProgressDialog mProgressDialog);

	public abstract void onstart(ProgressDialog mProgressDialog);

}
