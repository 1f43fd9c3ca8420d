/*
 * Stand-in for the MoreFun mPOS SDK's EmvDealOnlineRspResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.EMVDEALONLINERSP;

public class EmvDealOnlineRspResult {
	public COMMRET commResult;
	public EMVDEALONLINERSP authResult;
}
