package cn.welvimex.tech.api.dao;

/**
 * Commands of the N83 audio-jack card reader. Every command answers its listener later, on the
 * main thread.
 */
public interface DeviceDao {

	void queryDeviceStateListener(EventListener.DeviceStateListener listener);

	/** Ends the current order and clears the card read; the injected keys stay. */
	void resetDeviceListener(EventListener.ResetDeviceListener listener);

	/** The reader's serial number. */
	void getSNListener(EventListener.SNListener listener);

	void getCardNOListener(EventListener.CardNOListener listener);

	void getTrack2(EventListener.Track2Listener listener);

	void getTrackDataListener(EventListener.TrackDataListener listener);

	void getPINBlock(EventListener.PINListener listener);

	void resetMagHeadListener(EventListener.MagHeadListener listener);

	/** The last two digits are the shortest and the longest PIN the keypad takes ("046": 4 to 6). */
	void setPinLength(String pinLength, EventListener.SetPinLenListener listener);

	/**
	 * Stores a working key under keyIndex. key is hex of the key encrypted under transport key
	 * fkIndex, followed by its 4-byte check value (DESede.obtainEncryptedData).
	 */
	void injectKeyListener(int mode, int fkIndex, int keyType, int keyIndex, String key,
			EventListener.KeyListener listener);

	/** Seconds the reader waits for the card. */
	void setOperationTimeoutListener(int seconds, EventListener.OperationTimeOutListener listener);

	/**
	 * Starts an order: the reader waits for a card, takes the PIN, encrypts the PIN block under key
	 * pinKeyIndex and the track message under key trackKeyIndex.
	 */
	void reqSwipeCardListener(String orderId, String amount, String orderInfo, int pinKeyIndex,
			int trackKeyIndex, EventListener.SwiperCardListener listener);

	void writeDataToTerminal(int slot, String data, EventListener.WriteDataListener listener);
}
