/*
 * A dialog with a custom layout: a message and two text buttons. Its setters fill in text, taken
 * from string resources or given directly, and attach click listeners. The two themed constructors
 * inflate dialog_layout when the dialog is built, and the setters write into the views found
 * there. This class adds no dismiss action to the buttons; the listeners passed in decide what a
 * click does.
 */
package cn.welvimex.tech.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.welvimex.tech.R;

public class MyDialog extends Dialog {
	private Context context;
	private TextView titleTxv;
	private TextView msgTxv;
	private TextView positiveTxv;
	private TextView negativeTxv;
	private EditText editText;

	public MyDialog(Context context) {
		super(context);
		this.context = context;
	}

	public MyDialog(Context context, boolean flag,
			DialogInterface.OnCancelListener onCancelListener) {
		super(context, R.style.myDialog);
		this.context = context;
		// With flag false, the back key does not close the dialog, so the cancel listener is not
		// reached that way.
		this.setCancelable(flag);
		this.setOnCancelListener(onCancelListener);
		setCustomView();
	}

	public MyDialog(Context context, int themeResId) {
		super(context, R.style.myDialog);
		this.context = context;
		setCustomView();
	}

	private void setCustomView() {
		View mView = LayoutInflater.from(this.getContext()).inflate(
				R.layout.dialog_layout, null);
		msgTxv = (TextView) mView.findViewById(R.id.dialog_message);
		positiveTxv = (TextView) mView.findViewById(R.id.dialog_positive_btn);
		negativeTxv = (TextView) mView.findViewById(R.id.dialog_negative_btn);
		// Goes through super because this class's own setContentView does nothing.
		super.setContentView(mView);
	}

	@Override
	public void setContentView(View view) {
	}

	@Override
	public void setTitle(int titleId) {
		titleTxv.setText(context.getResources().getString(titleId));
	}

	public void setMessage(int msgId) {
		msgTxv.setText(context.getResources().getString(msgId));
	}

	public void setMessage(String msg) {
		msgTxv.setText(msg);
	}

	public void setPositiveText(int text) {
		positiveTxv.setText(context.getResources().getString(text));
	}

	public void setNegativeText(int text) {
		negativeTxv.setText(context.getResources().getString(text));
	}

	public void setOnPositiveListener(View.OnClickListener listener) {
		// Replaces any earlier listener on the positive text.
		positiveTxv.setOnClickListener(listener);
	}

	public void setOnNegativeListener(View.OnClickListener listener) {
		negativeTxv.setOnClickListener(listener);
	}

	public void setEditTextVisible() {
		editText.setVisibility(View.VISIBLE);
		msgTxv.setVisibility(View.GONE);
	}

	/**
	 * Returns 0 when the field is empty. Text that is not an integer makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public int getInputNum() {
		if (editText.getText().toString() != null
				&& !editText.getText().toString().equals("")) {
			return Integer.parseInt(editText.getText().toString());
		}
		return 0;
	}
}
