/*
 * Stand-in for the MoreFun mPOS SDK's byte and string helpers (com.mf.mpos.util.Misc), with the
 * members that Controler and the message stand-ins use.
 */
package com.mf.mpos.util;

public class Misc {

	public static void memcpy(byte[] dst, int dstOff, byte[] src, int srcOff, int len) {
		System.arraycopy(src, srcOff, dst, dstOff, len);
	}

	public static void memset(byte[] dst, int value, int off, int len) {
		for (int i = off; i < off + len; i++) {
			dst[i] = (byte) value;
		}
	}

	public static int memcmp(byte[] a, byte[] b, int len) {
		for (int i = 0; i < len; i++) {
			if (a[i] != b[i]) {
				return (a[i] & 0xFF) - (b[i] & 0xFF);
			}
		}
		return 0;
	}

	public static byte[] getByteArray(byte[] src, int off, int len) {
		byte[] b = new byte[len];
		System.arraycopy(src, off, b, 0, len);
		return b;
	}

	/**
	 * Pads s with fill to len characters: on the left when mode is 0, else on the right.
	 */
	public static String fillstr(String s, String fill, int len, int mode) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len) {
			if (mode == 0) {
				sb.insert(0, fill);
			} else {
				sb.append(fill);
			}
		}
		return sb.toString();
	}

	/**
	 * Packs len hex characters of s from off into bytes; an odd count is padded with 0 on the
	 * right when mode is 0, else on the left.
	 */
	public static byte[] asc2hex(String s, int off, int len, int mode) {
		String h = s.substring(off, off + len);
		if (len % 2 == 1) {
			h = mode == 0 ? h + "0" : "0" + h;
		}
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (Character.digit(h.charAt(2 * i), 16) << 4 | Character.digit(h.charAt(2 * i + 1), 16));
		}
		return b;
	}

	/**
	 * Writes tag, BER length and value at out[off]; returns the number of bytes written.
	 */
	public static int packTlv(byte[] out, int off, byte[] tag, int tagLen, byte[] value, int valueLen) {
		int i = off;
		System.arraycopy(tag, 0, out, i, tagLen);
		i += tagLen;
		if (valueLen > 0xFF) {
			out[i++] = (byte) 0x82;
			out[i++] = (byte) (valueLen >> 8);
		} else if (valueLen > 0x7F) {
			out[i++] = (byte) 0x81;
		}
		out[i++] = (byte) valueLen;
		System.arraycopy(value, 0, out, i, valueLen);
		return i + valueLen - off;
	}
}
