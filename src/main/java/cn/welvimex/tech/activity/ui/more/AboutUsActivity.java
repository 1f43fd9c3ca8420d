/*
 * Shows the about screen. Its back button finishes the activity, and its title joins the version
 * label to the "versionName" preference. The company introduction string is rendered as HTML in a
 * WebView.
 */
package cn.welvimex.tech.activity.ui.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.AndroidUtils;

/**
 * 关于我们：公司介绍和版本号
 */
public class AboutUsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us_lay);

		((TextView) findViewById(R.id.topbar_title)).setText(R.string.about_us);
		findViewById(R.id.topbar_back).setVisibility(View.VISIBLE);
		findViewById(R.id.topbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes this screen and returns to the one below it in the back stack.
				finish();
			}
		});
		// 版本号由WelcomeActivity存在"versionName"中
		((TextView) findViewById(R.id.title)).setText(getString(R.string.version_name)
				+ AndroidUtils.getStringByKey(this, "versionName"));
		((WebView) findViewById(R.id.about_us_webview)).loadDataWithBaseURL(null,
				getString(R.string.company_introduce), "text/html", "utf-8", null);
	}
}
