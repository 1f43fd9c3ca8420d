/*
 * Shows the result of a balance query. onCreate takes a 20-character balance string from the
 * launching intent's extras, and initView writes a masked account number, taken from the static
 * Template.ACCOUNT_NUM, and a signed amount into the layout's text views. Both the confirm button
 * and the back key open MenuActivity and finish this screen.
 */
package cn.welvimex.tech.activity.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.MenuActivity;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.activity.util.Utility;

import java.math.BigDecimal;

public class BalanceActivity extends Activity implements View.OnClickListener {

	private Button confirmBtn;

	private TextView moneyText, cardText, cardNumText;// 金额、账号类型、账号

	private TextView titleName;

	private String balanceInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.balance_activity_lay);
		Bundle b = getIntent().getExtras();
		// initView calls length() on this value, so the launching intent must supply the
		// "string54" extra.
		balanceInfo = b.getString("string54");

		// The activity registers itself with the application singleton before the views are filled
		// in.
		PosApplication.getInstance().addActivity(this);

		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.balance_confirm_btn:
			Intent intent = new Intent(BalanceActivity.this, MenuActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}

	private void initView() {

		// 标题
		titleName = (TextView) findViewById(R.id.topbar_title);
		titleName.setText(getString(R.string.check_yu_e));

		// 确定按钮
		confirmBtn = (Button) findViewById(R.id.balance_confirm_btn);
		// The activity is the listener, and onClick tells the views apart by view id.
		confirmBtn.setOnClickListener(this);

		// 卡类型
		cardText = (TextView) findViewById(R.id.balance_card_type_text);

		// 金额
		moneyText = (TextView) findViewById(R.id.balance_money_text);
		// 卡号
		cardNumText = (TextView) findViewById(R.id.balance_card_num_text);

		String cardNo = Template.ACCOUNT_NUM;
		// Masks the five characters just before the last four; a number shorter than nine
		// characters is shown as it is. For example, a 19-digit number keeps its first ten and last
		// four digits visible.
		cardNo = Utility.replace5Number(cardNo);
		cardNumText.setText(getResources().getString(R.string.card_no) + cardNo);

		// Only a string of exactly 20 characters is parsed. Any other length puts the error text
		// in the card type view and leaves the amount empty.
		if (balanceInfo.length() != 20) {
			cardText.setText(R.string.query_balance_error);
		} else {
			Logs.v("-----------string54.substring(0, 1)-----------" + balanceInfo.substring(0, 1));
			Logs.v("-----------string54.substring(7, 8)-----------" + balanceInfo.substring(7, 8));
			Logs.v("-----------string54.substring(8)-----------" + balanceInfo.substring(8));

			// Characters from index 8 onward hold the amount in cents. For example, "000000012345"
			// becomes 123.45 once the point moves two places left, and "000000100000" 1000.00.
			String moneyString = balanceInfo.substring(8);

			// new BigDecimal needs the twelve trailing characters to form a decimal number.
			BigDecimal money = new BigDecimal(moneyString).movePointLeft(2);

			// Index 7 is the sign flag. "C" or "c" prints the amount as positive, and any other
			// character adds a minus. For example, "C" followed by "000000012345" shows ￥123.45.
			if (balanceInfo.substring(7, 8).equalsIgnoreCase("C")) {
				moneyText.setText(getResources().getString(R.string.account_balance) + "￥" + money);
			} else {
				moneyText.setText(getResources().getString(R.string.account_balance) + "-￥" + money);

			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and sends the user to the menu, just as confirm does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, MenuActivity.class);
			startActivity(intent);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
