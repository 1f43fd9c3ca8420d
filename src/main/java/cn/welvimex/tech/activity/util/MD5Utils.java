package cn.welvimex.tech.activity.util;

import java.security.MessageDigest;

public class MD5Utils {
	/**
	 * MD5 of the UTF-8 bytes of s as 32 lower-case hex characters (the sign of the HTTP API).
	 */
	public static String GetMD5Code(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return CryptoUtil.byteArr2HexStr(md.digest(s.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
