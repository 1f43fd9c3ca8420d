/*
 * Stand-in for the MoreFun mPOS SDK's CalPinResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class CalPinResult {
	public COMMRET commResult;
	public byte[] pinBlock;
}
