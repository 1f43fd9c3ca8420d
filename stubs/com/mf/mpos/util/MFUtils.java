/*
 * Stand-in for the MoreFun mPOS SDK's MFUtils: hex dump of a byte buffer.
 */
package com.mf.mpos.util;

public class MFUtils {

	/**
	 * The first len bytes of b as upper-case hex, two characters a byte.
	 */
	public static String printHex(byte[] b, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(String.format("%02X", b[i]));
		}
		return sb.toString();
	}
}
