/*
 * Runs the tools screen, which starts a card sale, a balance query, a void, the
 * PayTreasureActivity screen, sign-in and reader connection. Two static flags in Template gate the
 * card actions. Template.isConnected is set by readerConnected once any reader type reports its
 * serial number. Template.isUpdateCheck is set once a 0800 sign-in reply carries both working
 * keys. readyForCard checks the first flag and then the second, and readyForHost checks only the
 * second, so a sale, query or void needs a connected reader and then a sign-in. Sign-in packs an
 * 8583 message from the dialog's ids, sends it with SocketTask, and stores the reply's keys and
 * ids in Template and in preferences.
 */
package cn.welvimex.tech.activity.ui.main;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.BaseActivity;
import cn.welvimex.tech.activity.ui.alipay.PayTreasureActivity;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.CryptoUtil;
import cn.welvimex.tech.activity.util.DESede;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.dao.DeviceDao;
import cn.welvimex.tech.api.dao.EventListener;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;
import cn.welvimex.tech.controller.Constant;
import cn.welvimex.tech.dadipos.impl.DeviceControllerImpl;
import cn.welvimex.tech.i8583.Field;
import cn.welvimex.tech.i8583.ManagePacker;
import cn.welvimex.tech.persistence.model.RateModel;
import cn.welvimex.tech.socketAPI.SocketAPICallback;
import cn.welvimex.tech.socketAPI.SocketTask;
import cn.welvimex.tech.widget.CustomToast;

import com.bbpos.emvswipe.EmvSwipeController;
import com.cylalix.suppaymaplelib.MapleApi;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * 交易首页：消费、查余额、撤销、支付宝、签到、连接刷卡器
 */
public class ToolActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The rate plan chosen in ShopActivity.
	 */
	public static RateModel rateMode;

	/**
	 * Kept as a field so the anonymous listeners and the local Order class can pass the activity
	 * as a Context.
	 */
	private Context context = this;
	private CustomToast tipsToast;
	private TextView statusText;
	/**
	 * A new dialog replaces this one on every tap of the sign-in button, and its button listener
	 * dismisses it through this field.
	 */
	private Dialog signInDialog;

	/**
	 * The N83 reader sits in the audio jack: GlobalConstant.hasHeadSet follows its plugging.
	 */
	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The state extra is 1 when plugged in and 0 when unplugged, and a missing extra
			// counts as unplugged. connectReader checks this flag for reader type 1 before it asks
			// for the serial number.
			GlobalConstant.hasHeadSet = intent.getIntExtra("state", 0) == 1;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tool_lay);
		PosApplication.getInstance().addActivity(this);

		findViewById(R.id.topbar_logo_image).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.topbar_title)).setText(R.string.tools);
		tipsToast = new CustomToast(context, R.drawable.ic_tips);
		statusText = (TextView) findViewById(R.id.tool_status_text);

		// All six buttons route to onClick, which switches on the view id.
		findViewById(R.id.tool_btn_1_1).setOnClickListener(this);
		findViewById(R.id.tool_btn_1_2).setOnClickListener(this);
		findViewById(R.id.tool_btn_2_1).setOnClickListener(this);
		findViewById(R.id.tool_btn_2_2).setOnClickListener(this);
		findViewById(R.id.tool_btn_2_3).setOnClickListener(this);
		findViewById(R.id.tool_btn_3_1).setOnClickListener(this);
		// ACTION_HEADSET_PLUG is a sticky broadcast, so the current plug state arrives right after
		// registration even if the reader was plugged in earlier. onDestroy unregisters the
		// receiver.
		registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

		// 流水号存在"batchNum"中
		if (TextUtils.isEmpty(Template.TRACK_NUM)) {
			// This runs only when the trace number is not already in memory, so a value from a
			// sign-in in this process wins. When the preference is unset it stays empty, and the
			// sign-in dialog then offers "000001".
			Template.TRACK_NUM = AndroidUtils.getStringByKey(context, "batchNum");
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(headsetReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The Template flags are static and other screens may change them, so the status is
		// recomputed on each resume.
		showStatus();
	}

	/**
	 * Shows what is not ready yet: the reader, then the sign-in.
	 */
	private void showStatus() {
		// The reader is checked first, so a signed-in terminal without a reader still shows
		// not_checked.
		if (!Template.isConnected) {
			statusText.setText(R.string.not_checked);
		} else if (!Template.isUpdateCheck) {
			statusText.setText(R.string.please_check_in);
		} else {
			statusText.setText(getString(R.string.check_in_success));
		}
	}

	/**
	 * A card transaction needs a connected reader and the keys of a sign-in.
	 */
	private boolean readyForCard() {
		if (!Template.isConnected) {
			tipsToast.showToast(getString(R.string.not_checked), 500);
			return false;
		}
		return readyForHost();
	}

	private boolean readyForHost() {
		if (!Template.isUpdateCheck) {
			tipsToast.showToast(getString(R.string.please_check_in), 500);
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tool_btn_1_1:
				if (readyForCard()) {
					// A T+0 rate plan settles the sale the same day (field 62 "01")
					Template.USE_T0 = rateMode != null && rateMode.getDescription().contains("T+0");
					startActivity(new Intent(context, PayActivity.class));
				}
				break;
			case R.id.tool_btn_1_2:
				// A query and a void share one path and differ only in the aim stored in
				// Template.SWIPE_AIM.
				startCardRequest(Template.AIM_QUERY);
				break;
			case R.id.tool_btn_2_1:
				startCardRequest(Template.AIM_DELETE);
				break;
			case R.id.tool_btn_2_2:
				if (readyForHost()) {
					startActivity(new Intent(context, PayTreasureActivity.class));
				}
				break;
			case R.id.tool_btn_2_3:
				showSignInDialog();
				break;
			case R.id.tool_btn_3_1:
				connectReader();
				break;
		}
	}

	/**
	 * Balance and void read the card as a sale does, without an amount.
	 */
	private void startCardRequest(int aim) {
		if (!readyForCard()) {
			return;
		}
		Template.SWIPE_AIM = aim;
		// Sets the card screens' countdown to 120 seconds for this request.
		Template.operate_timeout = 120;
		// The shared amount is reset to "0.00" so a sale amount left from before is not carried
		// into a query or void.
		PosApplication.getInstance().setAmount("0.00");
		// Reader type 1 must open an order before it reads a card. Every other type goes straight
		// to RequestCardActivity.
		if (Constant.SWIPE_DEVICE_TYPE == 1) {
			startN83Order();
			return;
		}
		startActivity(new Intent(context, RequestCardActivity.class));
	}

	/**
	 * The N83 reads a card only within an order, which PayActivity.n38Device opens for a sale: PIN
	 * length, fresh MAC and PIN keys under the transport key, the timeout, then the order, here of
	 * "0.00". RequestCardActivity opens once the reader waits for the card.
	 */
	private void startN83Order() {
		// Each 8-character random string becomes 16 hex characters in Template.MAC and
		// Template.PIN, and the raw strings are what get encrypted for injection below.
		String mac = Template.generateRandom(8), pin = Template.generateRandom(8);
		Template.MAC = PayActivity.toHexString(mac).toUpperCase();
		Template.PIN = PayActivity.toHexString(pin).toUpperCase();
		// The same 9-character id serves as both the order id and the order info.
		Template.orderId = Template.orderInfo = PayActivity.generateRandom(9);
		Template.orderAmount = "0.00";
		// Reset before a new order, since the reader's read loops poll this flag.
		Template.isClearN38Data = false;
		// One object receives all four kinds of callback, so it can count the injected keys and
		// then chain the timeout and swipe requests.
		class Order implements EventListener.SetPinLenListener, EventListener.KeyListener,
				EventListener.OperationTimeOutListener, EventListener.SwiperCardListener {
			final DeviceDao deviceDao = new DeviceImpl();
			/**
			 * Counts successful key injections. The card request starts only when the count
			 * reaches 2, once each of the two keys is in.
			 */
			int keys;

			public void setPinLenResult(boolean result) {
			}

			public void setOperationTimeout(boolean result) {
			}

			public void injectKeyResult(int result) {
				if (result != 0) {
					// Result -4 shows fk_miss and any other nonzero result shows inject_fail. The
					// count then stays short of 2: if the MAC injection succeeds (keys = 1) and
					// the PIN injection fails, nothing further is sent.
					tipsToast.showToast(getString(result == -4 ? R.string.fk_miss : R.string.inject_fail), 500);
				} else if (++keys == 2) {
					deviceDao.setOperationTimeoutListener(Template.operate_timeout, this);
					// Sends the order id, the "0.00" amount and the order info set in
					// startN83Order, with this object as the swipe listener.
					deviceDao.reqSwipeCardListener(Template.orderId, Template.orderAmount, Template.orderInfo, 2, 3, this);
				}
			}

			public void swipeCard(int result) {
				if (result == 0) {
					// Any nonzero result shows the generic exception message, and no screen opens.
					startActivity(new Intent(context, RequestCardActivity.class));
				} else {
					tipsToast.showToast(getString(R.string.exception), 500);
				}
			}

			public void isTimeout(boolean timeout) {
				if (timeout) {
					tipsToast.showToast(getString(R.string.request_timeout), 500);
				}
			}
		}
		Order order = new Order();
		// setPinLenResult ignores its result, so a failed PIN-length setting does not stop the
		// flow. Only the two injections below decide whether the order starts.
		order.deviceDao.setPinLength("046", order);
		// The first injection carries the MAC string and the second the PIN string. Each success
		// counts once in injectKeyResult, in whatever order they return.
		order.deviceDao.injectKeyListener(1, 1, 3, 3, DESede.obtainEncryptedData(mac, "00000000", false), order);
		order.deviceDao.injectKeyListener(1, 1, 2, 2, DESede.obtainEncryptedData(pin, "00000000", false), order);
	}

	// ---------------------------------签到--------------------------------------------

	private void showSignInDialog() {
		signInDialog = new Dialog(context);
		signInDialog.setTitle(R.string.check_in);
		signInDialog.setContentView(R.layout.activity_sign_in_lay);
		final EditText trackText = (EditText) signInDialog.findViewById(R.id.sign_in_track_num_etext);
		final EditText shopText = (EditText) signInDialog.findViewById(R.id.sign_in_shop_num_etext);
		final EditText terminalText = (EditText) signInDialog.findViewById(R.id.sign_in_terminal_num_etext);
		// Prefills the trace number, or "000001" when none is known.
		trackText.setText(TextUtils.isEmpty(Template.TRACK_NUM) ? "000001" : Template.TRACK_NUM);
		// The merchant and terminal ids come from the preferences saved by the last successful
		// sign-in, and are empty if none has happened.
		shopText.setText(AndroidUtils.getStringByKey(context, "shopNum"));
		terminalText.setText(AndroidUtils.getStringByKey(context, "terminalNum"));
		signInDialog.findViewById(R.id.sign_in_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String track = trackText.getText().toString();
				String shopNum = shopText.getText().toString();
				String terminalNum = terminalText.getText().toString();
				// Only the length is checked: 15 characters for the merchant id and 8 for the
				// terminal id. A 14-character merchant id shows input_15_shop_num and leaves the
				// dialog open.
				if (shopNum.length() != 15) {
					tipsToast.showToast(getString(R.string.input_15_shop_num), 500);
				} else if (terminalNum.length() != 8) {
					tipsToast.showToast(getString(R.string.input_8_terminal_num), 500);
				} else {
					// An empty entry becomes 1, giving "000001", and "42" becomes "000042".
					Template.TRACK_NUM = String.format("%06d", TextUtils.isEmpty(track) ? 1 : Integer.parseInt(track));
					Template.SHOP_NUM = shopNum;
					Template.TERMINAL_NUM = terminalNum;
					// The ids are already in Template at this point, even if the request below
					// fails to send.
					signInDialog.dismiss();
					signIn();
				}
			}
		});
		signInDialog.show();
	}

	/**
	 * 0800 签到：回应的62域带PIN、MAC工作密钥
	 */
	private void signIn() {
		try {
			List<Field> list = new ArrayList<Field>();
			// Field 0 holds the message type 0800. Fields 11, 41, 42 and 63 come from Template, so
			// the dialog must have filled them first.
			list.add(new Field(0, "0800"));
			list.add(new Field(11, Template.TRACK_NUM));
			list.add(new Field(41, Template.TERMINAL_NUM));
			list.add(new Field(42, Template.SHOP_NUM));
			list.add(new Field(63, Template.OPERATOR_NUM));
			byte[] data = ManagePacker.encode(list, null);

			String ip = AndroidUtils.getStringByKey(context, "ip");
			int port = AndroidUtils.getIntByKey(context, "port");
			// An unset ip reads as "" and an unset port as 0, and either one stops the request
			// before any connection is made.
			if (TextUtils.isEmpty(ip) || port == 0) {
				tipsToast.showToast(getString(R.string.please_setup_ip_and_port), 500);
				return;
			}
			// The request runs asynchronously, and its outcome arrives only through
			// signInCallback.
			new SocketTask(context, signInCallback, data, ip, port).execute("");
		} catch (Exception e) {
			// Exceptions from packing are only printed, with no toast.
			e.printStackTrace();
		}
	}

	private SocketAPICallback signInCallback = new SocketAPICallback() {
		@Override
		public void onstart(ProgressDialog mProgressDialog) {
			mProgressDialog.show();
		}

		@Override
		public void onSucess(String response, ProgressDialog mProgressDialog) {
			mProgressDialog.dismiss();
			try {
				// The reply arrives as a hex string. It is decoded into a field map, and the two
				// working keys are extracted from the same hex text.
				Map<Integer, Field> result = ManagePacker.decode(CryptoUtil.hexString2ByteArray(response));
				String macKey = ManagePacker.getMackey(response);
				String pinKey = ManagePacker.getPinkey(response);
				// Both keys are required. Without them isUpdateCheck stays false and the card
				// actions stay blocked.
				if (TextUtils.isEmpty(macKey) || TextUtils.isEmpty(pinKey)) {
					tipsToast.showToast(getString(R.string.check_in_fail), 500);
					return;
				}
				Template.MAC_NET = macKey;
				Template.PIN_NET = pinKey;
				// If field 56, 41 or 42 is absent, the get returns null and this throws inside the
				// try. The catch then shows check_in_fail, and isUpdateCheck stays false even
				// though the new keys are already in Template.
				Template.BATCH_NUM = result.get(56).getM_str();
				Template.TERMINAL_NUM = result.get(41).getM_str();
				Template.SHOP_NUM = result.get(42).getM_str();
				// Set only after every required field has been read.
				Template.isUpdateCheck = true;
				// Saved so that a later launch restores the trace number, and the next dialog
				// prefills these ids.
				AndroidUtils.saveStringByKey(context, "batchNum", Template.TRACK_NUM);
				AndroidUtils.saveStringByKey(context, "shopNum", Template.SHOP_NUM);
				AndroidUtils.saveStringByKey(context, "terminalNum", Template.TERMINAL_NUM);
				// Field 44 is optional, and the stored shop name is only updated when the reply
				// carries it.
				if (result.get(44) != null) {
					AndroidUtils.saveStringByKey(context, "shopName", result.get(44).getM_str());
				}
				tipsToast.showToast(getString(R.string.check_in_success), 500);
				showStatus();
			} catch (Exception e) {
				Logs.e(e.toString());
				tipsToast.showToast(getString(R.string.check_in_fail), 500);
			}
		}

		@Override
		public void onFailure(String errmes, ProgressDialog mProgressDialog) {
			mProgressDialog.dismiss();
			tipsToast.showToast(getString(R.string.check_in_fail), 500);
		}
	};

	// ---------------------------------连接刷卡器--------------------------------------------

	private void connectReader() {
		// Constant.SWIPE_DEVICE_TYPE selects the reader family. Type 0 means none, and any value
		// outside 0 to 5 does nothing.
		switch (Constant.SWIPE_DEVICE_TYPE) {
			case 0:
				tipsToast.showToast(getString(R.string.no_device), 500);
				break;
			case 1:
				// 音频刷卡器插在耳机孔：读到它的序列号才算连接
				if (!GlobalConstant.hasHeadSet) {
					tipsToast.showToast(getString(R.string.no_device), 500);
					break;
				}
				new DeviceImpl().getSNListener(new EventListener.SNListener() {
					public void getSN(String sn) {
						// Set only when a serial number arrives.
						Template.customerMatched = true;
						readerConnected(sn);
					}

					public void isTimeout(boolean timeout) {
						// Shows the not-connected message whatever the boolean is.
						tipsToast.showToast(getString(R.string.blueTooth_notconnect), 500);
					}
				});
				break;
			case 2:
				try {
					// Any exception from connecting or reading the serial shows the not-connected
					// message and leaves isConnected unchanged.
					DeviceControllerImpl.getInstance().connect();
					readerConnected(DeviceControllerImpl.getInstance().getDeviceInfo().getSN());
				} catch (Exception e) {
					tipsToast.showToast(getString(R.string.blueTooth_notconnect), 500);
				}
				break;
			case 3:
				// 连接已配对的蓝牙刷卡器
				MapleApi mapleApi = new MapleApi(context);
				// Tries the bonded devices in turn, and the first one startBluetooth accepts is
				// used. With two paired devices where the first fails, the second connects and the
				// return skips the toast below.
				for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
					if (mapleApi.startBluetooth(device.getName(), device.getAddress())) {
						// Stored in the application so other screens can reach the connected
						// reader.
						PosApplication.getInstance().setMapleApi(mapleApi);
						readerConnected(mapleApi.getSN());
						return;
					}
				}
				tipsToast.showToast(getString(R.string.blueTooth_notconnect), 500);
				break;
			case 4:
				// The controller is created and started once and then reused. Later taps only
				// request the device info, whose reply arrives in onReturnDeviceInfo.
				if (emvSwipeController == null) {
					emvSwipeController = EmvSwipeController.getInstance(this, new MyEmvSwipeControllerListener());
					emvSwipeController.startAudio();
					emvSwipeController.setDetectDeviceChange(true);
				}
				emvSwipeController.getDeviceInfo();
				break;
			case 5:
				// connectPos and ReadPosInfo run on a worker thread. The outcome is posted back
				// with runOnUiThread because the toast and the status text must change on the UI
				// thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Controler.Init(context, CommEnum.CONNECTMODE.AUDIO);
						ConnectPosResult connect = Controler.connectPos("");
						// The POS info is read only after a successful connection, so info stays
						// null when connecting fails.
						final ReadPosInfoResult info = connect.bConnected ? Controler.ReadPosInfo() : null;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (info != null && info.commResult == CommEnum.COMMRET.NOERROR) {
									readerConnected(info.sn);
								} else {
									tipsToast.showToast(getString(R.string.blueTooth_notconnect), 500);
								}
							}
						});
					}
				}).start();
				break;
		}
	}

	/**
	 * What every reader type sets once it is connected.
	 */
	private void readerConnected(String sn) {
		// Every reader type ends here, so isConnected is only set together with a serial number.
		Template.SN_NUM = sn;
		Template.isConnected = true;
		tipsToast.showToast(getString(R.string.swiper_connected), 500);
		showStatus();
	}

	// ---------------------------------音频刷卡器（类型4）回调--------------------------------

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> data) {
		// The type-4 reader reports its serial under the "serialNumber" key.
		readerConnected(data.get("serialNumber"));
	}

	@Override
	public void onDevicePlugged() {
	}

	@Override
	public void onDeviceUnplugged() {
		// Unplugging clears the connection flag, which blocks the card actions again until the
		// next connect.
		Template.isConnected = false;
		showStatus();
	}

	@Override
	public void onNoDeviceDetected() {
		Template.isConnected = false;
		tipsToast.showToast(getString(R.string.no_device), 500);
	}

	/**
	 * This screen only connects the reader, so the card and transaction callbacks from here down
	 * do nothing.
	 */
	@Override
	public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
	}

	@Override
	public void onReturnCancelCheckCardResult(boolean isSuccess) {
	}

	@Override
	public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult, Hashtable<String, String> decodeData) {
	}

	@Override
	public void onReturnBatchData(String tlv) {
	}

	@Override
	public void onRequestSetAmount() {
	}

	@Override
	public void onRequestPinEntry() {
	}

	@Override
	public void onRequestOnlineProcess(String tlv) {
	}

	@Override
	public void onRequestTerminalTime() {
	}

	@Override
	public void onRequestDisplayText(EmvSwipeController.DisplayText displayText) {
	}

	@Override
	public void onRequestFinalConfirm() {
	}

	@Override
	public void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus) {
	}

	@Override
	public void onWaitingForCard(EmvSwipeController.CheckCardMode checkCardMode) {
	}

	@Override
	public void onError(EmvSwipeController.Error errorState) {
	}
}
