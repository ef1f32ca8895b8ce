package net.valretra.phone.fwapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import valretra.core.FwApp;

/**
 * Opened by a push notification: hands its "alertSendID" to Alerts when the session is still
 * valid, else to sign-in (which opens Alerts with it afterwards). Shows nothing.
 */
public class NotificationSwitch extends Activity {

	private String alertSendID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		alertSendID = getIntent().getStringExtra("alertSendID");
		if (alertSendID == null) {
			// A missing extra is passed on as "", so Alerts and Login_v2 never get null.
			alertSendID = "";
		}
		Log.i("valretra", "NotificationSwitch:   alertSendID=" + alertSendID);

		final String guID = FwApp.getInstance().getGUID();
		// With no stored session there is nothing to check, so the service call is skipped and
		// sign-in opens.
		if (guID == null || guID.isEmpty()) {
			mainHandler.sendEmptyMessage(101);
			return;
		}

		// validGuid calls the service, so it runs off the main thread
		new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				// Any session the service rejects goes to sign-in.
				msg.what = FwApp.getInstance().validGuid(guID) ? 100 : 101;
				mainHandler.sendMessage(msg);
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 100: session valid, straight to Alerts; 101: sign in first
			Intent it = new Intent(NotificationSwitch.this, msg.what == 100 ? Alerts.class : Login_v2.class);
			it.putExtra("alertSendID", alertSendID);
			startActivity(it);
			// Finished so that Back does not return to this blank activity.
			finish();
		}
	};
}
