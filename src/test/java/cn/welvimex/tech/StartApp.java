package cn.welvimex.tech;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.welvimex.tech.activity.ui.welcone.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does: WelcomeActivity in Robolectric, pointed at the host
 * stand-in, then opens the screen it leads to and prints that screen's texts (README).
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		final Intent[] started = new Intent[1];
		waitUntil("the next screen", 5000, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		Class<? extends Activity> cls = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(cls, started[0]).setup().get();
		System.out.println("Screen reached: " + started[0].getComponent().getClassName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
