/*
 * Shows the stored shop name, shop number and terminal number, read from preferences through
 * AndroidUtils, with a back button in the top bar that finishes the screen. Each field falls back
 * to the please_updte_param prompt when its stored value is empty or missing, so an empty value
 * shows the prompt instead of a blank.
 */
package cn.welvimex.tech.activity.ui.more;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.widget.CustomToast;

public class ShopInfoActivity extends Activity {

	private Context context;
	private TextView shopNameText;
	private TextView shopNumText;
	private TextView terminalNumText;
	private CustomToast tipsToast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_info_lay);
		init();
	}
	
	private void init(){
		context = this;
		tipsToast = new CustomToast(this, R.drawable.ic_tips);
		
		shopNameText = (TextView) findViewById(R.id.shop_shop_name_text);
		shopNumText = (TextView) findViewById(R.id.shop_shop_number_text);
		terminalNumText = (TextView) findViewById(R.id.shop_terminal_number_text); // 终端号
		Button backBtn = (Button) findViewById(R.id.topbar_back);
		backBtn.setVisibility(View.VISIBLE);
		TextView title = (TextView) findViewById(R.id.topbar_title);
		title.setVisibility(View.VISIBLE);
		title.setText(R.string.shop_info);
		
		// Back only finishes this activity and returns to whichever screen started it.
		backBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		String shopName = AndroidUtils.getStringByKey(this, "shopName");
		String shopNum = AndroidUtils.getStringByKey(this, "shopNum");
		String terminalNum = AndroidUtils.getStringByKey(this, "terminalNum"); // 终端号
		
		// TextUtils.isEmpty treats both null and "" as empty, so a missing key also shows the
		// prompt string.
		if(TextUtils.isEmpty(shopName)){
			shopNameText.setText(R.string.please_updte_param);
		}else{
			
			shopNameText.setText(shopName);
		}
		
		if(TextUtils.isEmpty(shopNum)){
			
			shopNumText.setText(R.string.please_updte_param);
		}else{
			
			shopNumText.setText(shopNum);
		}
		
		// 终端号
		if(TextUtils.isEmpty(terminalNum)){
			terminalNumText.setText(R.string.please_updte_param);
		}else{
			terminalNumText.setText(terminalNum);
		}
	}
}
