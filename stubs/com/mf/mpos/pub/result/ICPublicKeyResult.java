/*
 * Stand-in for the MoreFun mPOS SDK's ICPublicKeyResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;

public class ICPublicKeyResult {
	public COMMRET commResult;
	public byte[] publicKey;
	public int publicKeyLen;
}
