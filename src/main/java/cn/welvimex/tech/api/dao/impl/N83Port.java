package cn.welvimex.tech.api.dao.impl;

/**
 * The N83 reader as DeviceImpl sees it: one method per command, each answering synchronously.
 */
public interface N83Port {

	/** The reader's current state (see EventListener.DeviceStateListener). */
	int queryState();

	boolean reset();

	String sn();

	String cardNo();

	String track2();

	String trackData();

	String pinBlock();

	boolean resetMagHead();

	boolean setPinLength(String pinLength);

	int injectKey(int mode, int fkIndex, int keyType, int keyIndex, String key);

	boolean setOperationTimeout(int seconds);

	int reqSwipeCard(String orderId, String amount, String orderInfo, int pinKeyIndex, int trackKeyIndex);

	int writeData(int slot, String data);
}
