/*
 * Stand-in for the MoreFun mPOS SDK's CalDataResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class CalDataResult {
	public COMMRET commResult;
	public byte[] dataBlock;
}
