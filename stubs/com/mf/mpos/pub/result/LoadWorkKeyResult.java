/*
 * Stand-in for the MoreFun mPOS SDK's LoadWorkKeyResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class LoadWorkKeyResult {
	public COMMRET commResult;
	public boolean loadResult;
}
