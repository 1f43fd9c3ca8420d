/*
 * Stand-in for the MoreFun mPOS SDK's StartEmvResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;

public class StartEmvResult {
	public COMMRET commResult;
	public STARTEMVRESULT execResult;
	public boolean onlinePinInput;
}
