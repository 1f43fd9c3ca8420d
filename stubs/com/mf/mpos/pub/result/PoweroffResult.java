/*
 * Stand-in for the MoreFun mPOS SDK's PoweroffResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class PoweroffResult {
	public COMMRET commResult;
}
