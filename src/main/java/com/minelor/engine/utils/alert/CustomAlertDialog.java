/*
 * An AlertDialog carrying an int tag. Its setters return the dialog itself, so the message,
 * positive and neutral buttons and the tag can be chained before show. getAlertTag returns
 * whatever tag was last set, or 0 if none was.
 */
package com.minelor.engine.utils.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CustomAlertDialog extends AlertDialog {
	private int mAlertTag;

	public CustomAlertDialog(Context context) {
		super(context);
	}

	public CustomAlertDialog setAlertTag(int tag) {
		mAlertTag = tag;
		return this;
	}

	public int getAlertTag() {
		return mAlertTag;
	}

	public CustomAlertDialog setMessageTxt(String message) {
		setMessage(message);
		return this;
	}

	public CustomAlertDialog setPositiveBtn(String text, DialogInterface.OnClickListener listener) {
		setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
		return this;
	}

	public CustomAlertDialog setNeutralBtn(String text, DialogInterface.OnClickListener listener) {
		setButton(DialogInterface.BUTTON_NEUTRAL, text, listener);
		return this;
	}
}
