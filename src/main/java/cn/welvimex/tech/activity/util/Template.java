package cn.welvimex.tech.activity.util;

import android.app.Dialog;

import cn.welvimex.tech.activity.ui.main.SignScreen;


/**
 * Static state of the terminal: the numbers and keys of the 8583 messages, the card being read
 * and the flags the reader screens share. Values that sign-in or device connect sets start
 * unset (null).
 */
public class Template {
	/** Trace number (field 11), 6 digits; kept in the "batchNum" preference. */
	public static String TRACK_NUM;
	/** Batch number (field 56), 6 digits, from sign-in. */
	public static String BATCH_NUM;
	/** Terminal id (field 41), 8 characters. */
	public static String TERMINAL_NUM;
	/** Merchant id (field 42), 15 characters. */
	public static String SHOP_NUM;
	/** Operator number (field 63); nothing sets it, so the "001" of ManagePacker.testSign. */
	public static String OPERATOR_NUM = "001";
	/** Currency code (field 49) of the yuan. */
	public static final String RMB_CN = "156";
	/** Serial number of the connected reader. */
	public static String SN_NUM;
	/** Card number (field 2) of the card being read. */
	public static String ACCOUNT_NUM;
	/**
	 * Terminal master key that decrypts the working keys of the sign-in reply. This is the test key
	 * the host stand-in also holds, not a production key.
	 */
	public static String MAIN_KEY = "1122334455667788AABBCCDDEEFF0011";
	/** Working MAC and PIN keys from sign-in, 32 hex characters each. */
	public static String MAC_NET;
	public static String PIN_NET;
	/** Key of the type-3 reader's PIN block, 32 hex characters. */
	public static String KEY;
	/** Session keys of the N38 reader, 16 hex characters each. */
	public static String MAC;
	public static String PIN;
	/** Order passed to the N38 reader; the amount is in yuan. */
	public static String orderId;
	public static String orderAmount;
	public static String orderInfo;

	public static final int AIM_PURCHASE = 1;
	public static final int AIM_QUERY = 2;
	public static final int AIM_DELETE = 3;
	/** What the card is read for: one of the AIM_ values. */
	public static int SWIPE_AIM;
	/** Countdown of the card screens in seconds; -1 stops it. Read by worker threads. */
	public static volatile int operate_timeout;

	public static boolean isConnected;
	/** Merchant parameters and keys downloaded. */
	public static boolean isUpdateCheck;
	/** The read loops of the N38 reader poll these. */
	public static volatile boolean isClearN38Data;
	public static volatile boolean queryStatus;
	public static volatile boolean customerMatched;
	/** T+0 settlement of the next sale. */
	public static boolean USE_T0;
	public static boolean isLoginIn;
	public static boolean languageSetging;

	public static Dialog dialog;
	public static Dialog pwdDailog;
	public static Dialog gettingCardNoDialog;
	public static Dialog connectDialog;

	/** A string of length random decimal digits. */
	public static String generateRandom(int length) {
		return SignScreen.generateRandom(length);
	}

	public static byte[] hexString2ByteArray(String s) {
		return CryptoUtil.hexString2ByteArray(s);
	}
}
