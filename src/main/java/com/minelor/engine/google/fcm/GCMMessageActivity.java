package com.minelor.engine.google.fcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.minelor.engine.utils.notification.NotificationUtils;

/**
 * Shows a push message (with its optional url) in the notification dialog over whatever is on
 * screen, and finishes once the dialog is dismissed.
 */
public class GCMMessageActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String message = getIntent().getStringExtra(NotificationUtils.PUSH_KEY_MESSAGE);
		String url = getIntent().getStringExtra(NotificationUtils.PUSH_KEY_URL);
		AlertDialog dialog = NotificationUtils.createAlertDialog(this, message == null ? "" : message, url);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}
}
