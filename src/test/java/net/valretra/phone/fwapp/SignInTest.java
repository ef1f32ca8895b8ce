/*
 * Exercises the sign-in screen end to end against the test service. A successful sign-in opens
 * Gauges, failures show messages, and the third wrong password closes the app. The login button
 * follows its fields, remember-me stores an encrypted password, first-time users see a message and
 * the agreement, two-factor users verify a mailed code, and the forgot-password link opens a reset
 * page. Helpers type into fields, click, and read the latest dialog; dialog returns null when none
 * is showing, so waits can poll on it.
 */
package net.valretra.phone.fwapp;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import valretra.core.FwApp;
import valretra.core.WCFMethod;

public class SignInTest extends AppTestCase {

	/**
	 * Starts the screen from the package's launch intent, so every test also checks that Login_v2
	 * is the launcher entry.
	 */
	private Login_v2 launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent it = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Login_v2.class.getName(), it.getComponent().getClassName());
		return start(Login_v2.class, it);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static Login_v2 login(Login_v2 a, String user, String pass) {
		type(a, R.id.etUserName, user);
		type(a, R.id.etPassword, pass);
		a.findViewById(R.id.btLogin).performClick();
		return a;
	}

	private static void started(Activity a) {
		waitFor("next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
	}

	private static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	private static void failsWith(Login_v2 a, String user, String pass, String message) {
		// Clearing earlier dialogs stops a message left over from the previous attempt from
		// satisfying this wait at once.
		ShadowAlertDialog.reset();
		login(a, user, pass);
		waitFor(message, () -> message.equals(dialog()));
	}

	/**
	 * Plays the Agreement screen with the intent Login_v2 sent, clicks one button, and hands that
	 * screen's result back to Login_v2. Idling the main looper lets Login_v2 act on the result
	 * before the caller asserts.
	 */
	private static void answer(Login_v2 a, Intent it, int button) {
		Agreement ag = start(Agreement.class, it);
		assertTrue(shadowOf((WebView) ag.findViewById(R.id.webView1)).getLastLoadData().data.contains("ValreTra User Agreement"));
		ag.findViewById(button).performClick();
		assertTrue(ag.isFinishing());
		shadowOf(a).receiveResult(it, shadowOf(ag).getResultCode(), shadowOf(ag).getResultIntent());
		shadowOf(getMainLooper()).idle();
	}

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}

	@Test
	public void signInKeepsSessionAndOpensGauges() {
		Login_v2 a = login(launch(), "demo", "demo123");
		started(a);
		nextStarted(a, Gauges.class);
		// The GUID kept by FwApp must be one that FwApp still accepts as valid.
		assertTrue(FwApp.getInstance().validGuid(FwApp.getInstance().getGUID()));
		assertTrue(a.isFinishing());
	}

	@Test
	public void failedSignInsWarnThenCloseTheApp() {
		Login_v2 a = launch();
		String base = WCFMethod.baseURL;
		// Nothing listens on port 1 of the loopback address, so the request fails and the screen
		// reports the server as unavailable; the real address is restored before the next
		// attempts.
		WCFMethod.baseURL = "http://127.0.0.1:1/";
		failsWith(a, "demo", "demo123", "Server Unavailable");
		WCFMethod.baseURL = base;
		failsWith(a, "locked", "locked123", "This account has been disabled.");
		// The unreachable server and the disabled account use up no chance, so the first wrong
		// password still leaves two.
		failsWith(a, "demo", "nope", "You have 2 login chance(s) left");
		failsWith(a, "demo", "nope", "You have 1 login chance(s) left");
		assertFalse(a.isFinishing());
		assertTrue(exits(() -> {
			login(a, "demo", "nope");
			// This condition never holds, so the block ends only when the third failure closes the
			// app, which exits must report.
			waitFor("exit", () -> false);
		}));
		assertEquals("Login failure for 3 times. The program is closed.", dialog());
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).peekNextStartedActivity());
	}

	@Test
	public void loginButtonNeedsBothFieldsAndBackAsksToQuit() {
		Login_v2 a = launch();
		Button bt = (Button) a.findViewById(R.id.btLogin);
		assertFalse(bt.isEnabled());
		type(a, R.id.etUserName, "demo");
		assertFalse(bt.isEnabled());
		type(a, R.id.etPassword, "x");
		assertTrue(bt.isEnabled());
		// A name made only of spaces counts as empty and disables the button again.
		type(a, R.id.etUserName, " ");
		assertFalse(bt.isEnabled());
		a.onBackPressed();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Really Quit?", shadowOf(d).getMessage().toString());
		// Declining the quit question leaves the screen open.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(exits(() -> {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(getMainLooper()).idle();
		}));
		assertTrue(a.isFinishing());
	}

	@Test
	public void rememberMeStoresEncryptedPasswordAndSignsInWithIt() {
		Login_v2 a = launch();
		a.findViewById(R.id.cbReme).performClick();
		started(login(a, "demo", "demo123"));
		nextStarted(a, Gauges.class);
		String stored = prefs().getString("PASSWORD", "");
		assertEquals("demo", prefs().getString("NAME", ""));
		// The stored password differs from what was typed but decrypts back to it.
		assertNotEquals("demo123", stored);
		assertEquals("demo123", FwApp.getInstance().DecryptData(stored, a));
		// Decryption must work without a private key file among the app's assets.
		assertThrows(IOException.class, () -> RuntimeEnvironment.getApplication().getAssets().open("rsa_private_key.pem"));
		a = launch();
		assertEquals("demo", ((TextView) a.findViewById(R.id.etUserName)).getText().toString());
		// The relaunched screen signs in from the stored name and password without any typing.
		a.findViewById(R.id.btLogin).performClick();
		started(a);
		nextStarted(a, Gauges.class);
		a = launch();
		// Remember-me comes back checked, so this click clears it and the next login wipes the
		// stored values.
		a.findViewById(R.id.cbReme).performClick();
		a.findViewById(R.id.btLogin).performClick();
		started(a);
		// Each default is x, so the joined string is empty only if all three keys exist and hold
		// empty strings; a missing key would leave an x.
		assertEquals("", prefs().getString("NAME", "x") + prefs().getString("PASSWORD", "x") + prefs().getString("RememberMe", "x"));
	}

	@Test
	public void messageToUserThenAgreementDeclineOrAccept() throws Exception {
		Login_v2 a = login(launch(), "newuser", "new123");
		waitFor("message", () -> dialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Message", shadowOf(d).getTitle().toString());
		assertTrue(dialog().startsWith("Welcome to ValreTra."));
		// Nothing starts while the message is open; the agreement opens only after OK is pressed.
		assertNull(shadowOf(a).peekNextStartedActivity());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		started(a);
		Intent it = nextStarted(a, Agreement.class);
		answer(a, it, R.id.agreement_no);
		// Declining neither closes sign-in nor leaves a dialog showing, so the same intent can be
		// answered again.
		assertFalse(a.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
		answer(a, it, R.id.agreement_accept);
		started(a);
		nextStarted(a, Gauges.class);
		// A direct service call shows that the acceptance was recorded, because UserFlag is now 1.
		JSONObject again = new JSONObject(new WCFMethod("login?user=newuser&pass=new123&DID=t&Token=&Notif=1", "").GetResult());
		assertEquals("1", again.getString("UserFlag"));
	}

	@Test
	public void twoFactorCheckSendsCodeAndVerifiesIt() {
		Login_v2 a = login(launch(), "secure", "secure123");
		started(a);
		Intent it = nextStarted(a, Login_v2_Verify.class);
		Login_v2_Verify v = start(Login_v2_Verify.class, it);
		Spinner sp = (Spinner) v.findViewById(R.id.verify_email);
		// The spinner fills in the background, so the test waits for both addresses before picking
		// the second.
		waitFor("addresses", () -> sp.getCount() == 2);
		sp.setSelection(1);
		v.findViewById(R.id.verify_send).performClick();
		waitFor("code", () -> !service.outbox().isEmpty());
		String[] sent = service.outbox().get(0);
		assertEquals("backup@valretra.example", sent[0]);
		ShadowAlertDialog.reset();
		// Picks a code that differs from the mailed one: 222222 if the mail held 111111, otherwise
		// 111111.
		type(v, R.id.verify_code, sent[1].equals("111111") ? "222222" : "111111");
		v.findViewById(R.id.verify_submit).performClick();
		waitFor("wrong code", () -> "The code is not correct.".equals(dialog()));
		assertFalse(v.isFinishing());
		type(v, R.id.verify_code, sent[1]);
		v.findViewById(R.id.verify_submit).performClick();
		waitFor("verified", v::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
		// The verify result is delivered to Login_v2 by hand, after which Login_v2 opens Gauges.
		shadowOf(a).receiveResult(it, Activity.RESULT_OK, null);
		started(a);
		nextStarted(a, Gauges.class);
	}

	@Test
	public void forgotPasswordOpensResetPage() {
		Login_v2 a = launch();
		a.findViewById(R.id.mForgotPassword).performClick();
		Intent it = nextStarted(a, WebPageActivity.class);
		WebPageActivity w = start(WebPageActivity.class, it);
		assertEquals(it.getStringExtra("url"), shadowOf((WebView) w.findViewById(R.id.webView1)).getLastLoadedUrl());
		assertTrue(it.getStringExtra("url").contains("ResetPassword"));
	}
}
