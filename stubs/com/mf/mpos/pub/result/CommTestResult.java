/*
 * Stand-in for the MoreFun mPOS SDK's CommTestResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class CommTestResult {
	public COMMRET commResult;
	public byte[] testdata;
}
