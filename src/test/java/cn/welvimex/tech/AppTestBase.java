package cn.welvimex.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.welvimex.tech.activity.util.AndroidUtils;
import cn.welvimex.tech.activity.util.Template;
import cn.welvimex.tech.controller.Constant;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		return Robolectric.buildActivity(cls, started[0]).setup().get();
	}

	protected <T extends Activity> T open(Class<T> cls) {
		return Robolectric.buildActivity(cls, new Intent(app, cls)).setup().get();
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
