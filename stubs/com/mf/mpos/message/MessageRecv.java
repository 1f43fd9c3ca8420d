/*
 * Stand-in for the MoreFun mPOS SDK's MessageRecv: the link result and the terminal's reply,
 * read item by item in the layout of MessageSend.
 */
package com.mf.mpos.message;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.util.MFUtils;
import com.mf.mpos.util.Misc;

public class MessageRecv {
	private final COMMRET commRet;
	private final byte[] data;
	private int pos;

	MessageRecv(COMMRET commRet, byte[] data) {
		this.commRet = commRet;
		this.data = data;
	}

	public COMMRET getCommRet() {
		return commRet;
	}

	public byte readByte() {
		return data[pos++];
	}

	public byte[] readBytes(int len) {
		byte[] b = Misc.getByteArray(data, pos, len);
		pos += len;
		return b;
	}

	public byte[] readLLByte() {
		return readBytes(readshort() & 0xFFFF);
	}

	/**
	 * An LL item as upper-case hex when hex is true, else as text.
	 */
	public String readLLString(boolean hex) {
		byte[] b = readLLByte();
		return hex ? MFUtils.printHex(b, b.length) : new String(b, MessageSend.CHARSET);
	}

	public String readhex2asc(int len) {
		return MFUtils.printHex(readBytes(len), len);
	}

	public String readString(int len) {
		return new String(readBytes(len), MessageSend.CHARSET);
	}

	public short readshort() {
		return (short) ((readByte() & 0xFF) << 8 | readByte() & 0xFF);
	}
}
