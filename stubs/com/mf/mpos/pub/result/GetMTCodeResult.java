/*
 * Stand-in for the MoreFun mPOS SDK's GetMTCodeResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class GetMTCodeResult {
	public COMMRET commResult;
	public String mcode;
	public String tcode;
}
