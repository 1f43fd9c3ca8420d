/*
 * Stand-in for the MoreFun mPOS SDK's BeepResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class BeepResult {
	public COMMRET commResult;
}
