package cn.welvimex.tech.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.welvimex.tech.R;

/**
 * Toast with an icon and a message (layout custom_toast). showToast may be called from any
 * thread: the toast is shown from the main thread, and one Toast is reused so a new message
 * replaces the one on screen.
 */
public class CustomToast {
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Context context;
	private View layout;
	private TextView textView;
	private Toast toast;

	private final Runnable hide = new Runnable() {
		@Override
		public void run() {
			toast.cancel();
		}
	};

	public CustomToast(Context context, int drawableId) {
		this.context = context;
		layout = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
		((ImageView) layout.findViewById(R.id.tvImageToast)).setImageResource(drawableId);
		textView = (TextView) layout.findViewById(R.id.tvTextToast);
	}

	/**
	 * Shows msg for about ms milliseconds: the toast is cancelled after ms, and LENGTH_LONG is
	 * asked for when ms is beyond LENGTH_SHORT's two seconds.
	 */
	public void showToast(final String msg, final long ms) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				mainHandler.removeCallbacks(hide);
				// A Toast needs a Looper on the thread that creates it, so it is made here.
				if (toast == null) {
					toast = new Toast(context);
					toast.setView(layout);
				}
				toast.setDuration(ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
				textView.setText(msg);
				toast.show();
				mainHandler.postDelayed(hide, ms);
			}
		});
	}
}
