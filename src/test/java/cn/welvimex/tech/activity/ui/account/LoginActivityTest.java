/*
 * Drives LoginActivity through its widgets and checks each outcome in up to three places: the next
 * screen started, the toast shown and the login flags saved through AndroidUtils. A good login
 * expects MenuActivity and a stored name, a wrong password and an empty account expect a toast and
 * no new screen, and the forgotten-password link expects a dial intent.
 */
package cn.welvimex.tech.activity.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.welvimex.tech.AppTestBase;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.ui.MenuActivity;
import cn.welvimex.tech.activity.util.AndroidUtils;

import org.junit.Test;

/** Job 5: log in, a refused login and an empty field. */
public class LoginActivityTest extends AppTestBase {

	@Test
	public void loginReachesTheMenu() {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.login_name_etext, "test");
		type(login, R.id.login_password_etxt, "123456");
		click(login, R.id.login_confirm_btn);
		next(MenuActivity.class, 10000);
		assertTrue(AndroidUtils.getBooleanByKey(app, "loginState"));
		assertEquals("test", AndroidUtils.getStringByKey(app, "loginName"));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.login_name_etext, "test");
		type(login, R.id.login_password_etxt, "654321");
		click(login, R.id.login_confirm_btn);
		waitToast("密码错误", 10000);
		// Robolectric's getNextStartedActivity takes intents off a queue, so null here means the
		// refused login started no screen at all.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(AndroidUtils.getBooleanByKey(app, "loginState"));
	}

	@Test
	public void emptyAccountIsRefusedOnScreen() {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.login_password_etxt, "123456");
		click(login, R.id.login_confirm_btn);
		// The empty account is refused with a toast within 2000 ms, a fifth of the wait allowed
		// above for the server's answer.
		waitToast("账号不能为空", 2000);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void forgetPasswordDialsTheServiceNumber() {
		click(open(LoginActivity.class), R.id.login_forget_psw_text);
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
		assertFalse(AndroidUtils.getBooleanByKey(app, "loginState"));
	}
}
