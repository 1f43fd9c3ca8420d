/*
 * Collects a six-digit PIN from an on-screen keypad under a 60-second countdown shown in the title
 * bar. On confirm, it starts Trading with the track2 data and the PIN. For device types 4 or 5 in
 * IC mode it also passes the IC data, card sequence number and expiry date that arrived in its own
 * intent. The back key is blocked, so the screen is left only through a confirm or a timeout back
 * to the menu.
 */
package cn.welvimex.tech.activity.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.MenuActivity;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.controller.Constant;
import cn.welvimex.tech.widget.CustomToast;

public class PasswordActivity extends Activity implements View.OnClickListener {
	private Button[] buttons;
	private EditText passEditText;
	private TextView title;
	private CustomToast tipsToast;
	private String password;
	private String track2;

	// IC卡相关参数
	private String icData;
	private String cardSeqNum;
	private String expiryDate;

	private MyCountDown countDown;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_password_lay);
		track2 = getIntent().getStringExtra("track2");

        // The IC fields stay null unless this condition holds. The same check at confirm time
        // decides whether they are forwarded, so the two checks must stay alike.
        if((Constant.SWIPE_DEVICE_TYPE == 4 || Constant.SWIPE_DEVICE_TYPE == 5)
				&& Constant.SWIPE_TRACK_OR_IC == 100){
			icData = getIntent().getStringExtra("icData");
			cardSeqNum = getIntent().getStringExtra("cardSeqNum");
			expiryDate = getIntent().getStringExtra("expiryDate");
		}

		Logs.v("====cardSeqNum======" + cardSeqNum);

		initView();
	}

	private void initView() {
		tipsToast = new CustomToast(this, R.drawable.ic_tips);
		title = (TextView) findViewById(R.id.topbar_title);

		// 添加倒计时60S,1分钟不操作退出交易并返回至菜单
		countDown = new MyCountDown(60 * 1000, 1000);
		countDown.start(); // 启动倒计时

		passEditText = (EditText) findViewById(R.id.password_edittext);

		// Indexes 0 to 9 hold the digit keys, 10 holds delete and 11 holds confirm. onClick
		// dispatches by view id, not by index.
		buttons = new Button[12];
		buttons[0] = (Button) findViewById(R.id.password_0_btn);
		buttons[1] = (Button) findViewById(R.id.password_1_btn);
		buttons[2] = (Button) findViewById(R.id.password_2_btn);
		buttons[3] = (Button) findViewById(R.id.password_3_btn);
		buttons[4] = (Button) findViewById(R.id.password_4_btn);
		buttons[5] = (Button) findViewById(R.id.password_5_btn);
		buttons[6] = (Button) findViewById(R.id.password_6_btn);
		buttons[7] = (Button) findViewById(R.id.password_7_btn);
		buttons[8] = (Button) findViewById(R.id.password_8_btn);
		buttons[9] = (Button) findViewById(R.id.password_9_btn);
		buttons[10] = (Button) findViewById(R.id.password_delete_btn);
		buttons[11] = (Button) findViewById(R.id.password_confirm_btn);
		for (int i = 0; i < buttons.length; i++)
			buttons[i].setOnClickListener(this);

		// A long press on delete clears the whole field. Returning false leaves the event
		// unconsumed, so the normal click can still fire on release and then finds an empty field.
		buttons[10].setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				passEditText.setText("");
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.password_1_btn:
			addNum("1");
			break;
		case R.id.password_2_btn:
			addNum("2");
			break;
		case R.id.password_3_btn:
			addNum("3");
			break;
		case R.id.password_4_btn:
			addNum("4");
			break;
		case R.id.password_5_btn:
			addNum("5");
			break;
		case R.id.password_6_btn:
			addNum("6");
			break;
		case R.id.password_7_btn:
			addNum("7");
			break;
		case R.id.password_8_btn:
			addNum("8");
			break;
		case R.id.password_9_btn:
			addNum("9");
			break;
		case R.id.password_0_btn:
			addNum("0");
			break;
		case R.id.password_delete_btn:
			String myPass = passEditText.getText().toString();
			// The length check stops an empty field from being cut below zero.
			if (myPass.length() > 0)
				passEditText.setText(myPass.substring(0, myPass.length() - 1));
			break;

		case R.id.password_confirm_btn:
			password = passEditText.getText().toString();
			// addNum caps the entry at six characters, so only shorter entries reach this toast.
			if (password.length() != 6) {
				tipsToast.showToast(getString(R.string.enter_psw_undo), 500);
				break;
			}
			Intent intent = new Intent(PasswordActivity.this, Trading.class);
			intent.putExtra("track2", track2);
			intent.putExtra("password", password);

			if((Constant.SWIPE_DEVICE_TYPE == 4 || Constant.SWIPE_DEVICE_TYPE == 5)
					&& Constant.SWIPE_TRACK_OR_IC == 100){
				intent.putExtra("icData", icData);
				intent.putExtra("cardSeqNum", cardSeqNum);
				intent.putExtra("expiryDate", expiryDate);
			}
			// This activity is not finished after Trading starts. The timer is cancelled right
			// after, so it won't later redirect to the menu.
			startActivity(intent);

			// 输入密码结束，取消倒计时
			countDown.cancel();
			break;
		default:
			break;
		}
	}

	/**
	 * Appends one digit while fewer than six are present. Any further digits are ignored.
	 */
	private void addNum(String num) {
		String myPass = passEditText.getText().toString();
		if (myPass.length() < 6) {
			myPass += num;
			passEditText.setText(myPass);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallowing back keeps the user on the keypad until confirm or timeout.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds a cancelable spinner dialog with the given message. The caller has to show it.
	 */
	private Dialog getMyDialog(String msg) {
		ProgressDialog mypDialog = new ProgressDialog(this);
		mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mypDialog.setMessage(msg);
		mypDialog.setIndeterminate(false);
		mypDialog.setCancelable(true);
		return mypDialog;
	}

	// 计数倒计时
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59,999 ms shows as 59.
			long count_time = millisUntilFinished / 1000;

			title.setText(getString(R.string.enter_psw) + "(" + count_time + ")");

			// The exit fires once fewer than 2,000 ms remain, for example 1,995 ms gives 1.
			// Cancelling here stops any later tick and onFinish.
			if (count_time <= 1) {
				title.setText("" + getString(R.string.enter_psw));
				countDown.cancel();
				Intent intent = new Intent(PasswordActivity.this, MenuActivity.class);
				tipsToast.showToast(getString(R.string.deal_cancle), 500);
				startActivity(intent);
				finish();
			}

		}

		@Override
		public void onFinish() {
			// This only restores the plain title and does not leave the screen. The exit to the
			// menu happens in onTick.
			title.setText("" + getString(R.string.enter_psw));
			countDown.cancel();

		}
	}
}
