/*
 * Exercises registration from LoginActivity, and viewing and editing it from AccountActivity,
 * checking results against host.user records. New accounts take a time-based name so each run
 * registers an unused one, while the view and edit tests act as "test" by saving loginName first.
 */
package cn.welvimex.tech.activity.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.welvimex.tech.AppTestBase;
import cn.welvimex.tech.R;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.widget.SexCheckBox;

import java.util.Map;

import org.junit.Test;

/** Jobs 6-8: register, view and edit the registration. */
public class RegisterActivityTest extends AppTestBase {

	@Test
	public void registerANewUser() {
		// The millisecond timestamp keeps the account name unique across runs.
		String name = "u" + System.currentTimeMillis();
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.login_register_text);
		RegisterActivity reg = next(RegisterActivity.class, 2000);
		type(reg, R.id.register_account_etext, name);
		type(reg, R.id.register_username_etext, "张三");
		type(reg, R.id.register_password_text, "654321");
		type(reg, R.id.register_password_confirm_text, "654321");
		type(reg, R.id.register_phone_etext, "13912345678");
		type(reg, R.id.register_email_etext, "zs@example.com");
		// Choosing the woman box is expected to be stored as sex "1".
		click(reg, R.id.check_woman_text);
		click(reg, R.id.register_confirm_btn);
		waitUntil("registered", 10000, reg::isFinishing);
		// Map.equals compares the whole host record, so any extra, missing or changed field fails
		// the test.
		assertEquals(Map.of("loginPwd", "654321", "phone", "13912345678", "username", "张三", "sex", "1",
				"email", "zs@example.com"), host.user(name));
	}

	@Test
	public void mistypedConfirmationIsRefusedOnScreen() {
		String name = "u" + System.currentTimeMillis();
		click(open(LoginActivity.class), R.id.login_register_text);
		RegisterActivity reg = next(RegisterActivity.class, 2000);
		type(reg, R.id.register_account_etext, name);
		type(reg, R.id.register_password_text, "654321");
		type(reg, R.id.register_password_confirm_text, "654320");
		type(reg, R.id.register_phone_etext, "13912345678");
		click(reg, R.id.register_confirm_btn);
		waitToast("两次输入密码不一致！", 2000);
		// After the refusal no host record exists under the new name.
		assertNull(host.user(name));
	}

	@Test
	public void viewRegistrationFillsTheFieldsFromTheStore() {
		AndroidUtils.saveStringByKey(app, "loginName", "test");
		click(open(AccountActivity.class), R.id.account_query_register_btn);
		RegisterActivity query = next(RegisterActivity.class, 2000);
		Map<String, String> user = host.user("test");
		// Expected values come from the host's own record, and the test first waits until the
		// phone field holds the stored phone.
		waitUntil("fields filled", 10000, () -> text(query, R.id.register_phone_etext).equals(user.get("phone")));
		assertEquals("test", text(query, R.id.register_account_etext));
		assertEquals(user.get("username"), text(query, R.id.register_username_etext));
		assertEquals(user.get("email"), text(query, R.id.register_email_etext));
		assertEquals(user.get("sex"), ((SexCheckBox) query.findViewById(R.id.register_sex_checkbox)).getCheckedSex());
	}

	@Test
	public void editRegistrationChangesTheStore() {
		AndroidUtils.saveStringByKey(app, "loginName", "test");
		click(open(AccountActivity.class), R.id.account_edit_register_btn);
		RegisterEditActivity edit = next(RegisterEditActivity.class, 2000);
		assertEquals("test", text(edit, R.id.register_edit_account_text));
		// The old password 123456 is given and no new one is typed, so the expected record keeps
		// loginPwd 123456.
		type(edit, R.id.register_edit_old_password_text, "123456");
		type(edit, R.id.register_edit_username_etext, "李四");
		type(edit, R.id.register_edit_new_phone_etext, "13700000001");
		type(edit, R.id.register_edit_email_etext, "ls@example.com");
		click(edit, R.id.check_woman_text);
		click(edit, R.id.register_edit_confirm_btn);
		waitUntil("saved", 10000, edit::isFinishing);
		assertEquals(Map.of("loginPwd", "123456", "phone", "13700000001", "username", "李四", "sex", "1",
				"email", "ls@example.com"), host.user("test"));
	}
}
