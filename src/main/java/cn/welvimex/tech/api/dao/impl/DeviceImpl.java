/*
 * Each DeviceDao call wraps one N83Port call in a Command and hands it to send, which runs ask()
 * on the single link thread and races it against a timer task. A per-command AtomicBoolean settles
 * that race, so the listener hears exactly one thing: the command's answer, or isTimeout(true).
 * State queries are filtered through lastState, which reqSwipeCardListener clears, so a listener
 * hears a state only when it differs from the one reported before.
 */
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
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives the N83 reader. Commands go over the audio link one at a time, on a worker thread; each
 * answer is posted to the main looper, or isTimeout(true) when the reader has not answered within
 * TIMEOUT_SECONDS. There is one reader, so every instance shares the link and its state.
 */
public class DeviceImpl implements DeviceDao {

	/**
	 * Counted from the moment send submits the command, so time spent queued behind earlier
	 * commands uses up the same five seconds.
	 */
	private static final int TIMEOUT_SECONDS = 5;

	/** The driver that speaks to the reader over the audio jack. */
	private static final N83Port port = new N83AudioPort();
	/**
	 * Both executors build their thread from this factory; daemon threads do not keep the process
	 * alive at exit.
	 */
	private static final ThreadFactory daemon = new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "N83");
			t.setDaemon(true);
			return t;
		}
	};
	/**
	 * A single thread, so commands reach the port strictly one after another, in the order send
	 * was called.
	 */
	private static final ExecutorService link = Executors.newSingleThreadExecutor(daemon);
	/**
	 * Runs the timeout check of every command; a check whose command has already answered does
	 * nothing.
	 */
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon);
	/** The state last reported: a state is reported once, when it changes. Used on the link thread only. */
	private static int lastState = -1;

	/**
	 * Per instance, but every one is bound to the same main looper, so answers from several
	 * instances still arrive in link order.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** One command: ask() runs on the link thread, answer(result) on the main thread. */
	private abstract static class Command<T> {
		/**
		 * Runs on the link thread and may block on the reader; its result is dropped if the
		 * timeout has already won.
		 */
		abstract T ask();

		/**
		 * Called only when ask() won the race, so it never follows an isTimeout(true) for the same
		 * command.
		 */
		abstract void answer(T result);
	}

	/**
	 * Example: a command whose ask() takes 7 s is cut off at 5 s; the timer task sets settled,
	 * interrupts the link thread and posts isTimeout(true), and the result is thrown away if ask()
	 * still returns.
	 */
	private <T> void send(final Command<T> command, final EventListener listener) {
		// Answers are posted from the link thread, so they reach the main thread in command order.
		final AtomicBoolean settled = new AtomicBoolean();
		final Future<?> reply = link.submit(new Callable<Void>() {
			public Void call() {
				// If ask() throws, settled stays false, and the listener later hears
				// isTimeout(true) instead.
				final T result = command.ask();
				if (settled.compareAndSet(false, true)) {
					handler.post(new Runnable() {
						public void run() {
							command.answer(result);
						}
					});
				}
				return null;
			}
		});
		timer.schedule(new Runnable() {
			public void run() {
				if (settled.compareAndSet(false, true)) {
					// Interrupts ask() if it is running, or keeps a command still queued from
					// running at all.
					reply.cancel(true);
					handler.post(new Runnable() {
						public void run() {
							listener.isTimeout(true);
						}
					});
				}
			}
		}, TIMEOUT_SECONDS, TimeUnit.SECONDS);
	}

	@Override
	public void queryDeviceStateListener(final EventListener.DeviceStateListener listener) {
		send(new Command<Integer>() {
			Integer ask() {
				// Reports a state only when it differs from lastState: with states 1, 1, 0 in a
				// row, the listener hears 1, then nothing, then 0.
				int state = port.queryState();
				if (state == lastState) {
					// A null result still settles the race, so an unchanged state gives neither a
					// callback nor a timeout.
					return null;
				}
				lastState = state;
				return state;
			}

			void answer(Integer state) {
				if (state != null) {
					listener.getDeviceState(state);
				}
			}
		}, listener);
	}

	@Override
	public void resetDeviceListener(final EventListener.ResetDeviceListener listener) {
		send(new Command<Boolean>() {
			Boolean ask() {
				// port.reset returns a primitive, so the boxed result is never null when answer
				// unboxes it.
				return port.reset();
			}

			void answer(Boolean result) {
				listener.resetDevice(result);
			}
		}, listener);
	}

	@Override
	public void getSNListener(final EventListener.SNListener listener) {
		send(new Command<String>() {
			String ask() {
				return port.sn();
			}

			void answer(String sn) {
				listener.getSN(sn);
			}
		}, listener);
	}

	@Override
	public void getCardNOListener(final EventListener.CardNOListener listener) {
		send(new Command<String>() {
			String ask() {
				return port.cardNo();
			}

			void answer(String cardNO) {
				listener.getCardNO(cardNO);
			}
		}, listener);
	}

	@Override
	public void getTrack2(final EventListener.Track2Listener listener) {
		send(new Command<String>() {
			String ask() {
				return port.track2();
			}

			void answer(String track2) {
				listener.getTrack2(track2);
			}
		}, listener);
	}

	@Override
	public void getTrackDataListener(final EventListener.TrackDataListener listener) {
		send(new Command<String>() {
			String ask() {
				return port.trackData();
			}

			void answer(String trackData) {
				listener.getTrackData(trackData);
			}
		}, listener);
	}

	@Override
	public void getPINBlock(final EventListener.PINListener listener) {
		send(new Command<String>() {
			String ask() {
				return port.pinBlock();
			}

			void answer(String pinBlock) {
				listener.getPin(pinBlock);
			}
		}, listener);
	}

	@Override
	public void resetMagHeadListener(final EventListener.MagHeadListener listener) {
		send(new Command<Boolean>() {
			Boolean ask() {
				return port.resetMagHead();
			}

			void answer(Boolean result) {
				listener.resetMagHeadResult(result);
			}
		}, listener);
	}

	@Override
	public void setPinLength(final String pinLength, final EventListener.SetPinLenListener listener) {
		send(new Command<Boolean>() {
			Boolean ask() {
				return port.setPinLength(pinLength);
			}

			void answer(Boolean result) {
				listener.setPinLenResult(result);
			}
		}, listener);
	}

	@Override
	public void injectKeyListener(final int mode, final int fkIndex, final int keyType, final int keyIndex,
			final String key, final EventListener.KeyListener listener) {
		send(new Command<Integer>() {
			Integer ask() {
				return port.injectKey(mode, fkIndex, keyType, keyIndex, key);
			}

			void answer(Integer result) {
				listener.injectKeyResult(result);
			}
		}, listener);
	}

	@Override
	public void setOperationTimeoutListener(final int seconds, final EventListener.OperationTimeOutListener listener) {
		send(new Command<Boolean>() {
			Boolean ask() {
				return port.setOperationTimeout(seconds);
			}

			void answer(Boolean result) {
				listener.setOperationTimeout(result);
			}
		}, listener);
	}

	@Override
	public void reqSwipeCardListener(final String orderId, final String amount, final String orderInfo,
			final int pinKeyIndex, final int trackKeyIndex, final EventListener.SwiperCardListener listener) {
		send(new Command<Integer>() {
			// lastState is cleared inside ask() rather than in the caller, so the clearing takes
			// its place in command order among queued state queries.
			Integer ask() {
				// A new order: its states are all news, even one equal to the last order's.
				lastState = -1;
				return port.reqSwipeCard(orderId, amount, orderInfo, pinKeyIndex, trackKeyIndex);
			}

			void answer(Integer result) {
				listener.swipeCard(result);
			}
		}, listener);
	}

	@Override
	public void writeDataToTerminal(final int slot, final String data, final EventListener.WriteDataListener listener) {
		send(new Command<Integer>() {
			Integer ask() {
				// slot and data are passed to the port without any check here.
				return port.writeData(slot, data);
			}

			void answer(Integer result) {
				listener.writeBytes(result);
			}
		}, listener);
	}
}
