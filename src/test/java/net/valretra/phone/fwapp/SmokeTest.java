package net.valretra.phone.fwapp;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

import valretra.core.FwApp;

public class SmokeTest extends AppTestCase {
	@Test
	public void signIn() {
		Login_v2 login = start(Login_v2.class);
		((EditText) login.findViewById(R.id.etUserName)).setText("demo");
		((EditText) login.findViewById(R.id.etPassword)).setText("demo123");
		Button btn = login.findViewById(R.id.btLogin);
		assertTrue(btn.isEnabled());
		btn.performClick();
		waitFor("gauges", () -> org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity() != null);
		nextStarted(login, Gauges.class);
		assertNotNull(FwApp.getInstance().getGUID());
	}
}
