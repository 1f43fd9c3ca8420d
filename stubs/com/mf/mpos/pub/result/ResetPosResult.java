/*
 * Stand-in for the MoreFun mPOS SDK's ResetPosResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class ResetPosResult {
	public COMMRET commResult;
	public boolean resetStatus;
}
