/*
 * Stand-in for the MoreFun mPOS SDK's LoadMainKeyResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class LoadMainKeyResult {
	public COMMRET commResult;
	public boolean loadResult;
}
