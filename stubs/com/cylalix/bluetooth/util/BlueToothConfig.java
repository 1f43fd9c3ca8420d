/*
 * Stand-in for the Suppay reader SDK's (type 3) com.cylalix.bluetooth.util.BlueToothConfig: the
 * phone's Bluetooth adapter, which MapleApi.startBluetooth asks for the reader's device.
 */
package com.cylalix.bluetooth.util;

import android.bluetooth.BluetoothAdapter;

public class BlueToothConfig {
	public static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
}
