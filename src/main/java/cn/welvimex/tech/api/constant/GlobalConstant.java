package cn.welvimex.tech.api.constant;

public class GlobalConstant {
	/** A wired headset (the audio reader) is plugged in; set by the headset receiver. */
	public static volatile boolean hasHeadSet;
}
