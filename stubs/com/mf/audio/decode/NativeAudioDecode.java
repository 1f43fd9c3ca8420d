/*
 * Stand-in for the MoreFun audio decoder library (compile-level, so that MfAudioRecord builds).
 * Plain methods instead of native ones, so that Controler.connectPos in AUDIO mode, which asks
 * MfAudioRecord.getBpsBase, does not fail on a missing library; they decode nothing.
 */
package com.mf.audio.decode;

public class NativeAudioDecode {

	public static int decode_mode1_init(int bpsBase) {
		return 0;
	}

	public static int decode_mode2_init(int bpsBase) {
		return 0;
	}

	public static int lib_ver(byte[] ver) {
		return 0;
	}

	public static int decode_mode1_proc(short[] wave, int len, byte[] out, int[] count) {
		return 0;
	}

	public static int decode_mode2_proc(short[] wave, int len, byte[] out, int[] count) {
		return 0;
	}
}
