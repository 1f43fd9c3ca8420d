/*
 * Runs one card transaction on a payment terminal: it reads card and PIN data from the launching
 * intent, builds an ISO 8583 purchase or balance-query request (or looks up today's purchase
 * history), sends it over a socket, and opens the next screen according to response field 39.
 * onCreate fills the card fields by Constant.SWIPE_DEVICE_TYPE. setupView then binds the views and
 * dispatches on Template.SWIPE_AIM and Constant.SWIPE_TRACK_OR_IC to one builder. Builders and
 * callbacks share static Template values (account, trace and batch numbers, keys, terminal and
 * shop ids) and the field data, which keeps the sent purchase so a failed one can be reversed. A
 * 60-second countdown, and every failure path, end in the failure view.
 */
package cn.welvimex.tech.activity.ui.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.MenuActivity;
import cn.welvimex.tech.activity.ui.more.HistoryActivity;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.CryptoUtil;
import cn.welvimex.tech.activity.util.DESede;
import cn.welvimex.tech.activity.util.ErrorType;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.activity.util.Utility;
import cn.welvimex.tech.api.dao.DeviceDao;
import cn.welvimex.tech.api.dao.EventListener;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;
import cn.welvimex.tech.controller.Constant;
import cn.welvimex.tech.i8583.Field;
import cn.welvimex.tech.i8583.ManagePacker;
import cn.welvimex.tech.persistence.model.Purchase;
import cn.welvimex.tech.socketAPI.SocketAPICallbackRoot;
import cn.welvimex.tech.socketAPI.SocketTask;
import cn.welvimex.tech.widget.CustomToast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 交易进度
 */
public class Trading extends Activity implements View.OnClickListener {
	/**
	 * Views below are looked up in setupView; MyCountDown and setFailView switch them between the
	 * in-progress layout and the failure layout.
	 */
	private TextView tradeTitle;
	private ImageView transactionResult;
	private ImageView contact;// 联机图标
	private ImageView line;// 中间的虚线
	private TextView countDownLabel;// 倒计时 文字
	private TextView second;// 倒计时 时间
	private TextView secondLabel;// 秒'秒'这个字
	private Button swipeContinue;// 刷卡继续
	private TextView failLabel;
	private TextView failReason;
	// ------------------------------------------------
	private Context context = this;
	private MyCountDown mc;// 倒计时功能
	/**
	 * Holds the most recently encoded request. After a purchase, tradCallbackRoot hands it to
	 * tradeBackIc or tradeBack as the original message to reverse. The reversal builders encode
	 * into a local variable, so this value survives until the response arrives.
	 */
	private byte[] data;// 发送到后台的报文
	/**
	 * Output of ManagePacker.encodeMacBlock for the latest message; it is hex-encoded and
	 * ECB-encrypted under Template.MAC_NET to give the 8-byte field 64.
	 */
	private byte[] macData;// Mac
	/**
	 * Reassigned on every send, so it refers only to the latest task.
	 */
	private SocketTask socketTask;

	private CustomToast tipsToast;

	// 卡片数据
	private String track2;
	private String icData;// 55域ic数据
	private String cardSeqNum;// 23域卡序列号
	private String expiryDate;// 14域卡有效期
	// ------------------------------------------------

	// 输入密码所需数据
	private String password;// 交易密码
	/**
	 * Hex string from the "encryptMsg" extra; getPassword decrypts it with Template.MAC to recover
	 * the account number and PIN block.
	 */
	private String msg;// 加密的设备信息
	private String macKey;// 加密所需的macKey
	private String pinKey;// 加密所需的pinKey
	// ------------------------------------------------

	private String pinBlockCipher;// 密文pinBlock
	/**
	 * Created only for device type 1, whose listener just shows a toast on timeout.
	 */
	private DeviceDao deviceDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		// getExtras() is read for every device type, so the launching intent must carry extras; a
		// missing "track2" leaves track2 null and the builders then omit field 35.
		track2 = getIntent().getExtras().getString("track2");
		// Sixty seconds with one-second ticks. Ticks are delivered through the main looper after
		// onCreate returns, and every branch below calls setupView first, so the views exist by
		// the first tick.
		mc = new MyCountDown(60 * 1000, 1000);
		mc.start();

		// The device type decides which extras hold the card and PIN data; every branch ends in
		// setupView, which builds and sends the request.
		switch (Constant.SWIPE_DEVICE_TYPE) {
		case 0:
			// Created here only so the unknown-setting notice can be shown; setupView replaces it.
			tipsToast = new CustomToast(this, R.drawable.ic_tips);
			tipsToast.showToast(getString(R.string.unknow_set), 500);
			setupView();
			return;
		case 1:
			// getPassword decrypts msg, so msg must be set before the call. It also writes the
			// account number into Template.ACCOUNT_NUM, which the builders use for field 2 and the
			// PIN block.
			msg = getIntent().getExtras().getString("encryptMsg");
			password = getPassword();

			deviceDao = new DeviceImpl();
			// The listener only reacts to timeouts; a reset result is ignored.
			deviceDao.resetDeviceListener(new EventListener.ResetDeviceListener() {

				@Override
				public void resetDevice(boolean result) {
				}

				@Override
				public void isTimeout(boolean timeout) {
					if (timeout == true)
						tipsToast.showToast(getString(R.string.request_timeout),
								500);

				}
			});

			setupView();
			break;
		case 2:
			// This device hands over the PIN in plain form under the "password" extra.
			password = getIntent().getStringExtra("password");
			setupView();
			break;
		case 3:
			// --------接收sdk传来的PinBlock----
			if(Constant.SWIPE_TRACK_OR_IC==99){
				pinBlockCipher = getIntent().getStringExtra("pinblock");	
				try {
					// The decrypted PIN block, as hex, is stored in password; if decryption
					// throws, password keeps its previous value.
					password = CryptoUtil.byteArr2HexStr(DESede.doubleUnDes(
							pinBlockCipher, Template.KEY));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}else if(Constant.SWIPE_TRACK_OR_IC==100){
				pinBlockCipher = getIntent().getStringExtra("pinblock");//pinBlock
				cardSeqNum=getIntent().getStringExtra("cardSeqNum");//23域卡序列号	
				icData=getIntent().getStringExtra("icData");//Ic数据
				expiryDate=getIntent().getStringExtra("expiryDate");//14域卡有效期
				
			}
			// ---------------------------------------------------
			
		case 4:
		case 5:
			// Case 3 has no break, so it also runs this block. Both branches reassign password
			// from the "password" extra. The IC branch also re-reads track2, icData, cardSeqNum
			// and expiryDate from extras of the same names.
			if(Constant.SWIPE_TRACK_OR_IC==99){
				password = getIntent().getStringExtra("password");
			}else if(Constant.SWIPE_TRACK_OR_IC==100){//插入IC卡的情况
				password = getIntent().getStringExtra("password");
				track2 = getIntent().getStringExtra("track2");
				icData = getIntent().getStringExtra("icData");
				cardSeqNum = getIntent().getStringExtra("cardSeqNum");
				expiryDate = getIntent().getStringExtra("expiryDate");
				Logs.v("============cardSeqNum==========" + cardSeqNum);
			}
			setupView();
			break;
		default:
			setupView();
			break;
		}

	}

	/**
	 * 界面各控件初始化
	 */
	private void setupView() {
		 // Created before any send so the IP/port warning and the socket callbacks have a toast to
		 // use.
		 tipsToast = new CustomToast(this, R.drawable.ic_tips);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		contact = (ImageView) findViewById(R.id.contact);
		line = (ImageView) findViewById(R.id.line);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		swipeContinue = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		// onClick handles only swipe_continue, so clicks on contact have no effect.
		contact.setOnClickListener(this);
		swipeContinue.setOnClickListener(this);

		Logs.v("----------Template.SWIPE_AIM------------"
				+ Template.SWIPE_AIM);

		// Selects exactly one action from Template.SWIPE_AIM; an aim matching none of the three
		// branches sends nothing and leaves the countdown to end the screen.
		try {// 解析8583：执行刷卡交易
			if (Template.SWIPE_AIM == Template.AIM_PURCHASE) {// 1-1 刷卡交易
				if(Constant.SWIPE_TRACK_OR_IC==100){//1-1-1 刷IC卡消费
					
					//刷卡，插卡都是8583格式封包,不同的是ic卡中多了55域ic数据
					byte[] pin52=null;
					// Device 3 delivers the PIN block encrypted under Template.KEY, so it is
					// decrypted before caculatePIN re-encrypts it for field 52; devices 4 and 5
					// supply password. For any other device type pin52 is still null when it
					// reaches tradBillIc.
					if(Constant.SWIPE_DEVICE_TYPE==3){
						byte[] pinBlockPlain = DESede.doubleUnDes(pinBlockCipher, Template.KEY);
						pin52 = CryptoUtil.caculatePIN(pinBlockPlain,
								Template.PIN_NET, Template.ACCOUNT_NUM);
					}else if(Constant.SWIPE_DEVICE_TYPE==4||
							Constant.SWIPE_DEVICE_TYPE==5){
						pin52 = CryptoUtil.caculatePIN(password,
								Template.PIN_NET, Template.ACCOUNT_NUM);
					}
					tradBillIc(pin52);
					
				}else{//1-1-2 刷磁条卡消费
					// Any value other than 100, including 99, takes the magnetic-stripe purchase
					// path.
					tradBill();
				}
			} else if (Template.SWIPE_AIM == Template.AIM_QUERY) {// 1-2
																	// 执行查询余额
				if(Constant.SWIPE_TRACK_OR_IC==100){//1-2-1 刷IC卡查询余额
					
					//刷卡，插卡都是8583格式封包,不同的是ic卡中多了55域ic数据
					byte[] pin52=null;
					if(Constant.SWIPE_DEVICE_TYPE==3){
						byte[] pinBlockPlain = DESede.doubleUnDes(pinBlockCipher, Template.KEY);
						pin52 = CryptoUtil.caculatePIN(pinBlockPlain,
								Template.PIN_NET, Template.ACCOUNT_NUM);
					}else if(Constant.SWIPE_DEVICE_TYPE==4||
							Constant.SWIPE_DEVICE_TYPE==5){
						pin52 = CryptoUtil.caculatePIN(password,
								Template.PIN_NET, Template.ACCOUNT_NUM);
					}
					queryBalanceIc(pin52);
					
				}else if(Constant.SWIPE_TRACK_OR_IC==99){//1-2-2 刷磁条卡查询余额
					 // When SWIPE_TRACK_OR_IC is neither 99 nor 100 no query is sent, and only the
					 // countdown ends the screen.
					 queryBalance();
				}
				
			} else if (Template.SWIPE_AIM == Template.AIM_DELETE) {// 1-3 删除历史交易
				// Sends nothing over the network; it only queries the local purchase table.
				deletePurchase();
			}
		} catch (Exception e) {// 拦截执行交易之前的异常
			Logs.v("e:" + e.toString());
			setFailView(getString(R.string.exception));
		}

	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.swipe_continue:
			// The continue button, shown only in the failure view, returns to the menu and closes
			// this screen.
			i = new Intent(this, MenuActivity.class);
			startActivity(i);
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the shared Template.operate_timeout to -1 each time this screen comes to the
		// front.
		Template.operate_timeout = -1;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key keeps the user on this screen while a request may be in flight.
		// Leaving is possible only through the continue button or a screen change started by a
		// callback.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Drives the on-screen seconds and turns a missing response into a timeout failure; it reads
	 * the views bound in setupView and the outer mc field.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division floors, so 59,400 ms remaining shows as 59.
			long left = millisUntilFinished / 1000;
			second.setText("" + left);
			// Timeout is declared when 1 second remains, not 0. cancel stops further ticks, so
			// this shows the failure view about a second before onFinish would run.
			if (left == 1) {
				mc.cancel();
				tradeTitle.setVisibility(View.INVISIBLE);
				countDownLabel.setVisibility(View.INVISIBLE);
				second.setVisibility(View.INVISIBLE);
				secondLabel.setVisibility(View.INVISIBLE);
				line.setVisibility(View.INVISIBLE);
				failLabel.setVisibility(View.VISIBLE);
				swipeContinue.setVisibility(View.VISIBLE);
				transactionResult.setVisibility(View.VISIBLE);
				failReason.setVisibility(View.VISIBLE);
				failReason.setText("网络超时");
			}
		}

		@Override
		public void onFinish() {
			// Reached only if the timer is not cancelled at the tick that shows 1.
			second.setText("0");
			mc.cancel();

		}
	}

	//---------------- IC卡查询余额 采用8583格式封包--有密码-----------------------------------
	private void queryBalanceIc(byte[] pin52){
		// Builds a 0100 balance query for an inserted IC card, MACs it and sends it;
		// queryBalanceCallback handles the answer.
		Logs.v("------------调用ic查询功能---------------");
		try {
			List<Field> list = new ArrayList<Field>();
			list.add(new Field(0, "0100"));// 消息类型
			Logs.v("0---交易类型：" + "0100");

			// field 2 PAN Account Number //取出卡号
			list.add(new Field(2, Template.ACCOUNT_NUM));

			// The trace number is shared and persisted. Each message built in this class,
			// including reversals, consumes the next value, even when the send is later abandoned
			// for a missing IP or port.
			int track = Integer.parseInt(Template.TRACK_NUM);// 交易流水号
			track++;
			if (track > 999999) {
				track = 1;
			}
			// Wraps past 999999 and pads to six digits: "000041" becomes "000042", and "999999"
			// becomes 1000000, then 1, giving "000001".
			Template.TRACK_NUM = String.format("%06d", track);
			// The trace number is saved under the key "batchNum" so the sequence continues after a
			// restart.
			AndroidUtils.saveStringByKey(context, "batchNum",
					Template.TRACK_NUM);// 更新存储的流水号batchNum
			list.add(new Field(3, "310000"));// 交易处理码
			Logs.v("3---交易处理码：" + "310000");

			// field11 System Trace Number 终端流水号 客户端自动生成
			list.add(new Field(11, Template.TRACK_NUM));
			Logs.v("11----流水号：" + Template.TRACK_NUM);

			// 14域
			if (expiryDate != null) {
				// Field 14 is sent only when the expiry is exactly four characters; otherwise it
				// is omitted, not padded.
				if (!TextUtils.isEmpty(expiryDate) && expiryDate.length() == 4)
					list.add(new Field(14, expiryDate)); // 卡有效期

			}
			// 22域
			list.add(new Field(22, "051")); // 卡输入方式码；
			Logs.v("22----服务点输入方式码：" + "051");

			// 23域卡序列号
			if (!TextUtils.isEmpty(cardSeqNum)) {
				// The sequence number gets a "00" prefix, so "01" is sent as "0001"; an empty or
				// null value omits field 23.
				list.add(new Field(23, "00" + cardSeqNum));
				Logs.v("23----卡序列号：" + "00" + cardSeqNum);
			}

			// 25域服务点条件码
			list.add(new Field(25, "00"));
			Logs.v("25----服务点条件码：" + "00");

			// 26域服务点PIN获取码
			list.add(new Field(26, "12"));
			Logs.v("26----服务点PIN获取码：" + "12");

			// 二磁道等效信息

			if (track2 != null) {
				list.add(new Field(35, track2));
			}

			// Field 41 Card Acceptor Terminal Id 终端号

			list.add(new Field(41, Template.TERMINAL_NUM));
			Logs.v("41----终端号：" + Template.TERMINAL_NUM);

			// Field 42 Card Acceptor Identification Code 商户号

			list.add(new Field(42, Template.SHOP_NUM));
			Logs.v("42----商户号：" + Template.SHOP_NUM);
			// field49人民币
			list.add(new Field(49, Template.RMB_CN));
			Logs.v("49----人民币：" + Template.RMB_CN);
			//domain 52
			list.add(new Field(52, pin52, 0,8));
			// field53安全控制信息
			list.add(new Field(53,  "2600000000000000"));
			Logs.v("53----安全控制信息：" + "2600000000000000");

			// icData is a hex string and is sent as raw bytes with its full length, so the builder
			// depends on the IC extra being present.
			byte[] field55  = CryptoUtil.hexString2ByteArray(icData);
			list.add(new Field(55, field55, 0, field55.length));

			// field 56 批次号
			list.add(new Field(56, Template.BATCH_NUM));
			Logs.v("56----批次号：" + Template.BATCH_NUM);

			// field60 自定义域
			String data60 = "01" + Template.BATCH_NUM + "00560";
			// Plain concatenation: with BATCH_NUM "000001" this gives "0100000100560".
			list.add(new Field(60, data60));
			Logs.v("60-----data60：" + data60);

			// 64域MAC，先占位，计算后替换
			byte[] mac64 = { 0, 0, 0, 0, 0, 0, 0, 0 };
			// An 8-byte zero placeholder, so field 64 sits in the list when the MAC block is
			// encoded; it is replaced below.
			list.add(new Field(64,  mac64, 0, 8));

			// This first encoding is only printed for logging; data is overwritten once the real
			// MAC is known.
			data = ManagePacker.encode(list, null);
			ManagePacker.print(ManagePacker.decode(data));
			macData = ManagePacker.encodeMacBlock(list, null);

			// The MAC block is hex-encoded and ECB-encrypted under Template.MAC_NET; the first 8
			// bytes of the result become field 64.
			mac64 = CryptoUtil.ecbEncrypt(
					CryptoUtil.byteArr2HexStr(macData), Template.MAC_NET);

			// Field 64 was added last, so removing it and appending the new one leaves it in the
			// same last position; the loop then ends because i reaches the list size.
			for (int i = 0; i < list.size(); i++) {// 替换计算后的值，生成报文字符串data
				if (list.get(i).getM_idx() == 64) {
					list.remove(i);
					list.add(new Field(64, mac64, 0, 8));
				}
			}
			Logs.v("64-------byte64:" + CryptoUtil.byteArr2HexStr(mac64));
			data = ManagePacker.encode(list, null);

			ManagePacker.print(ManagePacker.decode(data));

			// Host and port come from stored settings; an empty host or a port of 0 stops the send
			// after the toast.
			String ip = AndroidUtils.getStringByKey(context, "ip");
			int port = AndroidUtils.getIntByKey(context, "port");

			if (ip == null || ip.equals("") || port == 0) {
				tipsToast.showToast(getString(R.string.please_setup_ip_and_port),
						500);
				return;
			}
			// The socket task sends data and reports the outcome to queryBalanceCallback.
			socketTask = new SocketTask(this, queryBalanceCallback, data, ip,
					port);
			socketTask.execute("");
		} catch (Exception e) {
			// Any build or parse error is only logged, so the screen stays in progress until the
			// countdown shows the timeout.
			e.printStackTrace();
		}

	}
	
	// ---------------磁条卡查询余额 采用8583格式封包-----------------------------------
	private void queryBalance() {
		// Magnetic-stripe balance query. Unlike the IC version it has no fields 3, 22–26, 53, 55
		// or 60, adds operator number field 63, and computes the PIN block itself.
		Logs.v("------------调用查询功能---------------");

		try {
			List<Field> list = new ArrayList<Field>();
			list.add(new Field(0, "0100"));// 消息类型

			// field 2 PAN Account Number //取出卡号
			list.add(new Field(2, Template.ACCOUNT_NUM));

			int track = Integer.parseInt(Template.TRACK_NUM);// 交易流水号
			track++;
			if (track > 999999) {
				track = 1;
			}
			Template.TRACK_NUM = String.format("%06d", track);
			AndroidUtils.saveStringByKey(context, "batchNum",
					Template.TRACK_NUM);// 更新存储的流水号batchNum

			// field11 System Trace Number 终端流水号 客户端自动生成
			list.add(new Field(11, Template.TRACK_NUM));

			// 14域
			if (expiryDate != null
					&& (!TextUtils.isEmpty(expiryDate) && expiryDate.length() == 4)) {
				list.add(new Field(14, expiryDate)); // 卡有效期
			}

			// 二磁道等效信息
			if (track2 != null) {
				list.add(new Field(35, track2));
			}

			// Field 41 Card Acceptor Terminal Id 终端号

			list.add(new Field(41, Template.TERMINAL_NUM));

			// Field 42 Card Acceptor Identification Code 商户号

			list.add(new Field(42, Template.SHOP_NUM));
			// field49人民币
			list.add(new Field(49, Template.RMB_CN));
			byte[] pin52;

			// Device 3 has its PIN block decrypted from pinBlockCipher first; every other device
			// type uses password directly.
			if (Constant.SWIPE_DEVICE_TYPE == 3) {
				byte[] pinBlockPlain = DESede.doubleUnDes(pinBlockCipher, Template.KEY);
				pin52 = CryptoUtil.caculatePIN(pinBlockPlain, Template.PIN_NET,
						Template.ACCOUNT_NUM);
			}else{
				pin52 = CryptoUtil.caculatePIN(password, Template.PIN_NET,
						Template.ACCOUNT_NUM);
			}

			// domain 52
			list.add(new Field(52,  pin52, 0, 8));

			// field 56 批次号
			list.add(new Field(56, Template.BATCH_NUM));

			// field63
			list.add(new Field(63, Template.OPERATOR_NUM));

			// 64域MAC，先占位，计算后替换
			byte[] mac64 = { 0, 0, 0, 0, 0, 0, 0, 0 };
			list.add(new Field(64, mac64, 0, 8));

			data = ManagePacker.encode(list, null);

			ManagePacker.print(ManagePacker.decode(data));

			macData = ManagePacker.encodeMacBlock(list, null);

			// Logs the zero placeholder, not the MAC.
			Logs.v("byte64====" + CryptoUtil.byteArr2HexStr(mac64));

			mac64 = CryptoUtil.ecbEncrypt(
					CryptoUtil.byteArr2HexStr(macData), Template.MAC_NET);

			for (int i = 0; i < list.size(); i++) {// 替换计算后的值，生成报文字符串data
				if (list.get(i).getM_idx() == 64) {
					list.remove(i);
					list.add(new Field(64,  mac64,0,8));
				}
			}
			data = ManagePacker.encode(list, null);
			ManagePacker.print(ManagePacker.decode(data));

			String ip = AndroidUtils.getStringByKey(context, "ip");
			int port = AndroidUtils.getIntByKey(context, "port");

			if (ip == null || ip.equals("") || port == 0) {
				tipsToast.showToast(getString(R.string.please_setup_ip_and_port),
						500);
				return;
			}
			socketTask = new SocketTask(this, queryBalanceCallback, data, ip,
					port);
			socketTask.execute("");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	//----------------IC卡消费冲正 采用8583格式封包---------------------------------------------
	private void tradeBackIc(byte[] originData, boolean isTimeout) {
		// Builds a 0400 reversal of an IC purchase from the request that was sent, not from the
		// response, then MACs it and sends it to tradBackApiCallbackRoot.
		Logs.v("------------调用IC卡消费冲正---------------");

		try {
			// originData is the encoded purchase request kept in data; its decoded fields supply
			// most of the reversal.
			Map<Integer, Field> result = ManagePacker.decode(originData);// 接收原报文用于冲正

			List<Field> list = new ArrayList<Field>();
			String tag = "0400";// 冲正交易类型
			list.add(new Field(0, tag));

			list.add(new Field(2,  Template.ACCOUNT_NUM));

			// Fields 3, 4, 22, 25, 41, 42, 55, 56 and 11 are read without a null check. If any is
			// absent, the resulting exception is caught below and no reversal is sent.
			list.add(new Field(3,  result.get(3).getM_str()));
			list.add(new Field(4, result.get(4).getM_str()));

			int track = Integer.parseInt(Template.TRACK_NUM);// 交易流水号
			track++;
			if (track > 999999) {
				track = 1;
			}
			Template.TRACK_NUM = String.format("%06d", track);
			AndroidUtils.saveStringByKey(context, "batchNum",
					Template.TRACK_NUM);// 更新存储的流水号batchNum
			// The reversal carries a new trace number; the original one travels in field 61.
			list.add(new Field(11, Template.TRACK_NUM));
			if (result.get(14) != null)
				list.add(new Field(14,  result.get(14).getM_str()));
			list.add(new Field(22, result.get(22).getM_str()));

			if (result.get(23) != null)
				list.add(new Field(23,  result.get(23).getM_str()));
			list.add(new Field(25, result.get(25).getM_str()));
			if (result.get(38) != null)
				list.add(new Field(38, result.get(38).getM_str()));

			// A network failure marks field 39 as "98". Otherwise field 39 is copied only if the
			// original message contained it.
			if (isTimeout) {
				list.add(new Field(39, "98"));
			} else {
				if (result.get(39) != null)
					list.add(new Field(39, result.get(39).getM_str()));// 原交易的第39域请求码返回结果
			}
			list.add(new Field(41, result.get(41).getM_str()));// 第41域终端号
			list.add(new Field(42, result.get(42).getM_str()));
			list.add(new Field(49, Template.RMB_CN));// 人民币

			// The IC data is copied as binary from the original request rather than re-read from
			// icData.
			byte[] field55 = result.get(55).getM_bin();
			list.add(new Field(55, field55, 0, field55.length));

			list.add(new Field(56, Template.BATCH_NUM));// 批次号

			// With BATCH_NUM "000001" this gives "22000001000500", the same value the IC purchase
			// sends.
			String data60 = "22" + Template.BATCH_NUM + "000500";
			list.add(new Field(60, data60));

			// Original batch plus original trace number: "000001" and "000042" give
			// "000001000042".
			String field61 = result.get(56).getM_str() + result.get(11).getM_str();
			list.add(new Field(61, field61.trim()));

			byte[] mac64 = { 0, 0, 0, 0, 0, 0, 0, 0 };
			list.add(new Field(64, mac64,0,8));

			// A local array keeps data, the original purchase, unchanged.
			byte[] reversalData = ManagePacker.encode(list, null);
			ManagePacker.print(ManagePacker.decode(reversalData));
			macData = ManagePacker.encodeMacBlock(list, null);
			Logs.v("byte64====" + CryptoUtil.byteArr2HexStr(mac64));

			mac64 = CryptoUtil.ecbEncrypt(
					CryptoUtil.byteArr2HexStr(macData), Template.MAC_NET);

			Logs.v("byte64====" + CryptoUtil.byteArr2HexStr(mac64));

			for (int i = 0; i < list.size(); i++) {// 替换计算后的值，生成报文字符串data
				if (list.get(i).getM_idx() == 64) {
					list.remove(i);
					list.add(new Field(64,  mac64,0,8));
				}
			}

			reversalData = ManagePacker.encode(list, null);
			ManagePacker.print(ManagePacker.decode(reversalData));
			String ip = AndroidUtils.getStringByKey(context, "ip");
			int port = AndroidUtils.getIntByKey(context, "port");

			if (ip == null || ip.equals("") || port == 0) {
				tipsToast.showToast(getString(R.string.please_setup_ip_and_port),
						500);
				return;
			}
			socketTask = new SocketTask(this, tradBackApiCallbackRoot, reversalData, ip,
					port);
			socketTask.execute("");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// ----------------磁条卡消费冲正 采用8583格式封包---------------------------------------------

	private void tradeBack(byte[] originData, boolean isTimeout) {
		// Magnetic-stripe reversal. It takes only fields 14, 39, 56 and 11 from the original; the
		// amount, terminal and shop numbers come from current application state.
		Logs.v("------------调用磁条卡消费冲正---------------");

		try {
			Map<Integer, Field> result = ManagePacker.decode(originData);// 接收原报文用于冲正

			List<Field> list = new ArrayList<Field>();
			String tag = "0400";// 冲正交易类型
			list.add(new Field(0, tag));

			list.add(new Field(2,Template.ACCOUNT_NUM));

			// The amount is re-read from the application and re-formatted, so it matches the
			// original only if the stored amount has not changed since the purchase.
			float money = Float.parseFloat(PosApplication.getInstance()
					.getAmount());
			list.add(new Field(4, createMoneyString(money)));

			int track = Integer.parseInt(Template.TRACK_NUM);// 交易流水号
			track++;
			if (track > 999999) {
				track = 1;
			}
			Template.TRACK_NUM = String.format("%06d", track);
			AndroidUtils.saveStringByKey(context, "batchNum",
					Template.TRACK_NUM);// 更新存储的流水号batchNum
			list.add(new Field(11, Template.TRACK_NUM));
			if (result.get(14) != null)
				list.add(new Field(14, result.get(14).getM_str()));

			if (isTimeout) {
				list.add(new Field(39, "98"));
			} else {
				if (result.get(39) != null)
					list.add(new Field(39, result.get(39).getM_str()));// 原交易的第39域请求码返回结果
			}
			// Terminal and shop ids come from Template rather than the original message.
			list.add(new Field(41, Template.TERMINAL_NUM));// 第41域终端号
			list.add(new Field(42, Template.SHOP_NUM));
			list.add(new Field(49, Template.RMB_CN));// 人民币

			list.add(new Field(56, Template.BATCH_NUM));// 批次号

			// Same original batch-plus-trace value as the IC reversal, e.g. "000001" + "000042".
			String field61 = result.get(56).getM_str() + result.get(11).getM_str();
			list.add(new Field(61, field61.trim()));

			byte[] mac64 = { 0, 0, 0, 0, 0, 0, 0, 0 };
			list.add(new Field(64,mac64,0,8));

			byte[] reversalData = ManagePacker.encode(list, null);
			ManagePacker.print(ManagePacker.decode(reversalData));
			macData = ManagePacker.encodeMacBlock(list, null);
			Logs.v("byte64====" + CryptoUtil.byteArr2HexStr(mac64));

			mac64 = CryptoUtil.ecbEncrypt(
					CryptoUtil.byteArr2HexStr(macData), Template.MAC_NET);

			Logs.v("byte64====" + CryptoUtil.byteArr2HexStr(mac64));

			for (int i = 0; i < list.size(); i++) {// 替换计算后的值，生成报文字符串data
				if (list.get(i).getM_idx() == 64) {
					list.remove(i);
					list.add(new Field(64,  mac64,0,8));
				}
			}

			reversalData = ManagePacker.encode(list, null);
			ManagePacker.print(ManagePacker.decode(reversalData));
			String ip = AndroidUtils.getStringByKey(context, "ip");
			int port = AndroidUtils.getIntByKey(context, "port");

			if (ip == null || ip.equals("") || port == 0) {
				tipsToast.showToast(getString(R.string.please_setup_ip_and_port),
						500);
				return;
			}
			socketTask = new SocketTask(this, tradBackApiCallbackRoot, reversalData, ip,
					port);
			socketTask.execute("");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// ----------------IC卡消费 采用8583格式封包 有密码---------------------------------------
	private void tradBillIc(byte[] pin52) {

		// Builds the 0200 IC purchase with the supplied field 52 PIN block, MACs it and sends it;
		// the answer goes to tradCallbackRoot, which may trigger tradeBackIc with data.
		try {
			List<Field> list = new ArrayList<Field>();
			list.add(new Field(0, "0200"));// 消息类型

			// field 2 PAN Account Number //取出卡号
			list.add(new Field(2, Template.ACCOUNT_NUM));
			// 处理码
			list.add(new Field(3, "000000"));

			// Float.parseFloat throws on a non-numeric or null amount, and the catch below then
			// abandons the send.
			float money = Float.parseFloat(PosApplication.getInstance()
					.getAmount());

			list.add(new Field(4,  createMoneyString(money)));

			// Same shared trace-number increment as the other builders, e.g. "000099" becomes
			// "000100".
			int track = Integer.parseInt(Template.TRACK_NUM);// 交易流水号
			track++;
			if (track > 999999) {
				track = 1;
			}
			Template.TRACK_NUM = String.format("%06d", track);
			list.add(new Field(11,Template.TRACK_NUM));
			// 存储的流水号batchNum
			AndroidUtils.saveStringByKey(context, "batchNum",
					Template.TRACK_NUM);
			// 14域
			if (expiryDate != null) {
				if (!TextUtils.isEmpty(expiryDate) && expiryDate.length() == 4)
					list.add(new Field(14, expiryDate)); // 卡有效期

			}
			// 22域
			list.add(new Field(22, "051")); // 卡输入方式码；

			// 23域卡序列号
			if (!TextUtils.isEmpty(cardSeqNum)) {
				list.add(new Field(23, "00" + cardSeqNum));
				Logs.v("23----卡序列号：" + "00" + cardSeqNum);}

			// 25域服务点条件码
			list.add(new Field(25, "00"));
			Logs.v("25----服务点条件码：" + "00");

			// 26域服务点PIN获取码
			list.add(new Field(26, "12"));

			// 二磁道等效信息
			if (track2 != null) {
				list.add(new Field(35, track2));
			}

			// Field 41 Card Acceptor Terminal Id 终端号
			list.add(new Field(41, Template.TERMINAL_NUM));

			// Field 42 Card Acceptor Identification Code 商户号
			list.add(new Field(42, Template.SHOP_NUM));
			// field49人民币
			list.add(new Field(49, Template.RMB_CN));

			// domain 52
			list.add(new Field(52,  pin52, 0, 8));
			// field53安全控制信息
			list.add(new Field(53,  "2600000000000000"));
			Logs.v("53----安全控制信息：" + "2600000000000000");

			byte[] field55  = CryptoUtil.hexString2ByteArray(icData);
			list.add(new Field(55,  field55, 0, field55.length));

			// field 56 批次号
			list.add(new Field(56, Template.BATCH_NUM));

			// field60 自定义域
			String data60 = "22" + Template.BATCH_NUM + "000500";
			list.add(new Field(60, data60));

			// field 62
			if (Template.USE_T0) {
				// Field 62 is "01" when Template.USE_T0 is set and "00" otherwise;
				// savePurchaseToDB records that flag and clears it after a success.
				list.add(new Field(62,  "01"));
			} else {
				list.add(new Field(62, "00"));
			}

			// 64域MAC，先占位，计算后替换
			byte[] mac64 = { 0, 0, 0, 0, 0, 0, 0, 0 };
			list.add(new Field(64, mac64, 0, 8));

			data = ManagePacker.encode(list, null);

			ManagePacker.print(ManagePacker.decode(data));

			macData = ManagePacker.encodeMacBlock(list, null);

			Logs.v("byte64====" + CryptoUtil.byteArr2HexStr(mac64));

			mac64 = CryptoUtil.ecbEncrypt(
					CryptoUtil.byteArr2HexStr(macData), Template.MAC_NET);

			Logs.v("byte64====" + CryptoUtil.byteArr2HexStr(mac64));

			for (int i = 0; i < list.size(); i++) {// 替换计算后的值，生成报文字符串data
				if (list.get(i).getM_idx() == 64) {
					list.remove(i);
					list.add(new Field(64,  mac64,0,8));
				}
			}

			data = ManagePacker.encode(list, null);

			ManagePacker.print(ManagePacker.decode(data));

			String ip = AndroidUtils.getStringByKey(context, "ip");
			int port = AndroidUtils.getIntByKey(context, "port");

			if (ip == null || ip.equals("") || port == 0) {
				tipsToast.showToast(getString(R.string.please_setup_ip_and_port),
						500);
				return;
			}
			// Purchases report to tradCallbackRoot, which saves the record on "00" and reverses on
			// "A0" or on a network failure.
			socketTask = new SocketTask(this, tradCallbackRoot, data, ip, port);
			socketTask.execute("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ----------------磁条卡消费 采用8583格式封包----------------------------------
	private void tradBill() {
		// Magnetic-stripe purchase: no fields 3, 22–26, 53, 55 or 60, but it adds the operator
		// number in field 63 and computes the PIN block itself.
		try {
			List<Field> list = new ArrayList<Field>();
			list.add(new Field(0, "0200"));// 消息类型

			// field 2 PAN Account Number //取出卡号
			list.add(new Field(2, Template.ACCOUNT_NUM));
			float money = Float.parseFloat(PosApplication.getInstance()
					.getAmount());

			list.add(new Field(4, createMoneyString(money)));

			int track = Integer.parseInt(Template.TRACK_NUM);// 交易流水号
			track++;
			if (track > 999999) {
				track = 1;
			}
			Template.TRACK_NUM = String.format("%06d", track);
			list.add(new Field(11, Template.TRACK_NUM));
			// 存储的流水号batchNum
			AndroidUtils.saveStringByKey(context, "batchNum",
					Template.TRACK_NUM);
			// TextUtils.isEmpty also covers null, so no separate null check is needed before
			// length().
			if (!TextUtils.isEmpty(expiryDate)
					&& expiryDate.length() == 4)
				list.add(new Field(14, expiryDate)); // 卡有效期

			// 二磁道等效信息
			if (track2 != null) {
				list.add(new Field(35, track2));
			}

			// Field 41 Card Acceptor Terminal Id 终端号
			list.add(new Field(41, Template.TERMINAL_NUM));

			// Field 42 Card Acceptor Identification Code 商户号
			list.add(new Field(42, Template.SHOP_NUM));
			// field49人民币
			list.add(new Field(49, Template.RMB_CN));
			// domain 52
			byte[] pin52;
			// Device 3 has its PIN block decrypted from pinBlockCipher; every other device type,
			// including 1 and 2, uses password.
			if (Constant.SWIPE_DEVICE_TYPE == 3) {
				byte[] pinBlockPlain = DESede.doubleUnDes(pinBlockCipher, Template.KEY);
				pin52 = CryptoUtil.caculatePIN(pinBlockPlain, Template.PIN_NET,
						Template.ACCOUNT_NUM);
			} else {
				pin52 = CryptoUtil.caculatePIN(password, Template.PIN_NET,
						Template.ACCOUNT_NUM);
			}

			list.add(new Field(52,  pin52,0,8));

			// field 56 批次号
			list.add(new Field(56, Template.BATCH_NUM));
			// field 62
			if (Template.USE_T0) {
				list.add(new Field(62,"01"));
			} else {
				list.add(new Field(62,  "00"));
			}

			// field63
			list.add(new Field(63, Template.OPERATOR_NUM));

			// 64域MAC，先占位，计算后替换
			byte[] mac64 = { 0, 0, 0, 0, 0, 0, 0, 0 };
			list.add(new Field(64,  mac64,0,8));

			data = ManagePacker.encode(list, null);

			ManagePacker.print(ManagePacker.decode(data));

			macData = ManagePacker.encodeMacBlock(list, null);

			Logs.v("byte64====" + CryptoUtil.byteArr2HexStr(mac64));

			mac64 = CryptoUtil.ecbEncrypt(
					CryptoUtil.byteArr2HexStr(macData), Template.MAC_NET);

			Logs.v("byte64====" + CryptoUtil.byteArr2HexStr(mac64));

			// Field 64 is the last entry, so the swap keeps it last and the loop ends right after.
			for (int i = 0; i < list.size(); i++) {// 替换计算后的值，生成报文字符串data
				if (list.get(i).getM_idx() == 64) {
					list.remove(i);
					list.add(new Field(64,  mac64,0,8));
				}
			}

			data = ManagePacker.encode(list, null);

			ManagePacker.print(ManagePacker.decode(data));

			String ip = AndroidUtils.getStringByKey(context, "ip");
			int port = AndroidUtils.getIntByKey(context, "port");

			if (ip == null || ip.equals("") || port == 0) {
				tipsToast.showToast(getString(R.string.please_setup_ip_and_port),
						500);
				return;
			}
			socketTask = new SocketTask(this, tradCallbackRoot, data, ip, port);
			socketTask.execute("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 冲正报文回调
	private SocketAPICallbackRoot tradBackApiCallbackRoot = new SocketAPICallbackRoot() {

		// Reversal responses are only logged; they do not change the screen, which is already in
		// the failure view.
		@Override
		public void onstart(ProgressDialog mProgressDialog) {

		}

		@Override
		public void onSucess(String result, ProgressDialog mProgressDialog) {
			// The response arrives as a hex string and is converted to bytes before decoding.
			Logs.v("---onSucess------response------");
			try {
				ManagePacker.print(ManagePacker.decode(CryptoUtil
						.hexString2ByteArray(result)));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onFailure(String errmes, ProgressDialog mProgressDialog) {

			// A failed reversal only shows a toast; nothing retries it.
			tipsToast.showToast(errmes, 500);
		}

	};
	// 消费报文回调
	private SocketAPICallbackRoot tradCallbackRoot = new SocketAPICallbackRoot() {

		@Override
		public void onstart(ProgressDialog mProgressDialog) {

		}

		@Override
		public void onSucess(String result, ProgressDialog mProgressDialog) {
			// Field 39 of the decoded response selects the outcome: "00" is success, "A0" triggers
			// a reversal, anything else is shown as an error.
			Logs.v("---onSucess------response------");
			try {
				Map<Integer, Field> fieldMap = ManagePacker
						.decode(CryptoUtil.hexString2ByteArray(result));
				ManagePacker.print(fieldMap);
				Logs.v("----------fieldMap.get(39)----------"
						+ fieldMap.get(39));

				if (fieldMap.get(39) != null
						&& fieldMap.get(39).getM_str().equals("00")) {
					// The record is saved before leaving, so response fields 11, 2, 4 and 37 must
					// be present; a missing one throws, the catch below logs it, and the screen
					// stays in progress.
					savePurchaseToDB(result, fieldMap);
					mc.cancel();
					Intent i = new Intent(Trading.this, SignScreen.class);
					Logs.v("-------------key---------------"
							+ fieldMap.get(37).getM_str());
					// The retrieval reference from field 37 is passed to the signature screen
					// under "data37".
					i.putExtra("data37", fieldMap.get(37).getM_str());
					startActivity(i);
					finish();
				} else if (fieldMap.get(39) != null
						&& fieldMap.get(39).getM_str().equals("A0")) {
					// 调用冲正
					if(Constant.SWIPE_TRACK_OR_IC==100){
						// Reverses the request still held in data, with isTimeout false so the
						// original field 39 is kept if present.
						tradeBackIc(data, false);
					}else{
						tradeBack(data, false);
					}
					
					setFailView(ErrorType.getErrorMsg(fieldMap.get(39)
							.getM_str()));
				} else {
					// Field.textOf reads field 39 for the error lookup, so a response without
					// field 39 also ends in the failure view.
					setFailView(ErrorType.getErrorMsg(Field.textOf(fieldMap, 39, null)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onFailure(String errmes, ProgressDialog mProgressDialog) {
			Logs.v("---onFailure------errmes------" + errmes);

			// The failure view is shown before the reversal is built; the reversal then marks
			// field 39 as "98".
			setFailView(errmes);
			// 调用冲正
			if (Constant.SWIPE_TRACK_OR_IC == 100) {
				tradeBackIc(data, true);
			} else {
				tradeBack(data, true);
			}
		}

	};

	// 查询报文回调
	private SocketAPICallbackRoot queryBalanceCallback = new SocketAPICallbackRoot() {

		@Override
		public void onstart(ProgressDialog mProgressDialog) {
		}

		@Override
		public void onSucess(String result, ProgressDialog mProgressDialog) {
			Logs.v("---onSucess------response------");
			try {
				// The response is decoded twice, once for logging and once for the map used below.
				ManagePacker.print(ManagePacker.decode(CryptoUtil
						.hexString2ByteArray(result)));
				Map<Integer, Field> fieldMap = ManagePacker
						.decode(CryptoUtil.hexString2ByteArray(result));
				if (fieldMap.get(39) != null
						&& fieldMap.get(39).getM_str().equals("00")) {
					mc.cancel();

					Intent i = new Intent(Trading.this, BalanceActivity.class);
					// Field 54 is passed unchanged to BalanceActivity; if it is absent, the
					// exception is caught and the screen stays in progress.
					i.putExtra("string54", fieldMap.get(54).getM_str()); // 54域的值（余额）

					startActivity(i);
					finish();
				} else {
					setFailView(ErrorType.getErrorMsg(Field.textOf(fieldMap, 39, null)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(String errmes, ProgressDialog mProgressDialog) {
			// A network failure on a query shows the error; no reversal is needed for a query.
			setFailView(errmes);
		}

	};

	/**
	 * 获取Password明文
	 * 
	 * @return String
	 */
	private String getPassword() {
		// Returns "" when the message cannot be decrypted and "000000" when no PIN was entered. As
		// a side effect it sets macKey, pinKey and Template.ACCOUNT_NUM.
		String passwordString = "";
		macKey = Template.MAC;
		pinKey = Template.PIN;

		byte[] crypt = Template.hexString2ByteArray(msg);
		byte[] trackData = null;
		try {
			// The hex length of the key selects the cipher: 16 characters is single DES, 48 is
			// triple DES, 32 is double length. Any other length leaves trackData null.
			if (macKey.length() == 16) {
				trackData = DESede.desDecrypt(crypt,
						Template.hexString2ByteArray(macKey));
			} else if (macKey.length() == 48) {
				trackData = DESede.threeDecrypt(crypt,
						Template.hexString2ByteArray(macKey));
			} else if (macKey.length() == 32) {
				// Double length runs decrypt with the first half, encrypt with the second, then
				// decrypt with the first again.
				String mac1 = macKey.substring(0, macKey.length() / 2);
				String mac2 = macKey.substring(macKey.length() / 2,
						macKey.length());
				byte[] descrypt1 = DESede.desDecrypt(crypt,
						Template.hexString2ByteArray(mac1));
				byte[] encrypt = DESede.desEncrypt(descrypt1,
						Template.hexString2ByteArray(mac2));
				trackData = DESede.desDecrypt(encrypt,
						Template.hexString2ByteArray(mac1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Filled with 0x20 so that a message without PIN bytes leaves eight spaces, which the
		// check at the end treats as no PIN.
		byte[] pinBlock = new byte[8];

		pinBlock[0] = (byte) 0x20;
		pinBlock[1] = (byte) 0x20;
		pinBlock[2] = (byte) 0x20;
		pinBlock[3] = (byte) 0x20;
		pinBlock[4] = (byte) 0x20;
		pinBlock[5] = (byte) 0x20;
		pinBlock[6] = (byte) 0x20;
		pinBlock[7] = (byte) 0x20;
		int j = 0;
		int count = 0;
		if (trackData != null) {
			StringBuffer descryptMsg = new StringBuffer();
			for (int i = 0; i < trackData.length; i++) {
				int t = trackData[i] & 0xff;
				// Once five '|' separators have been counted, the next 8 bytes are copied as the
				// PIN block whatever their value, so a 0x7C byte inside the block does not count
				// as a separator.
				if (count == 5 && j < 8) {// 第5个'|'后的8字节为PIN block
					pinBlock[j] = (byte) t;
					j++;
				} else if (t == 124) {// 统计分隔符'|'的个数
					count++;
				}

				// Every byte, PIN bytes included, goes into the text, so after splitting on '|'
				// the account number is still element 1.
				descryptMsg.append(((char) trackData[i]));
			}
			String[] dataMsg = descryptMsg.toString().split("\\|");
			String accountNO = dataMsg[1];// 获得用户账号
			String pinblockStr = new String(pinBlock, java.nio.charset.StandardCharsets.ISO_8859_1);// 8个空格为未输密码
			// The account number becomes shared state for field 2 and caculatePIN in the builders;
			// it must have at least 13 characters or the substring below throws.
			Template.ACCOUNT_NUM = accountNO;

			// 验证PIN-------
			String PAN = accountNO.substring(accountNO.length() - 13,
					accountNO.length() - 1);
			// Takes the 12 digits before the last one and prefixes two zero bytes:
			// "6222021234567890" gives "202123456789", which becomes 00 00 20 21 23 45 67 89.
			byte[] PAN_TRANS = connectArray(new byte[] { 0x00, 0x00 },
					convertASCIIByte(PAN));

			byte[] pwdPlaintext = new byte[8];

			StringBuffer pwd = new StringBuffer();
			if (pinKey.length() == 16) {// DES获取account和密码

				try {
					byte[] data = DESede.desDecrypt(pinBlock,
							Template.hexString2ByteArray(pinKey));

					for (int i = 0; i < 8; i++) {
						pwdPlaintext[i] = (byte) (data[i] ^ PAN_TRANS[i]);
					}
					// The first plaintext byte is the digit count; rounding up to whole bytes, 6
					// digits read 3 bytes and 5 digits also read 3.
					int pinLen = (pwdPlaintext[0] + 1) / 2;
					for (int i = 1; i <= pinLen; i++) {
						int t = pwdPlaintext[i] & 0xff;
						String value = Integer.toHexString(t);
						if (t <= 15) {
							value = "0" + value;
						}
						pwd.append(value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (pinKey.length() == 32) {// 双倍长DES获取account和密码

				// Same decrypt-encrypt-decrypt pattern as the double-length MAC key, with the two
				// halves of pinKey.
				String pin1 = pinKey.substring(0, pinKey.length() / 2);
				String pin2 = pinKey.substring(pinKey.length() / 2,
						pinKey.length());
				try {
					byte[] descrypt1 = DESede.desDecrypt(pinBlock,
							Template.hexString2ByteArray(pin1));
					byte[] encrypt = DESede.desEncrypt(descrypt1,
							Template.hexString2ByteArray(pin2));
					byte[] data = DESede.desDecrypt(encrypt,
							Template.hexString2ByteArray(pin1));

					for (int i = 0; i < 8; i++) {
						pwdPlaintext[i] = (byte) (data[i] ^ PAN_TRANS[i]);
					}
					int pinLen = (pwdPlaintext[0] + 1) / 2;
					for (int i = 1; i <= pinLen; i++) {
						int t = pwdPlaintext[i] & 0xff;
						String value = Integer.toHexString(t);
						if (t <= 15) {
							value = "0" + value;
						}
						pwd.append(value);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (pinKey.length() == 48) {// 3DES获取account和密码

				byte[] pindata;
				try {
					// Unlike the other branches, the 48-character key is converted with
					// convertASCIIByte, the two-hex-digits-per-byte parser defined below.
					pindata = DESede.threeDecrypt(pinBlock, convertASCIIByte(pinKey));

					for (int i = 0; i < 8; i++) {
						pwdPlaintext[i] = (byte) (pindata[i] ^ PAN_TRANS[i]);
					}

					int pinLen = (pwdPlaintext[0] + 1) / 2;
					for (int i = 1; i <= pinLen; i++) {
						int t = pwdPlaintext[i] & 0xff;
						String value = Integer.toHexString(t);
						if (t <= 15) {
							value = "0" + value;
						}
						pwd.append(value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// String.trim strips the space fill, so an untouched PIN block, or an empty decoded
			// PIN, gives the fixed "000000".
			if (pwd.toString().trim().equals("")
					|| pinblockStr.trim().equals("")) {
				passwordString = "000000";
			} else {
				// An odd length leaves a filler nibble after the last digit.
				passwordString = pwd.substring(0, Math.min(pwd.length(), pwdPlaintext[0]));
			}

		}

		return passwordString;
	}

	/**
	 * 将两个数组合并为一个数组
	 * 
	 * @param pre
	 *            第一个数组
	 * 
	 * @param current
	 *            第二个数组
	 * 
	 * @return 返回一个 byte[]
	 */
	public static byte[] connectArray(byte[] pre, byte[] current) {

		// Copies pre first, then current after it: {0,0} and {0x20,0x21} give {0,0,0x20,0x21}.
		byte[] temp = new byte[pre.length + current.length];

		int i = 0;
		for (; i < pre.length; i++) {
			temp[i] = pre[i];
		}

		for (int j = 0; j < current.length; j++, i++) {
			temp[i] = current[j];
		}

		return temp;
	}

	/**
	 * 十六进制字符串转数组
	 * 
	 * @param s
	 *            需要转换的十六进制字符串
	 * 
	 * @return 返回一个 byte[]
	 */
	public static byte[] convertASCIIByte(String s) {
		// Parses two hex digits per byte: "1A2B" gives {0x1A, 0x2B}. An odd-length string throws
		// on the final substring, and a non-hex pair throws NumberFormatException.
		byte[] datas = new byte[s.length() / 2];
		for (int i = 0; i < s.length(); i = i + 2) {
			datas[i / 2] = (byte) (Short.valueOf(
					s.substring(i, i + 2).toString(), 16).shortValue() & 0xFF);
		}
		return datas;
	}

	/**
	 * 将浮点型的金额转成12位字符串
	 * 
	 * @param money
	 * @return String
	 */
	public static String createMoneyString(Float money) {
		// The amount becomes an integer count of hundredths, zero-padded to 12 digits. Rounding
		// absorbs float error: 12.5 gives 1250, "000000001250", and 0.1f, about 0.1000000015,
		// still gives 10.
		int temp = (int) Math.round(money * 100.0);
		String moneyString = String.format("%012d", temp);
		Logs.v("moneyString===========" + moneyString);
		return moneyString;
	}

	/**
	 * Cancels the countdown so its timeout text cannot later replace the reason shown here.
	 */
	private void setFailView(String string) {
		mc.cancel();
		tradeTitle.setVisibility(View.INVISIBLE);
		countDownLabel.setVisibility(View.INVISIBLE);
		second.setVisibility(View.INVISIBLE);
		secondLabel.setVisibility(View.INVISIBLE);
		line.setVisibility(View.INVISIBLE);
		failLabel.setVisibility(View.VISIBLE);
		swipeContinue.setVisibility(View.VISIBLE);
		transactionResult.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		failReason.setText(string);
	}

	/**
	 * 消费成功时保存交易记录
	 * 
	 * @param data
	 *            返回的报文（十六进制字符串）
	 * @param fieldMap
	 *            反序列化获取的Field的集合
	 * @return 保存成功返回true
	 */
	private boolean savePurchaseToDB(String data, Map<Integer, Field> fieldMap) {
		// Stores the raw hex response together with response fields 11, 2, 4 and 37, the current
		// day, the time in milliseconds and state "1".
		boolean flag;
		Purchase purchase = new Purchase();
		purchase.setData(data);
		purchase.setData11(fieldMap.get(11).getM_str());
		purchase.setData2(fieldMap.get(2).getM_str());
		purchase.setData4(fieldMap.get(4).getM_str());
		purchase.setData37(fieldMap.get(37).getM_str());
		purchase.setDay(Utility.newObjectDay());
		Calendar calendar = Calendar.getInstance();
		purchase.setTime(calendar.getTimeInMillis());
		purchase.setState("1");
		purchase.setT0_Type(Template.USE_T0);
		// Clearing the flag after it is recorded means the next purchase sends field 62 as "00"
		// unless the flag is set again.
		Template.USE_T0 = false;
		try {
			PosApplication.getDataHelper(this).getPurchaseDao()
					.createOrUpdate(purchase);
			flag = true;
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	/**
	 * 删除历史交易记录
	 */
	private void deletePurchase() {

		// Looks for today's purchases on the current account by matching account number and day.
		Purchase purchase = new Purchase();
		purchase.setData2(Template.ACCOUNT_NUM);
		purchase.setDay(Utility.newObjectDay());
		List<Purchase> pList = null;
		try {
			pList = PosApplication.getDataHelper(context).getPurchaseDao()
					.queryForMatchingArgs(purchase);
		} catch (Exception e) {
		}
		// A query error leaves pList null and is treated the same as finding no records.
		if (pList == null || pList.size() == 0) {
			mc.cancel();
			setFailView(getString(R.string.no_purchase_info));
		} else {
			mc.cancel();
			Intent intent = new Intent(this, HistoryActivity.class);
			// The history screen gets the encrypted PIN block from device 3 and the plain password
			// from other devices, plus track2 and card set to true.
			if(Constant.SWIPE_DEVICE_TYPE == 3){
				intent.putExtra("pinBlock", pinBlockCipher);
			}else{
				intent.putExtra("password", password);
			}
			intent.putExtra("track2", track2);
			intent.putExtra("card", true);
			startActivity(intent);
			finish();
		}
	}

}
