package cn.welvimex.tech.i8583;

import cn.welvimex.tech.activity.util.CryptoUtil;

public class HexCodec {
	/** len bytes of b from off as lower-case hex characters. */
	public static char[] hexEncode(byte[] b, int off, int len) {
		try {
			return CryptoUtil.byteArr2HexStr(CryptoUtil.subBytes(b, off, len)).toCharArray();
		} catch (Exception e) {
			e.printStackTrace();
			return new char[0];
		}
	}
}
