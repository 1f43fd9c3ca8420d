package cn.welvimex.tech.api.dao;

/**
 * Listeners of the N83 reader's commands (see DeviceDao). Each answer reaches its listener on the
 * main thread; isTimeout(true) means the reader did not answer in time.
 */
public interface EventListener {

	void isTimeout(boolean isTimeout);

	interface DeviceStateListener extends EventListener {
		/**
		 * 0 track data ready (card read, PIN entered), 1 waiting for a card, 2 card number read,
		 * 3 swipe failed, 4 cancelled on the reader, 5 low power, 6 idle, 7 transport key missing.
		 * Each state is reported once, when the reader enters it.
		 */
		void getDeviceState(int state);
	}

	interface ResetDeviceListener extends EventListener {
		void resetDevice(boolean result);
	}

	interface SNListener extends EventListener {
		void getSN(String sn);
	}

	interface CardNOListener extends EventListener {
		/** null while no card has been read. */
		void getCardNO(String cardNO);
	}

	interface Track2Listener extends EventListener {
		void getTrack2(String track2);
	}

	interface TrackDataListener extends EventListener {
		/** Hex of the track message, encrypted under the track (MAC) key. */
		void getTrackData(String trackData);
	}

	interface PINListener extends EventListener {
		/** Hex of the PIN block, encrypted under the PIN key. */
		void getPin(String pinBlock);
	}

	interface MagHeadListener extends EventListener {
		void resetMagHeadResult(boolean result);
	}

	interface SetPinLenListener extends EventListener {
		void setPinLenResult(boolean result);
	}

	interface KeyListener extends EventListener {
		/** 0 injected, -1 bad key data, -3 check value mismatch, -4 transport key missing. */
		void injectKeyResult(int result);
	}

	interface OperationTimeOutListener extends EventListener {
		void setOperationTimeout(boolean result);
	}

	interface SwiperCardListener extends EventListener {
		/** 0 waiting for the card, -2 keys not injected, -3 order data out of range. */
		void swipeCard(int result);
	}

	interface WriteDataListener extends EventListener {
		/** The number of characters written, or -1. */
		void writeBytes(int result);
	}
}
