package cn.welvimex.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import cn.welvimex.tech.activity.ui.main.PasswordActivity;
import cn.welvimex.tech.activity.ui.main.PayActivity;
import cn.welvimex.tech.activity.ui.main.SaleSlipActivity;
import cn.welvimex.tech.activity.ui.main.SignScreen;
import cn.welvimex.tech.activity.ui.main.ToolActivity;
import cn.welvimex.tech.activity.ui.more.HistoryActivity;
import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.persistence.model.Purchase;
import cn.welvimex.tech.controller.Constant;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.HostStandIn;

/**
 * Runs the app under Robolectric against the stand-ins of stubs/: the host stand-in on
 * host.ip (127.0.0.1 by default), ports 80 and 8182, pointed at through the app's "ip"/"port"
 * settings, and the reader stand-ins reading the card presented with {@link #present}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static HostStandIn host;
	protected Application app;

	@Before
	public void setUpApp() throws Exception {
		if (host == null) {
			host = HostStandIn.start(80, 8182, "stubs/host-data.properties");
		}
		app = RuntimeEnvironment.getApplication();
		AndroidUtils.saveStringByKey(app, "ip", HostStandIn.ADDRESS);
		AndroidUtils.saveIntByKey(app, "port", 8182);
		Constant.HOST_NEW = "http://" + HostStandIn.ADDRESS + "/app/";
		Constant.IMAGE_HOST = "http://" + HostStandIn.ADDRESS;
		Template.isConnected = false;
		GlobalConstant.hasHeadSet = false;
		Template.isUpdateCheck = false;
		Template.MAC_NET = null;
		Template.PIN_NET = null;
		System.clearProperty("card.pan");
	}

	@After
	public void noCard() {
		System.clearProperty("card.pan");
	}

	/** Presents a card to the reader stand-ins. */
	protected static void present(String pan, boolean chip, String pin) {
		System.setProperty("card.chip", String.valueOf(chip));
		System.setProperty("card.service", chip ? "201" : "101");
		System.setProperty("card.pin", pin);
		System.setProperty("card.pan", pan);
	}

	/** Lets the main looper and the clock run, as the app's threads and sockets work, until cond holds. */
	protected static void waitUntil(String what, long ms, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the app starts an activity of that class, and opens it as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(final Class<T> cls, long ms) {
		final Intent[] started = new Intent[1];
		waitUntil(cls.getSimpleName(), ms, () -> {
			Intent i;
			while ((i = shadowOf(app).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					started[0] = i;
					return true;
				}
			}
			return false;
		});
		return build(cls, started[0]);
	}

	protected <T extends Activity> T open(Class<T> cls) {
		return build(cls, new Intent(app, cls));
	}

	/**
	 * Opens the screen with frames paused, and stops its endless view animations (the card and
	 * hand pictures of RequestCardActivity and SwipeResultActivity), which would keep idle() busy.
	 */
	private static <T extends Activity> T build(Class<T> cls, Intent intent) {
		ShadowChoreographer.setPaused(true);
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		View decor = activity.getWindow().getDecorView();
		stopAnimations(decor);
		ShadowChoreographer.setPaused(false);
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		decor.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, screen.widthPixels, screen.heightPixels);
		return activity;
	}

	private static void stopAnimations(View v) {
		v.clearAnimation();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				stopAnimations(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** Connects the chosen reader and signs in from ToolActivity, as a user does first. */
	protected ToolActivity signedIn(int readerType) {
		Constant.SWIPE_DEVICE_TYPE = readerType;
		AndroidUtils.saveIntByKey(app, "choosedDevice", readerType);
		AndroidUtils.saveStringByKey(app, "loginName", "test");
		ToolActivity tool = open(ToolActivity.class);
		click(tool, R.id.tool_btn_3_1);
		waitUntil("reader connected", 10000, () -> Template.isConnected);
		click(tool, R.id.tool_btn_2_3);
		Dialog signIn = ShadowDialog.getLatestDialog();
		((EditText) signIn.findViewById(R.id.sign_in_shop_num_etext)).setText("123456789012345");
		((EditText) signIn.findViewById(R.id.sign_in_terminal_num_etext)).setText("12345678");
		signIn.findViewById(R.id.sign_in_btn).performClick();
		waitUntil("signed in", 10000, () -> Template.isUpdateCheck);
		return tool;
	}

	/** Types the amount on PayActivity's keypad after the operator logs in, and confirms. */
	protected static void pay(PayActivity pay, String digits) {
		type(pay, R.id.login_name_etext, "01");
		type(pay, R.id.login_password_etxt, "0000");
		click(pay, R.id.login_confirm_btn);
		for (char c : digits.toCharArray()) {
			click(pay, c == '.' ? R.id.pay_dot_btn : pay.getResources().getIdentifier("pay_" + c + "_btn", "id", pay.getPackageName()));
		}
		click(pay, R.id.pay_confirm_btn);
	}

	/** Types the PIN on PasswordActivity's pad and confirms. */
	protected static void enterPin(PasswordActivity pad, String pin) {
		for (char c : pin.toCharArray()) {
			click(pad, pad.getResources().getIdentifier("password_" + c + "_btn", "id", pad.getPackageName()));
		}
		click(pad, R.id.password_confirm_btn);
	}

	/** Draws a stroke on the signature pad and confirms it. */
	protected static void sign(SignScreen screen) {
		View pad = screen.findViewById(R.id.electron_write);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
		final Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(screen, R.id.sign_sure);
		waitUntil("signature saved", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Signs, and checks the slip the user sees and its upload to the host. */
	protected SaleSlipActivity signedSlip(SignScreen sign, String pan, String amount) {
		String rrn = sign.getIntent().getStringExtra("data37");
		sign(sign);
		SaleSlipActivity slip = next(SaleSlipActivity.class, 10000);
		assertEquals(pan.substring(0, 7) + "*****" + pan.substring(12), text(slip, R.id.sale_card_number_text));
		assertTrue(text(slip, R.id.sale_amount_text).endsWith(amount));
		waitUntil("slip uploaded", 15000, () -> host.tickets().stream().anyMatch(t -> rrn.equals(t.get("trace_no"))));
		return slip;
	}

	/** Taps today's sale with that reference number (field 37) on HistoryActivity (card=true) and confirms its void. */
	protected SignScreen voidTodaysSale(String data37) {
		ListView sales = next(HistoryActivity.class, 15000).findViewById(R.id.more_history_list);
		int pos = 0;
		while (!((Purchase) sales.getAdapter().getItem(pos)).getData37().equals(data37)) {
			pos++;
		}
		sales.performItemClick(null, pos, pos);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return next(SignScreen.class, 15000);
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(v);
		v.performClick();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for a toast with that text (the custom toast's text view, or a plain one). */
	protected static void waitToast(final String msg, long ms) {
		waitUntil("toast " + msg, ms, () -> msg.equals(ShadowToast.getTextOfLatestToast()) || msg.equals(customToastText()));
	}

	private static String customToastText() {
		android.widget.Toast t = ShadowToast.getLatestToast();
		if (t == null || t.getView() == null) {
			return null;
		}
		TextView v = t.getView().findViewById(R.id.tvTextToast);
		return v == null ? null : v.getText().toString();
	}

	protected static void assertActivity(Class<?> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
	}
}
