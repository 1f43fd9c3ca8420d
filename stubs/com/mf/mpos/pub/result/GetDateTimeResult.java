/*
 * Stand-in for the MoreFun mPOS SDK's GetDateTimeResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class GetDateTimeResult {
	public COMMRET commResult;
	public String datetime;
}
