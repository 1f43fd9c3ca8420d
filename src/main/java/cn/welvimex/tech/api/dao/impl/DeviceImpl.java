package cn.welvimex.tech.api.dao.impl;

import android.os.Handler;
import android.os.Looper;

import cn.welvimex.tech.api.dao.DeviceDao;
import cn.welvimex.tech.api.dao.EventListener;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives the N83 reader. Commands go over the audio link one at a time, on a worker thread; each
 * answer is posted to the main looper, or isTimeout(true) when the reader has not answered within
 * TIMEOUT_SECONDS. There is one reader, so every instance shares the link and its state.
 */
public class DeviceImpl implements DeviceDao {

	/** The driver that speaks to the reader over the audio jack. */
	private static final String PORT_CLASS = "cn.welvimex.tech.api.dao.impl.N83AudioPort";
	private static final int TIMEOUT_SECONDS = 5;

	private static final N83Port port = openPort();
	private static final ExecutorService link = Executors.newSingleThreadExecutor(DeviceImpl::daemon);
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(DeviceImpl::daemon);
	/** The state last reported: a state is reported once, when it changes. Used on the link thread only. */
	private static int lastState = -1;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private interface Answer<T> {
		void give(T result);
	}

	private static N83Port openPort() {
		try {
			return (N83Port) Class.forName(PORT_CLASS).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("No N83 driver " + PORT_CLASS, e);
		}
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "N83");
		t.setDaemon(true);
		return t;
	}

	private <T> void send(Callable<T> command, EventListener listener, Answer<T> answer) {
		// Answers are posted from the link thread, so they reach the main thread in command order.
		AtomicBoolean settled = new AtomicBoolean();
		Future<?> reply = link.submit(() -> {
			T result = command.call();
			if (settled.compareAndSet(false, true)) {
				handler.post(() -> answer.give(result));
			}
			return null;
		});
		timer.schedule(() -> {
			if (settled.compareAndSet(false, true)) {
				reply.cancel(true);
				handler.post(() -> listener.isTimeout(true));
			}
		}, TIMEOUT_SECONDS, TimeUnit.SECONDS);
	}

	@Override
	public void queryDeviceStateListener(EventListener.DeviceStateListener listener) {
		send(() -> {
			int state = port.queryState();
			if (state == lastState) {
				return null;
			}
			lastState = state;
			return state;
		}, listener, state -> {
			if (state != null) {
				listener.getDeviceState(state);
			}
		});
	}

	@Override
	public void resetDeviceListener(EventListener.ResetDeviceListener listener) {
		send(port::reset, listener, listener::resetDevice);
	}

	@Override
	public void getCardNOListener(EventListener.CardNOListener listener) {
		send(port::cardNo, listener, listener::getCardNO);
	}

	@Override
	public void getTrack2(EventListener.Track2Listener listener) {
		send(port::track2, listener, listener::getTrack2);
	}

	@Override
	public void getTrackDataListener(EventListener.TrackDataListener listener) {
		send(port::trackData, listener, listener::getTrackData);
	}

	@Override
	public void getPINBlock(EventListener.PINListener listener) {
		send(port::pinBlock, listener, listener::getPin);
	}

	@Override
	public void resetMagHeadListener(EventListener.MagHeadListener listener) {
		send(port::resetMagHead, listener, listener::resetMagHeadResult);
	}

	@Override
	public void setPinLength(String pinLength, EventListener.SetPinLenListener listener) {
		send(() -> port.setPinLength(pinLength), listener, listener::setPinLenResult);
	}

	@Override
	public void injectKeyListener(int mode, int fkIndex, int keyType, int keyIndex, String key,
			EventListener.KeyListener listener) {
		send(() -> port.injectKey(mode, fkIndex, keyType, keyIndex, key), listener, listener::injectKeyResult);
	}

	@Override
	public void setOperationTimeoutListener(int seconds, EventListener.OperationTimeOutListener listener) {
		send(() -> port.setOperationTimeout(seconds), listener, listener::setOperationTimeout);
	}

	@Override
	public void reqSwipeCardListener(String orderId, String amount, String orderInfo, int pinKeyIndex,
			int trackKeyIndex, EventListener.SwiperCardListener listener) {
		send(() -> {
			// A new order: its states are all news, even one equal to the last order's.
			lastState = -1;
			return port.reqSwipeCard(orderId, amount, orderInfo, pinKeyIndex, trackKeyIndex);
		}, listener, listener::swipeCard);
	}

	@Override
	public void writeDataToTerminal(int slot, String data, EventListener.WriteDataListener listener) {
		send(() -> port.writeData(slot, data), listener, listener::writeBytes);
	}
}
