/*
 * Gives an empty body for each of the three callbacks, so a subclass overrides only the ones it
 * needs.
 */
package cn.welvimex.tech.socketAPI;

import android.app.ProgressDialog;

public class SocketAPICallback extends SocketAPICallbackRoot {
	public SocketAPICallback() {
	}

	public void onSucess(String response, ProgressDialog mProgressDialog) {
	}

	public void onFailure(String errmes, ProgressDialog mProgressDialog) {
		// 网络请求失败时该方法会被回调
	}

	public void onstart(ProgressDialog mProgressDialog) {
	}
}
