/*
 * Stand-in for the MoreFun mPOS SDK's OpenCardReaderResult: the fields that Controler fills.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.SWIPECARDTYPE;

public class OpenCardReaderResult {
	public COMMRET commResult;
	public SWIPECARDTYPE cardType;
}
