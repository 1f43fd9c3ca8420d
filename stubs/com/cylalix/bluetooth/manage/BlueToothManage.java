/*
 * Stand-in for the Suppay reader SDK's (type 3) com.cylalix.bluetooth.manage.BlueToothManage, for
 * compilation only: PSamCardApi.selectBlueToothDevice (which nothing calls) passes getInstance()
 * to AndroidDeviceApi.callMethod.
 */
package com.cylalix.bluetooth.manage;

public class BlueToothManage {
	private static final BlueToothManage INSTANCE = new BlueToothManage();

	public static BlueToothManage getInstance() {
		return INSTANCE;
	}
}
