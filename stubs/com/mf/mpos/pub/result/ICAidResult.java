/*
 * Stand-in for the MoreFun mPOS SDK's ICAidResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class ICAidResult {
	public COMMRET commResult;
	public byte[] aid;
	public int aidLen;
}
