/*
 * Stand-in for the MoreFun mPOS SDK's SetKeyIndexResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class SetKeyIndexResult {
	public COMMRET commResult;
	public boolean setResult;
}
