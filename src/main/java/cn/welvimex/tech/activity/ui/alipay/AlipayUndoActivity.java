/*
 * Lets an operator look up a stored purchase by order number, show its time, amount, account and
 * state, and then send an undo or refund request for it. The "type" intent extra picks the mode
 * ("alipay_undo" or "alipay_refund"), and that choice drives the title, the confirmation dialog,
 * the request built and the state saved afterwards. The record loaded by refreshView is kept in
 * the purchase field and read later by the click handler, the request builders and
 * savePurchaseToDB. Each request copies terminal fields out of the original transaction's stored
 * packet, advances the global Template.TRACK_NUM, adds a MAC and sends the packet through
 * SocketTask. The shared callback decodes the reply, stores the field 62 sub-values in
 * preferences, and marks the record only when both result codes are "00".
 */
package cn.welvimex.tech.activity.ui.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.CryptoUtil;
import cn.welvimex.tech.activity.util.ErrorType;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.i8583.Field;
import cn.welvimex.tech.i8583.ManagePacker;
import cn.welvimex.tech.persistence.model.Purchase;
import cn.welvimex.tech.socketAPI.SocketAPICallbackRoot;
import cn.welvimex.tech.socketAPI.SocketTask;
import cn.welvimex.tech.widget.CustomToast;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 支付宝支付的撤销界面
 * 
 */
public class AlipayUndoActivity extends Activity implements View.OnClickListener {
	// 退货界面控件
	private TextView titleName;
	
	private EditText orderInpuText;
	private Button searButton;
	private LinearLayout historyLayout;
	private TextView batchNum;
	// 显示时间
	private TextView time;
	// 显示金额
	private TextView money;
	// 显示帐号
	private TextView accountNum;
	// 显示状态
	private TextView state;
	// 搜索订单号
	private String orderString;
	/**
	 * Alias for the activity itself, used for the DAO lookup, preference access, dialogs and the
	 * socket task.
	 */
	private Context context = this;
	/**
	 * Reused by refreshView, which overwrites its time for each record shown instead of allocating
	 * a new Date.
	 */
	private Date date = new Date();
	// 交易完成提示
	private CustomToast tipsToast;
	// 交易记录
	private Purchase purchase;
	// 交易数据报文
	private  byte[] dataByte;
	// Mac校验数据
	private  byte[] macData;
	// 请求后台任务
	private SocketTask socketTask;
	/**
	 * Only the values "alipay_undo" and "alipay_refund" change behaviour; any other value leaves
	 * the title unchanged and the dialog with only its cancel button.
	 */
	private String type;
	// 日期显示格式
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipay_undo_layout);
		PosApplication.getInstance().addActivity(this);
		// Read before initView because initView chooses the title from it.
		type = this.getIntent().getStringExtra("type");
		initView();
	}

	private void initView() {
		tipsToast = new CustomToast(this, R.drawable.ic_tips);

		
		titleName = (TextView) findViewById(R.id.topbar_title);
		if(type.equalsIgnoreCase("alipay_undo")){
			titleName.setText(getString(R.string.alipay_undo));
		} else if(type.equalsIgnoreCase("alipay_refund")){
			titleName.setText(getString(R.string.alipay_refund));
		}
		Button back = (Button) findViewById(R.id.topbar_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);

		orderInpuText = (EditText) findViewById(R.id.order_num_input);
		searButton = (Button) findViewById(R.id.search);
		historyLayout = (LinearLayout) findViewById(R.id.history);
		batchNum = (TextView) findViewById(R.id.item_history_batch_number);
		time = (TextView) findViewById(R.id.item_history_time);
		money = (TextView) findViewById(R.id.item_history_money);
		accountNum = (TextView) findViewById(R.id.item_history_account_num);
		state = (TextView) findViewById(R.id.item_history_state);

		searButton.setOnClickListener(this);
		// Tapping the result row is handled by the history case in onClick.
		historyLayout.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:// 搜索
			orderString = orderInpuText.getText().toString();
			// An empty order number hides any result row left from an earlier search, so it can't
			// be tapped against a stale record.
			if (TextUtils.isEmpty(orderString)) {
				tipsToast.showToast(getString(R.string.please_input_order_number), 1500);
				historyLayout.setVisibility(View.GONE);
			} else {
				refreshView();
				// 收起软键盘
				AndroidUtils.keyHide(context);
			}
			break;
		case R.id.history:// 问询列表的点击事件
			// Only state "1" opens the dialog; records already saved as "2" (undone) or "3"
			// (refunded) by savePurchaseToDB ignore taps, so a second request can't be started
			// from this screen.
			if (purchase.getState().equalsIgnoreCase("1")) {
				// getData holds the original transaction packet as a hex string; the request
				// builders decode it to reuse its fields 41, 42, 60 and 63.
				showUpdateDialog(purchase.getData());
			}
			break;
		case R.id.topbar_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 交易数据刷新
	 */
	private void refreshView() {
		Logs.v("-------- refreshView-----------");
		try {
			// The typed order number is used directly as the primary key; on SQLException only the
			// stack trace is printed and the null check below still runs.
			purchase = PosApplication.getDataHelper(context).getPurchaseDao()
					.queryForId(orderString);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (purchase != null) {
			historyLayout.setVisibility(View.VISIBLE);
			date.setTime(purchase.getTime());
			time.setText(format.format(date));
			// The stored amount is scaled by 0.01 for display, e.g. "1250" becomes 12.5 and is
			// shown as "12.50".
			float fmoney = Float.parseFloat(purchase.getData4());
			fmoney = (float)(fmoney * 0.01);
			DecimalFormat format = new DecimalFormat("0.00");
			money.setText("RMB　" + format.format(fmoney));
			batchNum.setText(purchase.getData11());
			accountNum.setText(context.getResources().getString(R.string.alipay_account) + purchase.getAlipayAccount());
			// State codes map to labels as "1" success, "2" undone, "3" refunded; any other code
			// leaves the previous label text in place.
			if (purchase.getState().equals("1")) {
				state.setText(context.getResources().getString(R.string.success_purchase));
			} else if (purchase.getState().equals("2")) {
				state.setText(context.getResources().getString(R.string.purchase_deleted));
			} else if (purchase.getState().equals("3")) {
				state.setText(context.getResources().getString(R.string.purchase_refunded));
			}
		} else {
			tipsToast.showToast(getString(R.string.record_not_found), 1500);
			historyLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shared by both deletePurchase and reFundPurchase; SocketTask calls onstart, then onSucess or
	 * onFailure with the same progress dialog.
	 */
	private SocketAPICallbackRoot deleteAPICallbackRoot = new SocketAPICallbackRoot() {

		@Override
		public void onstart(ProgressDialog mProgressDialog) {
			mProgressDialog.setMessage(getResources().getString(R.string.trading));
			mProgressDialog.show();
		}

		@Override
		public void onSucess(String response, ProgressDialog mProgressDialog) {
			Logs.v("---onSucess------response------"+response) ;
			if(mProgressDialog!=null&&mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			try {
				Map<Integer, Field> fieldMap = ManagePacker
						.decode(CryptoUtil.hexString2ByteArray(response));
				ManagePacker.print(fieldMap);
				// decode62 has to run first, because the trade state read on the next line comes
				// from the preferences it just wrote.
				byte [] byte62 = Field.bytesOf(fieldMap, 62);
				decode62(byte62);
				String resultCode = AndroidUtils.getStringByKey(AlipayUndoActivity.this,"alipayTradeState");
				// Success needs field 39 to be "00" and the trade state from field 62 to be "00";
				// if only field 39 is "00", the trade-state message is shown.
				if (fieldMap.get(39) != null&& fieldMap.get(39).getM_str().equals("00")) {
					if(resultCode.equalsIgnoreCase("00")){
							Intent intent = new Intent();
							if(type.equals("alipay_undo")){
								tipsToast.showToast(getString(R.string.purchase_deleted), 1500);
								intent.putExtra("payType", "alipay_undo");
							}else if(type.equals("alipay_refund")){
								tipsToast.showToast(getString(R.string.purchase_refunded), 1500);
								intent.putExtra("payType", "alipay_refund");
							}
							// The record is saved with its new state before the result screen
							// starts, so a later search shows it as undone or refunded.
							savePurchaseToDB();
							intent.setClass(AlipayUndoActivity.this, PayResultActivity.class);
							startActivity(intent);
					}else {
						/**
						 * 支付失败的提示
						 */
						tipsToast.showToast(ErrorType.getResultMsg(resultCode), 1500);
						}

			} else {
				// When field 39 is not "00", a non-empty trade state is preferred for the message;
				// otherwise the field 39 code itself is mapped to text.
				if(!TextUtils.isEmpty(resultCode)) {
					tipsToast.showToast(ErrorType.getResultMsg(resultCode), 1500);
				} else {
					tipsToast.showToast(ErrorType.getErrorMsg(Field.textOf(fieldMap, 39, null)), 1500);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(String errmes, ProgressDialog mProgressDialog) {
		if(mProgressDialog!=null&&mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		tipsToast.showToast(errmes, 500);
	}
};

	/**
	 * Holds the inflated refund layout so the positive-button listener can read the amount field
	 * from it.
	 */
	private View view;
	/**
	 * 撤销和退货按钮点击弹出的对话框
	 * @param data 交易的记录
	 */
	private void showUpdateDialog(final String data) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				context);
		builder.setTitle(getResources().getString(R.string.point_out));
		// Undo asks only for confirmation, while refund adds an amount input; both modes share the
		// cancel button added below.
		if (type.equalsIgnoreCase("alipay_undo")) {
			builder.setMessage(getResources().getString(R.string.alipay_undo));
			builder.setPositiveButton(getResources().getString(R.string.alert_dialog_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							deletePurchase(data);
						}
					});
		} else if (type.equalsIgnoreCase("alipay_refund")){
			view = LayoutInflater.from(context).inflate(R.layout.refund_dialog_layout,null);
			builder.setView(view);
			builder.setPositiveButton(getResources().getString(R.string.alert_dialog_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							EditText text = (EditText) view.findViewById(R.id.refund_amount);
							if(TextUtils.isEmpty(text.getText().toString())) {
								tipsToast.showToast(getString(R.string.please_input_refund_amount),1500);
							} else {
								//隐藏输入法
								AndroidUtils.keyHide(AlipayUndoActivity.this);
								dialog.dismiss();
								// The amount text is parsed as a float inside reFundPurchase's try
								// block, so non-numeric input is logged there and nothing is sent.
								reFundPurchase(data, text.getText().toString());
							}
						}
					});
		}
		builder.setNegativeButton(getResources().getString(R.string.alert_dialog_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	/**
	 * 退货报文
	 */
	private void reFundPurchase(String data,String amount) {
		// A null or empty original packet sends nothing.
		if (data != null && !data.equals("")) {
			try {
				// If the original packet lacks field 41, 42, 60 or 63, the get(...) calls below
				// throw, the exception is logged and no request is sent.
				Map<Integer, Field> maps = ManagePacker.decode(CryptoUtil.hexString2ByteArray(data));
				// 8583报文组包
				List<Field> list = new ArrayList<Field>();
				list.add(new Field(0, "1008"));
				list.add(new Field(3, "000000"));			
				float money = Float.parseFloat(amount);
				// The amount is converted to a 12-digit integer string, e.g. 12.5 becomes 1250 and
				// then "000000001250".
				list.add(new Field(4, createMoneyString(money)));
				// 判断流水号自增
				int trackNum = Integer.parseInt(Template.TRACK_NUM);
				// The track number wraps from 999999 back to 1, e.g. "999999" becomes "000001"; it
				// is also saved under "batchNum", so it is used up even if the send below doesn't
				// happen.
				if (++trackNum > 999999) {
					trackNum = 1;
				}
				Template.TRACK_NUM = String.format("%06d", trackNum);
				AndroidUtils.saveStringByKey(context,"batchNum",Template.TRACK_NUM);
				list.add(new Field(11, Template.TRACK_NUM));
				list.add(new Field(41, maps.get(41).getM_str()));
				list.add(new Field(42, maps.get(42).getM_str()));
				list.add(new Field(60, maps.get(60).getM_str()));
				// Field 61 carries the original purchase's data37 value rather than a field from
				// the decoded packet.
				list.add(new Field(61, purchase.getData37()));
				list.add(new Field(63, maps.get(63).getM_str()));           //原样传回
				byte [] byte64 = {0,0,0,0,0,0,0,0};
				// Eight zero bytes reserve field 64 while the MAC input is built from the same
				// list.
				list.add(new Field(64, byte64, 0, 8));// MAC占位
				// This first encoding is only logged and printed; the packet actually sent is
				// encoded again once the MAC is in place.
				dataByte = ManagePacker.encode(list, null);
				Logs.v("data报文结果为===="+CryptoUtil.byteArr2HexStr(dataByte));
				ManagePacker.print(ManagePacker.decode(dataByte));
				// 灌mac校验域
	            macData = ManagePacker.encodeMacBlock(list, null);
				Logs.v("byte64===="+CryptoUtil.byteArr2HexStr(byte64));
	            // The MAC block is hex-encoded and ECB-encrypted with Template.MAC_NET, and the
	            // result becomes the value of field 64.
	            byte64 = CryptoUtil.ecbEncrypt(CryptoUtil.byteArr2HexStr(macData),Template.MAC_NET);
	            Logs.v("byte64===="+CryptoUtil.byteArr2HexStr(byte64));
				// The placeholder field 64 is removed and a field holding the computed MAC is
				// appended to the end of the list.
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getM_idx() == 64) {
						list.remove(i);
						list.add(new Field(64, byte64, 0, 8));// MAC
					}
				}
				// This encoding, with the real MAC, is the dataByte handed to SocketTask.
				dataByte = ManagePacker.encode(list, null);
				ManagePacker.print(ManagePacker.decode(dataByte));
				Logs.v("data报文结果为===="+CryptoUtil.byteArr2HexStr(dataByte));
				Logs.v("mac区域结果为======"+CryptoUtil.byteArr2HexStr(macData));
				
		        final String ip = AndroidUtils.getStringByKey(context, "ip");
			    final int port = AndroidUtils.getIntByKey(context, "port");
			    // With no ip or a zero port, a toast asks for setup and the request is dropped,
			    // though the track number has already advanced.
			    if(ip == null || ip.equals("") || port == 0) {
			    	tipsToast.showToast(getString(R.string.please_setup_ip_and_port), 1500);
			    	return;
			    }
				socketTask = new SocketTask(context, deleteAPICallbackRoot,
						dataByte, ip, port);
				// Starts the request; its outcome reaches the activity only through
				// deleteAPICallbackRoot.
				socketTask.execute("");
			} catch (Exception e) {
				Logs.v("------eeeee-----------------" + e.toString());
			}
		}
	}
	/**
	 * 交易删除
	 */
	private void deletePurchase(String data) {
		// Builds the same packet as reFundPurchase, including track number, copied fields, field
		// 61 and MAC, but with message type "1006" and no amount field 4.
		if (data != null && !data.equals("")) {
			try {
				Map<Integer, Field> maps = ManagePacker.decode(CryptoUtil.hexString2ByteArray(data));
				// 8583报文组包
				List<Field> list = new ArrayList<Field>();
				list.add(new Field(0, "1006"));
				list.add(new Field(3, "000000"));
				// 判断流水号自增
				int trackNum = Integer.parseInt(Template.TRACK_NUM);
				if (++trackNum > 999999) {
					trackNum = 1;
				}
				Template.TRACK_NUM = String.format("%06d", trackNum);
				AndroidUtils.saveStringByKey(context,"batchNum",Template.TRACK_NUM);
				list.add(new Field(11, Template.TRACK_NUM));
				list.add(new Field(41, maps.get(41).getM_str()));
				list.add(new Field(42, maps.get(42).getM_str()));
				list.add(new Field(60, maps.get(60).getM_str()));
				list.add(new Field(61, purchase.getData37()));
				list.add(new Field(63, maps.get(63).getM_str()));           //原样传回
				byte [] byte64 = {0,0,0,0,0,0,0,0};
				list.add(new Field(64, byte64, 0, 8));// MAC占位
				dataByte = ManagePacker.encode(list, null);
				Logs.v("data报文结果为===="+CryptoUtil.byteArr2HexStr(dataByte));
				ManagePacker.print(ManagePacker.decode(dataByte));
				// 灌mac校验域
	            macData = ManagePacker.encodeMacBlock(list, null);
	            Logs.v("byte64===="+CryptoUtil.byteArr2HexStr(byte64));
	            byte64 = CryptoUtil.ecbEncrypt(CryptoUtil.byteArr2HexStr(macData),Template.MAC_NET);
	            Logs.v("byte64===="+CryptoUtil.byteArr2HexStr(byte64));
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getM_idx() == 64) {
						list.remove(i);
						list.add(new Field(64, byte64, 0, 8));// MAC
					}
				}
				dataByte = ManagePacker.encode(list, null);
				ManagePacker.print(ManagePacker.decode(dataByte));
				Logs.v("data报文结果为===="+CryptoUtil.byteArr2HexStr(dataByte));
				Logs.v("mac区域结果为======"+CryptoUtil.byteArr2HexStr(macData));
				
		        final String ip = AndroidUtils.getStringByKey(context, "ip");
			    final int port = AndroidUtils.getIntByKey(context, "port");
			    if(ip == null || ip.equals("") || port == 0) {
			    	tipsToast.showToast(getString(R.string.please_setup_ip_and_port), 1500);
			    	return;
			    }
				socketTask = new SocketTask(context, deleteAPICallbackRoot,
						dataByte, ip, port);
				socketTask.execute("");
			} catch (Exception e) {
				Logs.v("------eeeee-----------------" + e.toString());
			}
		}
	}
	/**
	 * 拆解62域的内容，保存到sp中。
	 * @param byte62
	 */
	private void decode62(byte[] byte62) {
		Logs.v("--------decode62----------");
		// Holds at most 40 sub-values; if the loop reaches a 41st, the method returns before
		// saving anything.
		String[] result = new String[40];
		int len;
		String str;
		//循环拆解62域
		int j = 0;
		int i = 0;
		int k = byte62.length;
		while (i < k) {
			if (j >= 40) {
				return;
			} 
			// Each sub-value is two ASCII digits giving its length followed by that many bytes,
			// e.g. "03abc05hello" yields "abc" and then "hello".
			String lenStr = new String(byte62, i, 2);
			i = i + 2;
			len = Integer.parseInt(lenStr);
			str = new String(byte62, i, len);
			Logs.v("-------字段序列为--------"+j+"------字段的值为---------"+str);
			i = i + len;
			result[j] = str;
			j++;
		}

		// The first five sub-values go to fixed preference keys; the callback reads
		// "alipayTradeState" right after this call.
		AndroidUtils.saveStringByKey(this,"alipayTradeNum",result[0]);
		AndroidUtils.saveStringByKey(this,"alipayOrderNum",result[1]);
		AndroidUtils.saveStringByKey(this,"alipayUserNum",result[2]);
		AndroidUtils.saveStringByKey(this,"alipayAccountNum",result[3]);
		AndroidUtils.saveStringByKey(this,"alipayTradeState",result[4]);

		if(result.length>=6){
			// The sixth sub-value is saved as well; it is null when the reply held fewer than six.
			AndroidUtils.saveStringByKey(this,"alipayQrCode",result[5]);
		}

	}

	/**
	 * 返回按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// The back key finishes the activity and reports the event as handled; all other keys get
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回
			finish();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	// 格式化金额为12位字符串
		private String createMoneyString(String result) {
			// Pads an integer string to 12 digits, e.g. "1250" becomes "000000001250".
			int money = Integer.parseInt(result);
			String moneyString = String.format("%012d", money);
			Logs.v("moneyString===========" + moneyString);
			return moneyString;
		}
		
		public static String createMoneyString(Float money) {
			// Rounds to the nearest hundredth before padding, so 0.1 gives 10 and then
			// "000000000010".
			int temp = (int) Math.round(money * 100.0);
			String moneyString = String.format("%012d", temp);
			Logs.v("moneyString===========" + moneyString);
			return moneyString;
		}
		/**
		 * 将交易信息保存到数据库
		 */
		private void savePurchaseToDB() {
			// The new state matches the labels in refreshView and stops the click handler from
			// offering the record again.
			if (type.equals("alipay_undo")) {
				// 撤销
				purchase.setState("2");
			} else if (type.equals("alipay_refund")) {
				// 退货
				purchase.setState("3");
			}
			try {
				// createOrUpdate writes over the existing row with the same id, which is the order
				// number searched for.
				PosApplication.getDataHelper(context).getPurchaseDao()
						.createOrUpdate(purchase);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
}
