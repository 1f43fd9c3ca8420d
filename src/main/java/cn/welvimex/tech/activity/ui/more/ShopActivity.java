/*
 * Settings screen whose rows open other screens, open a call-the-service dialog, query rates from
 * the server, or first ask for a management code. Shop info, server address and device choice
 * share one lazily built code dialog. The clicked view id is kept in the id field, so the dialog's
 * confirm handler knows which screen to open once the code matches. The rate row asks AsyAPI for
 * the rates of the connected device's serial number, then shows a single-choice dialog whose
 * confirmed pick may replace ToolActivity.rateMode. The back key exits the app only on a second
 * press within two seconds.
 */
package cn.welvimex.tech.activity.ui.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.main.ToolActivity;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.netAPI.AsyAPI;
import cn.welvimex.tech.persistence.model.RateModel;
import cn.welvimex.tech.widget.MyDialog;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;

/**
 * 商户与设置
 */
public class ShopActivity extends Activity implements View.OnClickListener {

	private Context context = this;
	private LinearLayout shopInfoLayout;
	private LinearLayout contactServerLay;
	private LinearLayout aboutUsLay;
	private LinearLayout setIpLay;
	private LinearLayout setDeviceLay;
	private LinearLayout historyLay;
	private MyDialog dialogService;
	/**
	 * Time of the last back press that showed the exit hint; starting at 0 makes the first press
	 * show the hint.
	 */
	private long mExitTime = 0L;
	private AlertDialog.Builder builder = null;
	private AlertDialog dialog;
	/**
	 * Single input field reused by the management-code dialog; it takes numbers only and is
	 * cleared before each show.
	 */
	private EditText text;
	private AsyAPI asyAPI;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_lay);
		initView();
		// Created after initView but before any click can reach showDialog, which attaches it to
		// the dialog.
		text = new EditText(this);
		text.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	private void initView() {
		
		findViewById(R.id.topbar_logo_image).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.topbar_title))
				.setText(R.string.setting);
		
		shopInfoLayout = (LinearLayout) findViewById(R.id.shop_info_lay);
		contactServerLay = (LinearLayout) findViewById(R.id.shop_call_server_lay);
		aboutUsLay = (LinearLayout) findViewById(R.id.shop_about_us_lay);
		setIpLay = (LinearLayout) findViewById(R.id.shop_set_ip_lay);
		setDeviceLay = (LinearLayout)findViewById(R.id.shop_set_device);
		historyLay = (LinearLayout)findViewById(R.id.shop_swipe_card_history);
		
		findViewById(R.id.shop_set_rate).setOnClickListener(this);
		
		shopInfoLayout.setOnClickListener(this);
		contactServerLay.setOnClickListener(this);
		aboutUsLay.setOnClickListener(this);
		setIpLay.setOnClickListener(this);
		setDeviceLay.setOnClickListener(this);
		historyLay.setOnClickListener(this);
		
		asyAPI = new AsyAPI(context);
	}

	/**
	 * Last clicked view id, written in onClick and read later by the code dialog's confirm
	 * handler, which runs after onClick has returned.
	 */
	private int id;
	@Override
	public void onClick(View v) {
		id = v.getId();
		switch (id) {
		case R.id.shop_info_lay:
			// Cleared so that a code typed on an earlier attempt is not shown again.
			text.setText("");
			showDialog();
			break;
			
		case R.id.shop_call_server_lay:
			Logs.v("---------R.id.shop_call_server_lay------------");
			// The first click builds and shows the dialog inside initServicedialog; later clicks
			// reshow that same instance.
			if (dialogService == null) {
				initServicedialog();
			} else {
				dialogService.show();
			}
			break;
		case R.id.shop_about_us_lay:
			Logs.v("---------R.id.shop_about_us_lay------------");
			startActivity(new Intent(this, AboutUsActivity.class));
			break;
		case R.id.shop_set_ip_lay:
			text.setText("");
			showDialog();
			break;
			
		case R.id.shop_set_device:
			text.setText("");
			showDialog();
			break;
			
		case R.id.shop_set_rate:
				// Rates can only be queried for a connected device with a known serial number;
				// otherwise a toast reports that the setting is unavailable.
				if (Template.isConnected && !TextUtils.isEmpty(Template.SN_NUM)) {
					startQueryRate(Template.SN_NUM);
				} else{
					AndroidUtils.ToastMsg(context, R.string.unknow_set);
				}
			break;
		case R.id.shop_swipe_card_history:{
			Intent intent = new Intent(context, HistoryActivity.class);
			intent.putExtra("card", false);
			startActivity(intent);
		}
			break;
		}
	}

	

	private void initServicedialog() {
		dialogService = new MyDialog(this, R.style.myDialog);
		dialogService.setCancelable(true);
		dialogService.show();

		dialogService
				.setOnPositiveListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogService.dismiss();
						// Opens the dialer with the number held in the service_number string
						// resource; ACTION_DIAL does not place the call by itself.
						Intent intent = new Intent(
								Intent.ACTION_DIAL,
								Uri.parse(context.getResources().getString(
										R.string.service_number)));
						startActivity(intent);
					}
				});
		dialogService
				.setOnNegativeListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogService.dismiss();
					}
				});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		Logs.v("--------System.currentTimeMillis() - mExitTime-------"+(System.currentTimeMillis() - mExitTime));
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Logs.v("--------System.currentTimeMillis() - mExitTime-------"+(System.currentTimeMillis() - mExitTime));
			// Example: a press at time t shows the hint and stores t. A second press at t+1500 ms
			// exits through PosApplication, while one at t+2500 ms shows the hint again and
			// restarts the window.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				AndroidUtils.ToastMsg(context, R.string.press_back_again_to_eixt);
				mExitTime = System.currentTimeMillis();
			} else {
				PosApplication.getInstance().exit();
			}
			// The back key is always consumed here, so the default finish never runs on this
			// screen.
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	private void showDialog(){
		// The builder and dialog are created only once, because the same EditText can be attached
		// to a single dialog.
		if(builder == null){
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.please_input_manage_code));
			builder.setView(text)
			.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog's standard buttons close it even when these checks fail, so the
					// user has to reopen it from the row.
					if(TextUtils.isEmpty(text.getText().toString())){
						AndroidUtils.Toast(context, "密码不能为空");
						return;
					}
					// The entry is compared case-insensitively with the manageCode preference, or
					// with a built-in default when none is stored.
					if(!text.getText().toString().equalsIgnoreCase(PosApplication.mPref.getString("manageCode", "123456"))){
						AndroidUtils.Toast(context, "密码错误");
						return;
					}
		
					// id still holds the row that opened the dialog, so one dialog serves all
					// three protected rows.
					switch(id){
					case R.id.shop_info_lay:
						// 商户信息查看
						startActivity(new Intent(ShopActivity.this, ShopInfoActivity.class));
						break;
					case R.id.shop_set_ip_lay:
						// 设置服务器地址和端口号
						Logs.v("---------R.id.shop_set_ip_lay------------");
						startActivity(new Intent(ShopActivity.this, SetIPActivity.class));
						break;
					case R.id.shop_set_device:
						Logs.v("---------R.id.shop_set_device------------");
						startActivity(new Intent(ShopActivity.this, ChooseDeviceActivity.class));
						break;
					}
					
				}
			})
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
		}
		// Prevents a second show while the dialog is already on screen.
		if (dialog != null && !dialog.isShowing()){
			dialog.show();
		}
	}
	
	/**
	 * Index of the checked rate, shared by the choice dialog's list and confirm handlers and reset
	 * to 0 after confirm.
	 */
	private int selectRate = 0;
	private void startQueryRate(String sn) {
		String loginName = AndroidUtils.getStringByKey(context, "loginName");
		// The loading dialog is shown in onStart and dismissed in both outcome callbacks.
		asyAPI.queryRateAPI(loginName, sn, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, String arg2) {
				asyAPI.dismissDialog();
				Logs.v("======queryRateAPI====onSuccess===" + arg2);
				JSONObject json = JSONObject.parseObject(arg2);
				// A "res" of "0" means the "data" field holds a JSON array of RateModel objects;
				// any other value is reported as a failed query.
				if (json.getString("res").equals("0")) {
					List<RateModel> list = JSONObject.parseArray(json.getString("data"), RateModel.class);
					showRateChooseDialog(list);
				} else{
					AndroidUtils.ToastMsg(context, R.string.rate_query_fail);
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
				asyAPI.dismissDialog();
				Logs.v("======queryRateAPI====onFailure===" + arg2);
				AndroidUtils.ToastMsg(context, R.string.rate_query_fail);
			}

			@Override
			public void onStart() {
				super.onStart();
				asyAPI.showDialog();
			}
		});

	}

	private void showRateChooseDialog(final List<RateModel> rates) {
		// A null or empty list shows no dialog at all.
		if (rates == null || rates.size() == 0) {
			return;
		}

		final String[] items = new String[rates.size()];
		String mark = null;
		// The current rate's mark, if one is set, decides which item starts checked.
		if(ToolActivity.rateMode != null){
			mark = ToolActivity.rateMode.getMark();
		}
		for (int i = 0; i < rates.size(); i++) {
			items[i] = rates.get(i).getDescription();
			// Example: if the current mark matches the third rate, selectRate becomes 2 and that
			// item starts checked; with no match, selectRate keeps its previous value.
			if (!TextUtils.isEmpty(mark) && mark.equals(rates.get(i).getMark())) {
				selectRate = i;
			}
		}

		new AlertDialog.Builder(ShopActivity.this)
				.setTitle("请选择费率类型")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(items, selectRate, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Logs.v("==111====which=======" + which);
								selectRate = which;
							}
						}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Guards against selectRate pointing past the end of the list.
						if (rates == null || rates.size() <= selectRate) {
							AndroidUtils.Toast(context, "费率选择错误！");
						} else {
							// A pick is applied only when no rate is set yet or its mark differs
							// from the current one. Applying it clears Template.isUpdateCheck and
							// shows a toast that the device will fetch its parameters again.
							if(ToolActivity.rateMode == null){
								Logs.v("=====aaaaaaaaaaaa======");
								AndroidUtils.Toast(context, "费率变更，设备会重新获取参数！");
								ToolActivity.rateMode = rates.get(selectRate);
								Template.isUpdateCheck = false;
							} else{
								if(!ToolActivity.rateMode.getMark().equals(rates.get(selectRate).getMark())){
									Logs.v("=====bbbbbbbbbbbbb======");
									AndroidUtils.Toast(context, "费率变更，设备会重新获取参数！");
									ToolActivity.rateMode = rates.get(selectRate);
									Template.isUpdateCheck = false;
								}
							}
						}
						// Reset so that the next dialog starts at the first item unless a matching
						// mark moves it.
						selectRate = 0;
						dialog.dismiss();
					}
				}).setNegativeButton("取消", null).show();
	}
}
