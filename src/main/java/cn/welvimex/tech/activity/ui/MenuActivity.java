/*
 * Main tabbed screen. It records the display size into AppConfig and builds three tabs (tool,
 * shop, account), which a radio group switches by tag. At start it asks the server for a version
 * state and starts a background thread that deletes purchase records older than seven days. State
 * 1 is only logged, state 2 shows a trial notice, and any other value shows a notice and exits the
 * app. Pressing back twice within two seconds calls PosApplication.exit.
 */
package cn.welvimex.tech.activity.ui;

import android.app.ActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;

import cn.welvimex.tech.AppConfig;
import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.account.AccountActivity;
import cn.welvimex.tech.activity.ui.main.ToolActivity;
import cn.welvimex.tech.activity.ui.more.ShopActivity;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.Logs;
import cn.welvimex.tech.netAPI.AsyAPI;
import cn.welvimex.tech.persistence.model.Purchase;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;

public class MenuActivity extends TabActivity implements OnCheckedChangeListener{
	private Context context = this;
	private RadioGroup mRadioGroup;
	private TabHost tabHost;
	public static final String TAG_FIRST = "卡页1";
	public static final String TAG_SECOND = "卡页2";
	public static final String TAG_THIRD = "卡页3";
	private long mExitTime = 0;//两次返回键退出系统的时间

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering lets PosApplication.exit finish this screen later.
		PosApplication.getInstance().addActivity(this);
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The size goes into static AppConfig fields so other screens can read it without their
		// own query.
		AppConfig.displayWidth = dm.widthPixels;
		AppConfig.displayHeight = dm.heightPixels;
		
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        initView();
        
        deletePurchaseNotInWeek();
	}
	
	private void initView() {
		// asyAPI is declared further down, but ggwlHandler is a field initializer, so it already
		// exists when the request is made here.
		asyAPI = new AsyAPI(context);
		asyAPI.ggwlAPI(ggwlHandler);
		
		
        mRadioGroup = (RadioGroup) findViewById(R.id.main_radio);
        tabHost = getTabHost();
        // Each tag is both the spec tag and the indicator text. onCheckedChanged selects tabs by
        // these same tags, so the two must stay in step.
        tabHost.addTab(tabHost.newTabSpec(TAG_FIRST).setIndicator(TAG_FIRST)
        		.setContent(new Intent(this, ToolActivity.class)));
        tabHost.addTab(tabHost.newTabSpec(TAG_SECOND).setIndicator(TAG_SECOND)
        		.setContent(new Intent(this, ShopActivity.class)));
        tabHost.addTab(tabHost.newTabSpec(TAG_THIRD).setIndicator(TAG_THIRD)
        		.setContent(new Intent(this, AccountActivity.class)));
        
        mRadioGroup.setOnCheckedChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        ActivityManager activityMgr= (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityMgr.restartPackage(getPackageName());
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Ids outside the three radio buttons leave the current tab unchanged.
		switch (checkedId) {
		case R.id.main_radio_first:
            tabHost.setCurrentTabByTag(TAG_FIRST);
			break;
		case R.id.main_radio_second:
            tabHost.setCurrentTabByTag(TAG_SECOND);
			break;
		case R.id.main_radio_third:
            tabHost.setCurrentTabByTag(TAG_THIRD);
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){

            // mExitTime starts at 0, so the first press always shows the toast. If a second press
            // comes 1,500 ms later, 1,500 ≤ 2,000 and the app exits. If it comes 2,500 ms later,
            // the toast shows again and the timer resets.
            if((System.currentTimeMillis()-mExitTime) > 2000){
            	AndroidUtils.ToastMsg(this, R.string.press_back_again_to_eixt);
                mExitTime = System.currentTimeMillis();
            } else {
            	PosApplication.getInstance().exit();
            }

            // Returning true consumes back in both branches, so the screen never closes by the
            // default back handling.
            return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	
	private void deletePurchaseNotInWeek() {
		// Runs off the main thread because it queries and deletes through the database helper.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<Purchase> list = null;
					list = PosApplication.getDataHelper(MenuActivity.this).getPurchaseDao().queryForAll();
					// A null or empty table ends the thread with no work.
					if(list==null || list.size()==0){
						return;
					}
					Calendar calendar = Calendar.getInstance();
					long timeNow = calendar.getTimeInMillis();
					for(int i=0;i<list.size();i++){
						// A record is kept for 604,800,000 ms (seven days) after its time. One
						// stored at day 0 is deleted once now passes day 7. The product still fits
						// in an int.
						long time = list.get(i).getTime() + 7*24*60*60*1000;
						if(time<timeNow){
							PosApplication.getDataHelper(MenuActivity.this).getPurchaseDao().delete(list.get(i));
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
	
	private AsyAPI asyAPI;
	private TextHttpResponseHandler ggwlHandler = new TextHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, String response) {
		    JSONObject json = JSONObject.parseObject(response);
		    // A missing "state" reads as 0 and falls to the final branch, which exits.
		    if(json.getIntValue("state") == 1)
			{
			Logs.v("----ggwl---state====-----"+json.getIntValue("state"));
			}
		    else if(json.getIntValue("state") == 2)
            {
		    	AndroidUtils.Toast(MenuActivity.this, "该版本为试用版本！");
            }
		    else if(json.getIntValue("state") == 3)
		    {
		        AndroidUtils.Toast(MenuActivity.this, "该版本不能使用，请联系云帆公司！");
                // exit ends the process, so nothing after it in this handler runs.
                PosApplication.getInstance().exit();
		    }
		    else
            {
                AndroidUtils.Toast(MenuActivity.this, "该版本不能使用，请联系云帆公司！");
                PosApplication.getInstance().exit();
            }
		}

		@Override
		public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

		}
	};

}
