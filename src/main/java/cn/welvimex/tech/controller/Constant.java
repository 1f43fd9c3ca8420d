package cn.welvimex.tech.controller;

import android.os.Environment;

/**
 * App-wide settings: the chosen reader, the kind of card read, the server addresses and the
 * folders of saved images.
 */
public class Constant {
	/** 0 none, 1 N38 audio, 2 ME11, 3 Suppay Bluetooth, 4 BBPOS audio, 5 MoreFun. */
	public static int SWIPE_DEVICE_TYPE;
	/** How the card was read: 99 magnetic stripe, 100 chip. */
	public static int SWIPE_TRACK_OR_IC;
	/** Base URL of the HTTP API, "http://" + ip + "/app/". */
	public static String HOST_NEW;
	/** Base of server image paths, "http://" + ip. */
	public static String IMAGE_HOST;
	/** Folder of signatures and slips, deleted when the app exits; ends in "/". */
	public static final String PROJECT_FOLDER_PATH;
	/** Folder of the slips the user saves; outside PROJECT_FOLDER_PATH so they outlive an exit. */
	public static final String PROJECT_SALE_SLIP_PATH;

	// Set here rather than from a Context, because ChooseImagePop's static CASH is built from it
	// when that class loads.
	static {
		String appDir = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/cn.welvimex.tech/files/";
		PROJECT_FOLDER_PATH = appDir + "pos/";
		PROJECT_SALE_SLIP_PATH = appDir + "saleslip/";
	}
}
