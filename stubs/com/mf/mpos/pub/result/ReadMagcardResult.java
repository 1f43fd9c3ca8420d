/*
 * Stand-in for the MoreFun mPOS SDK's ReadMagcardResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.PANMASK;

public class ReadMagcardResult {
	public COMMRET commResult;
	public boolean readResult;
	public PANMASK panMask;
	public String sPan;
	public String sExpData;
	public byte[] serviceCode;
	public String sTrack2;
	public String sTrack3;
	public byte[] randomdata;
}
