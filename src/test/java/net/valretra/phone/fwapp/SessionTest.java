/*
 * Drives two session rules through the app's screens. A tap on a push notification reaches the
 * alert detail either through sign-in or directly, depending on whether the stored session is
 * valid. Coming back to the app after more than five minutes in the background forces sign-in. The
 * follow helper starts one screen with an intent, waits for it to launch the next screen, and
 * checks that the alert id is carried along, so each hop of a chain is asserted in one call.
 */
package net.valretra.phone.fwapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import valretra.core.FwApp;

public class SessionTest extends AppTestCase {

	/**
	 * Returns the started intent so calls can nest, with an inner call's result feeding the outer
	 * one, as the direct route below does.
	 */
	private static Intent follow(Class<? extends Activity> type, Intent it, Class<?> next) {
		Activity a = start(type, it);
		waitFor(next.getSimpleName(), () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent n = nextStarted(a, next);
		assertEquals("5003", n.getStringExtra("alertSendID"));
		return n;
	}

	@Test
	public void pushAlertOpensAlertDetailThroughSignInOrStraight() {
		Context app = RuntimeEnvironment.getApplication();
		FCMIntentService fcm = Robolectric.buildService(FCMIntentService.class).create().get();
		fcm.onMessageReceived(new RemoteMessage(Map.of("alertSendId", "5003", "message", "Tank 3 overflow")));
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("Tank 3 overflow", shadowOf(n).getContentText().toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		fcm.onMessageReceived(new RemoteMessage(Map.of("alertSendId", "5004", "message", "Tank 4 low")));
		// A second push must not rewrite the intent held by the first notification, so its tap
		// still carries 5003.
		assertEquals("5003", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("alertSendID"));
		// Before any sign-in, the tap is routed through Login_v2.
		Intent login = follow(NotificationSwitch.class, tap, Login_v2.class);
		Login_v2 l = start(Login_v2.class, login);
		((EditText) l.findViewById(R.id.etUserName)).setText("demo");
		((EditText) l.findViewById(R.id.etPassword)).setText("demo123");
		l.findViewById(R.id.btLogin).performClick();
		waitFor("Alerts", () -> shadowOf(l).peekNextStartedActivity() != null);
		follow(Alerts.class, nextStarted(l, Alerts.class), AlertDetail.class);
		// The sign-in above left a valid session, so the same tap skips Login_v2 and goes to
		// Alerts, which forwards to AlertDetail.
		follow(Alerts.class, follow(NotificationSwitch.class, tap, Alerts.class), AlertDetail.class);
		// Replacing the stored GUID with one the service does not accept sends the tap back to
		// sign-in.
		FwApp.getInstance().setGUID("expired");
		follow(NotificationSwitch.class, tap, Login_v2.class);
	}

	@Test
	public void returningAfterFiveMinutesInBackgroundOpensSignIn() {
		Context app = RuntimeEnvironment.getApplication();
		// Reporting the process as background lets the stop below mark the app inactive.
		reportProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		ActivityController<Agreement> c = Robolectric.buildActivity(Agreement.class,
				new Intent(app, Agreement.class).putExtra("agreement", "<p>x</p>")).setup();
		c.pause().stop();
		assertFalse(FwApp.getInstance().isAppActive());
		c.restart().start().resume();
		assertNull(shadowOf(c.get()).peekNextStartedActivity());
		c.pause().stop();
		// 301000 ms is five minutes and one second, just past the limit, so the next resume must
		// open sign-in.
		FwApp.getInstance().setBackgroundTime(new Date(System.currentTimeMillis() - 301000));
		c.restart().start().resume();
		// The forced sign-in carries an empty alert id, not null.
		assertEquals("", nextStarted(c.get(), Login_v2.class).getStringExtra("alertSendID"));
		assertTrue(FwApp.getInstance().isAppActive());
	}
}
