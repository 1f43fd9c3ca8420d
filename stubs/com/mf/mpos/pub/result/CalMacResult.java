/*
 * Stand-in for the MoreFun mPOS SDK's CalMacResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class CalMacResult {
	public COMMRET commResult;
	public byte[] macvalue;
}
