/*
 * Stand-in for the MoreFun mPOS SDK's GetEmvDataResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class GetEmvDataResult {
	public COMMRET commResult;
	public byte[] tlvData;
	public int nDatalen;
	public byte[] randomdata;
}
