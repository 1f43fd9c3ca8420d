/*
 * Lets the user edit the server IP and port, pre-filling both from stored preferences read through
 * AndroidUtils. Pressing the button validates the input, stores both values, rebuilds the global
 * host strings in Constant from the stored IP and closes the screen. Invalid input shows a short
 * tip toast and keeps the screen open.
 */
package cn.welvimex.tech.activity.ui.more;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.controller.Constant;
import cn.welvimex.tech.widget.CustomToast;

/**
 * 设置服务器ip和端口号
 */
public class SetIPActivity extends Activity implements View.OnClickListener {
	private Context context = this;

	private EditText ipEditText; // IP地址
	private EditText porEditText; // 端口号
	private Button ipBtn;
	private CustomToast tipsToast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setip_lay);
		PosApplication.getInstance().addActivity(this);
		initView();
	}

	private void initView() {
		tipsToast = new CustomToast(this, R.drawable.ic_tips);
		ipBtn = (Button) findViewById(R.id.update_param_port_btn);
		ipBtn.setOnClickListener(this);
		ipEditText = (EditText) findViewById(R.id.updata_param_ip_etext);
		ipEditText.setText(AndroidUtils.getStringByKey(context, "ip"));
		porEditText = (EditText) findViewById(R.id.updata_param_port_etext);
		// The stored integer is appended to "" so it can be shown as text.
		porEditText.setText(AndroidUtils.getIntByKey(context, "port") + "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_param_port_btn:
			saveProt();
			break;
		}
	}

	/**
	 * 保存IP套接口的设置
	 */
	private void saveProt() {
		String ipString = ipEditText.getText().toString();
		String portString = porEditText.getText().toString();
		// Only an empty IP is rejected here; the address format itself is not checked.
		if (ipString == null || ipString.equals("")) {
			tipsToast.showToast(
					getString(R.string.please_input_ip_address), 500);
			return;
		} else if (portString == null || !portString.matches("\\d{1,5}")) {
			tipsToast.showToast(getString(R.string.please_input_port_number),
					500);
			return;
		} else {
			AndroidUtils.saveStringByKey(context, "ip", ipString);
			AndroidUtils.saveIntByKey(context, "port",
					Integer.parseInt(portString));
			tipsToast.showToast(getString(R.string.set_success), 500);
			Constant.HOST_NEW = "http://"
					+ AndroidUtils.getStringByKey(context, "ip") + "/app/";
			Constant.IMAGE_HOST = "http://"
					+ AndroidUtils.getStringByKey(context, "ip");
			finish();
		}
	}
}
