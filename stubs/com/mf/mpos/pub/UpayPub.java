/*
 * Stand-in for the MoreFun mPOS SDK's UpayPub: the code conversions Controler uses, defined the
 * same way as the emulated terminal in com.mf.mpos.message.MessageComm.
 */
package com.mf.mpos.pub;

import com.mf.mpos.pub.CommEnum.POSSTATUS;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;
import com.mf.mpos.pub.CommEnum.TRANSTYPE;

public class UpayPub {

	/**
	 * The EMV transaction type (tag 9C): balance 31, pre-authorisation 03, refund 20, else 00
	 * (goods and services).
	 */
	public static byte get_emv_trans_type(TRANSTYPE type) {
		switch (type) {
		case FUNC_BALANCE:
			return 0x31;
		case FUNC_PREAUTH:
			return 0x03;
		case FUNC_REFUND:
			return 0x20;
		default:
			return 0x00;
		}
	}

	/**
	 * The terminal sends the STARTEMVRESULT ordinal; an unknown code is FAIL.
	 */
	public static STARTEMVRESULT convertStartEmvResult(byte code) {
		STARTEMVRESULT[] all = STARTEMVRESULT.values();
		return code >= 0 && code < all.length ? all[code] : STARTEMVRESULT.FAIL;
	}

	public static POSSTATUS convertPosStatus(byte code) {
		for (POSSTATUS s : POSSTATUS.values()) {
			if (s.toByte() == code) {
				return s;
			}
		}
		return POSSTATUS.DEFAULT;
	}
}
