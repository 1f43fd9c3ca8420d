/*
 * Stand-in for the MoreFun mPOS SDK's UpdatePosResult: the fields that Controler.UpdatePos fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.UPDATERESCODE;
import com.mf.mpos.pub.CommEnum.UPDATESTATUS;

public class UpdatePosResult {
	public COMMRET commResult;
	public UPDATESTATUS resstatus;
	public UPDATERESCODE rescode;
	public byte[] info;
	public boolean bUpdateSucc;

	/**
	 * The link error if the exchange failed, else the terminal's result code.
	 */
	public String getErrorMsg() {
		if (commResult != COMMRET.NOERROR) {
			return commResult == null ? "" : commResult.toDisplayName();
		}
		return rescode == null ? "" : rescode.toDisplayName();
	}
}
