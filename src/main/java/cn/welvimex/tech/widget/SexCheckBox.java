/*
 * A two-option toggle built from two text views; the choice is stored as "0" (MAN) or "1" (WOMAN).
 * A click switches only to the other option and only while enabled; each switch restyles both
 * views and notifies the listener. setCheckedSex sets the state and the look from code without
 * notifying anyone.
 */
package cn.welvimex.tech.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welvimex.tech.R;

public class SexCheckBox extends LinearLayout {
	/**
	 * Starts as MAN, but the constructor applies no highlight. The look follows the state only
	 * after setCheckedSex or a click.
	 */
	private String state = "0";
	public static final String MAN = "0";
	public static final String WOMAN = "1";

	private TextView manText;
	private TextView womanText;

	private boolean enable = true;

	private MySexCheckLinstener linstener;


	public SexCheckBox(Context context) {
		super(context);
	}

	public SexCheckBox(final Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with this view as parent, so the two texts become children that findViewById
		// can reach.
		inflater.inflate(R.layout.sex_checkbox_lay, this);
		manText = (TextView) findViewById(R.id.check_man_text);
		womanText = (TextView) findViewById(R.id.check_woman_text);

		manText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (enable) {
					// Clicking the option that is already selected changes nothing and fires no
					// callback.
					if (state.equals(WOMAN)) {
						setManView();
						// State is updated before the listener runs, so getCheckedSex inside the
						// callback already returns the new value.
						state = MAN;
						if (linstener != null) {
							linstener.onSexCheckChange(state);
						}
					}
				}
				
			}
		});

		womanText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (enable) {
					if (state.equals(MAN)) {
						setWomanView();
						state = WOMAN;
						if (linstener != null) {
							linstener.onSexCheckChange(state);
						}
					}
				}
			}
		});
	}

	public boolean isEnable() {
		return enable;
	}

	/**
	 * Blocks only clicks; setCheckedSex still changes the selection while disabled.
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getCheckedSex() {
		return state;
	}

	/**
	 * A value other than MAN or WOMAN is stored but leaves both views as they were. A null
	 * argument throws NullPointerException at equals.
	 */
	public void setCheckedSex(String sex) {
		this.state = sex;
		if (state.equals(WOMAN)) {
			setWomanView();
		} else if (state.equals(MAN)) {
			setManView();
		}
	}

	/**
	 * The selected option gets the blue_sex_text background with white text, and the other gets
	 * the no_color background with blue text; setManView mirrors this.
	 */
	private void setWomanView() {
		manText.setBackgroundColor(getResources().getColor(R.color.no_color));
		manText.setTextColor(getResources().getColor(R.color.blue_sex_text));
		womanText
				.setBackgroundColor(getResources().getColor(R.color.blue_sex_text));
		womanText.setTextColor(getResources().getColor(R.color.white));
	}

	private void setManView() {
		manText.setBackgroundColor(getResources().getColor(R.color.blue_sex_text));
		manText.setTextColor(getResources().getColor(R.color.white));
		womanText.setBackgroundColor(getResources().getColor(R.color.no_color));
		womanText
				.setTextColor(getResources().getColor(R.color.blue_sex_text));
	}

	public MySexCheckLinstener getLinstener() {
		return linstener;
	}

	public void setSexCheckLinstener(MySexCheckLinstener linstener) {
		this.linstener = linstener;
	}

	/**
	 * Called only when a click changes the selection, with the new value "0" or "1".
	 */
	public interface MySexCheckLinstener {
		void onSexCheckChange(String sex);
	}
}
