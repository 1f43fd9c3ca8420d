/*
 * Stand-in for the MoreFun mPOS SDK's ReadPosInfoResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.POSSTATUS;

public class ReadPosInfoResult {
	public COMMRET commResult;
	public String sn;
	public POSSTATUS initStatus;
	public byte btype;
	public String posVer;
	public String dataVer;
	public String customInfo;
}
