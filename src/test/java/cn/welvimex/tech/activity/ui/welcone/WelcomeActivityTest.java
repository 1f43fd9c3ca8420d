/*
 * On first start, WelcomeActivity leads to ChooseDeviceActivity and then LoginActivity, saving the
 * chosen reader under "choosedDevice" and clearing "isFirstIn". On later starts the saved reader
 * is loaded into Constant.SWIPE_DEVICE_TYPE, and the app goes to login, or to the menu once
 * "loginState" is true.
 */
package cn.welvimex.tech.activity.ui.welcone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.welvimex.tech.AppTestBase;
import cn.welvimex.tech.PosApplication;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.MenuActivity;
import cn.welvimex.tech.activity.ui.account.LoginActivity;
import cn.welvimex.tech.activity.ui.more.ChooseDeviceActivity;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.controller.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 1 and 2: first start and later starts. */
public class WelcomeActivityTest extends AppTestBase {

	@Test
	public void firstStartChoosesTheReaderThenLogsIn() {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		ChooseDeviceActivity choose = next(ChooseDeviceActivity.class, 5000);
		// The fifth radio button is expected to save reader type 5.
		click(choose, R.id.choose_radio_group_5);
		click(choose, R.id.choose_device_confirm_btn);
		next(LoginActivity.class, 2000);
		assertEquals(5, AndroidUtils.getIntByKey(app, "choosedDevice"));
		// The default of true means a missing key would also fail this check.
		assertFalse(PosApplication.mPref.getBoolean("isFirstIn", true));
	}

	@Test
	public void laterStartGoesToLoginOrToTheMenu() {
		AndroidUtils.saveBooleanByKey(app, "isFirstIn", false);
		AndroidUtils.saveIntByKey(app, "choosedDevice", 3);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		next(LoginActivity.class, 5000);
		assertEquals(3, Constant.SWIPE_DEVICE_TYPE);

		// The same test starts the app again after setting loginState, and this time it goes to
		// the menu.
		AndroidUtils.saveBooleanByKey(app, "loginState", true);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		next(MenuActivity.class, 5000);
	}
}
