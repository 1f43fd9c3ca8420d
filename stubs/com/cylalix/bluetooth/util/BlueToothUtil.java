/*
 * Stand-in for the Suppay reader SDK's (type 3) com.cylalix.bluetooth.util.BlueToothUtil: whether
 * the reader is connected; the reader stand-in (AndroidDeviceApi) sets it on connect/disConnect.
 */
package com.cylalix.bluetooth.util;

public class BlueToothUtil {
	public static boolean ACL_BT_CONN_STATE = false;
}
