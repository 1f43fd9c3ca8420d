/*
 * Stand-in for the MoreFun mPOS SDK's SetDateTimeResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class SetDateTimeResult {
	public COMMRET commResult;
}
