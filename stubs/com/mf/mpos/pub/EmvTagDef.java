/*
 * Stand-in for the MoreFun mPOS SDK's EmvTagDef: the EMV tags (standard tag bytes) that
 * Controler and RequestCardActivity ask for.
 */
package com.mf.mpos.pub;

public class EmvTagDef {
	public static final byte[] EMV_TAG_4F_IC_AID = {0x4F};
	public static final byte[] EMV_TAG_57_IC_TRACK2EQUDATA = {0x57};
	public static final byte[] EMV_TAG_5A_IC_PAN = {0x5A};
	public static final byte[] EMV_TAG_5F20_IC_HOLDERNAME = {0x5F, 0x20};
	public static final byte[] EMV_TAG_5F24_IC_APPEXPIREDATE = {0x5F, 0x24};
	public static final byte[] EMV_TAG_5F30_IC_SERVICECODE = {0x5F, 0x30};
	public static final byte[] EMV_TAG_5F34_IC_PANSN = {0x5F, 0x34};
	public static final byte[] EMV_TAG_95_TM_TVR = {(byte) 0x95};
	public static final byte[] EMV_TAG_9A_TM_TRANSDATE = {(byte) 0x9A};
	public static final byte[] EMV_TAG_9B_TM_TSI = {(byte) 0x9B};
	public static final byte[] EMV_TAG_9C_TM_TRANSTYPE = {(byte) 0x9C};
	public static final byte[] EMV_TAG_9F02_TM_AUTHAMNTN = {(byte) 0x9F, 0x02};
	public static final byte[] EMV_TAG_9F03_TM_OTHERAMNTN = {(byte) 0x9F, 0x03};
	public static final byte[] EMV_TAG_9F10_IC_ISSAPPDATA = {(byte) 0x9F, 0x10};
	public static final byte[] EMV_TAG_9F1A_TM_CNTRYCODE = {(byte) 0x9F, 0x1A};
	public static final byte[] EMV_TAG_9F1C_TM_TERMID = {(byte) 0x9F, 0x1C};
	public static final byte[] EMV_TAG_9F26_IC_AC = {(byte) 0x9F, 0x26};
	public static final byte[] EMV_TAG_9F27_IC_CID = {(byte) 0x9F, 0x27};
	public static final byte[] EMV_TAG_9F37_TM_UNPNUM = {(byte) 0x9F, 0x37};
}
