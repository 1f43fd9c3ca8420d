/*
 * Stand-in for the MoreFun mPOS SDK's InputPinResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.POSKEYTYPE;

public class InputPinResult {
	public COMMRET commResult;
	public POSKEYTYPE keyType;
	public int pwdLen;
	public byte[] pinBlock;
}
