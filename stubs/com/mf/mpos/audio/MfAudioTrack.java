/*
 * Stand-in for the MoreFun mPOS SDK's audio output (compile-level, so that CommAudio and
 * HeadsetPlugReceiver build; the emulated terminal in MessageComm plays no audio).
 */
package com.mf.mpos.audio;

import android.content.Context;

public class MfAudioTrack {
	public static boolean isplaypoweron;

	public static void Init(Context context) {
	}

	public static void destory() {
	}

	public static void powerOnPlay() {
	}

	public static void startPlay(byte[] data) {
	}

	public static boolean isconnect() {
		return false;
	}
}
