package cn.welvimex.tech.api.constant;

import cn.welvimex.tech.activity.util.CryptoUtil;

public class Utils {
	/** Hex string to bytes, two characters a byte. */
	public static byte[] convertASCIIByte(String s) {
		return CryptoUtil.hexString2ByteArray(s);
	}

	/** Hex string to the byte values 0..255, two characters a value. */
	public static short[] convertASCII(String s) {
		byte[] bytes = CryptoUtil.hexString2ByteArray(s);
		short[] values = new short[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			values[i] = (short) (bytes[i] & 0xFF);
		}
		return values;
	}
}
