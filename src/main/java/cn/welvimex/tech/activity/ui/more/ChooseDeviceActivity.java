/*
 * Lets the user pick a card-reader type from a five-button radio group and writes each pick
 * straight into the shared static Constant.SWIPE_DEVICE_TYPE. initView checks the button for the
 * current type, onCheckedChanged maps the checked button to a type number, and the confirm button
 * saves that number and closes the screen. On the very first run, confirming also opens
 * LoginActivity. The back key is swallowed, so confirming is the only way off this screen.
 */
package cn.welvimex.tech.activity.ui.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.account.LoginActivity;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.controller.Constant;
import cn.welvimex.tech.widget.CustomToast;

import java.util.ArrayList;
import java.util.List;

public class ChooseDeviceActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{

	/**
	 * Set by onCheckedChanged; this includes the programmatic check made in initView, because the
	 * group listener is attached before it, so any current type from 1 to 5 counts as already
	 * chosen.
	 */
	private boolean hasChoosed = false;
	private CustomToast tipsToast;
	private RadioGroup radioGroup;
	private List<RadioButton> radioButtons;
	private Button confirmBtn;
	/**
	 * Defaults to true when no "isFirstIn" preference exists yet; it is cleared and saved on the
	 * first successful confirm.
	 */
	boolean isFirstIn = false;
	/**
	 * The type in use when the screen opened, so confirming it unchanged keeps the shop and
	 * terminal numbers.
	 */
	private int lastType = Constant.SWIPE_DEVICE_TYPE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_device_lay);
		PosApplication.getInstance().addActivity(this);
        Logs.v("--------R.layout.activity_choose_device_lay-------------");
		initView();
		isFirstIn = PosApplication.mPref.getBoolean("isFirstIn", true);
	}
	
	private void initView() {
		tipsToast = new CustomToast(this, R.drawable.ic_tips);
		radioGroup = (RadioGroup)findViewById(R.id.choose_radio_group);
		radioGroup.setOnCheckedChangeListener(this);
		confirmBtn = (Button)findViewById(R.id.choose_device_confirm_btn);
		confirmBtn.setOnClickListener(this);
		radioButtons = new ArrayList<>();
		// Collects the group's children in layout order, so index n-1 must be the button for type
		// n, matching the ids in onCheckedChanged.
		for(int i = 0; i < radioGroup.getChildCount(); i ++) {
			radioButtons.add((RadioButton)radioGroup.getChildAt(i));
		}
		// For a type such as 3, the third button is checked; any value outside 1-5 leaves every
		// button unchecked and hasChoosed false.
		switch (Constant.SWIPE_DEVICE_TYPE){
			case 1:
				radioButtons.get(0).setChecked(true);
			 	break;
			case 2:
				radioButtons.get(1).setChecked(true);
				break;
			case 3:
				radioButtons.get(2).setChecked(true);
				break;
			case 4:
				radioButtons.get(3).setChecked(true);
				break;
			case 5:
				radioButtons.get(4).setChecked(true);
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_device_confirm_btn:
			// Switching device type invalidates the stored merchant and terminal numbers
			if(lastType != Constant.SWIPE_DEVICE_TYPE){
				// Emptying these forces them to be obtained again for the newly chosen device.
				Template.SHOP_NUM = "";
				Template.TERMINAL_NUM = "";
				Template.isUpdateCheck = false;
			}
			// The type is saved and lastType updated before the hasChoosed test, so even the
			// prompt path records the current value.
			AndroidUtils.saveIntByKey(this, "choosedDevice", Constant.SWIPE_DEVICE_TYPE);
			lastType = Constant.SWIPE_DEVICE_TYPE;
			if(!hasChoosed){
				tipsToast.showToast(getString(R.string.please_choose_device_type), 500);
			}else{
		        Logs.v("--------Constant.SWIPE_DEVICE_TYPE-------------" + Constant.SWIPE_DEVICE_TYPE);
				// Only the first confirm opens the login screen; later confirms just finish back
				// to whatever started this one.
				if(isFirstIn){
					isFirstIn = false;
					AndroidUtils.saveBooleanByKey(this, "isFirstIn", isFirstIn);
					Intent intent = new Intent(this, LoginActivity.class);
					startActivity(intent);
				}

				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Buttons other than the five known ids still set hasChoosed but leave the type unchanged.
		if (group.getId() == R.id.choose_radio_group) {
			hasChoosed = true;
			switch (checkedId) {
			case R.id.choose_radio_group_1:
				Constant.SWIPE_DEVICE_TYPE = 1;
				break;
			case R.id.choose_radio_group_2:
				Constant.SWIPE_DEVICE_TYPE = 2;
				break;
			case R.id.choose_radio_group_3:
				Constant.SWIPE_DEVICE_TYPE = 3;
				break;
			case R.id.choose_radio_group_4:
				Constant.SWIPE_DEVICE_TYPE = 4;
				break;
			case R.id.choose_radio_group_5:
				Constant.SWIPE_DEVICE_TYPE = 5;
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back.
		if(keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
}
