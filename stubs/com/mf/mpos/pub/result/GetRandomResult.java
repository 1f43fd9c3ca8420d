/*
 * Stand-in for the MoreFun mPOS SDK's GetRandomResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class GetRandomResult {
	public COMMRET commResult;
	public byte[] randomNum;
}
