/*
 * Drives the gauge setup screen after signing in and opening it from the links screen. Each row is
 * read back as its trigger id plus its check box state, which lets the tests follow selection,
 * moves, deletion and saving. The demo account starts with triggers 1 to 6 in order.
 */
package net.valretra.phone.fwapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import valretra.core.WCFMethod;

public class GaugeSetupTest extends AppTestCase {
	private GaugeSetup setup;

	@Before
	public void openFromLinks() throws Exception {
		signIn("demo", "demo123");
		LinkList links = start(LinkList.class);
		links.findViewById(R.id.gaugesetupBtn).performClick();
		setup = open(nextStarted(links, GaugeSetup.class));
	}

	private static GaugeSetup open(android.content.Intent intent) {
		GaugeSetup s = start(GaugeSetup.class, intent);
		// Rows appear only after the load ends, so every opening waits for the first child.
		waitFor("gauge rows", () -> s.listViewright.getChildCount() > 0);
		return s;
	}

	// Trigger ids in row order, "*" after a checked row's id
	private String rows() {
		shadowOf(Looper.getMainLooper()).idle();
		ListView l = setup.listViewright;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < l.getChildCount(); i++) {
			View v = l.getChildAt(i);
			assertEquals(i + 1 + " . ", ((TextView) v.findViewById(R.id.setuptxt1)).getText().toString());
			b.append(((JSONObject) ((Map<?, ?>) l.getItemAtPosition(i)).get("setuptxt3")).optString("Trigger_ID"))
					.append(((CheckBox) v.findViewById(R.id.setupcheck)).isChecked() ? "* " : " ");
		}
		return b.toString().trim();
	}

	private void tap(int... positions) {
		for (int p : positions) {
			// A tap toggles the row's check, so tapping a checked row clears it, as moveRules
			// relies on.
			setup.listViewright.performItemClick(setup.listViewright.getChildAt(p), p, p);
		}
	}

	private void press(int id) {
		setup.findViewById(id).performClick();
	}

	@Test
	public void gaugeSetup() throws Exception {
		assertEquals("Pump Station Pressure", ((TextView) setup.listViewright.getChildAt(0).findViewById(R.id.setuptxt2)).getText().toString());
		assertEquals("1 2 3 4 5 6", rows());
		tap(2);
		press(R.id.moveToUp);
		assertEquals("1 3* 2 4 5 6", rows());
		tap(1, 5);
		// Position 1 now holds the checked 3, so this tap clears it, while position 5 checks
		// trigger 6; only 6 is deleted.
		press(R.id.deletebtn);
		press(R.id.btn_back);
		waitFor("saved", setup::isFinishing);
		setup = open(new android.content.Intent(setup, GaugeSetup.class));
		// After back saves and a fresh screen reloads, both the new order and the deletion are
		// kept.
		assertEquals("1 3 2 4 5", rows());
	}

	@Test
	public void moveRules() throws Exception {
		tap(0);
		press(R.id.moveToUp);
		assertEquals("1* 2 3 4 5 6", rows());
		tap(0, 5);
		press(R.id.moveToDown);
		assertEquals("1 2 3 4 5 6*", rows());
		tap(2, 3);
		press(R.id.moveToUp);
		// With 3, 4 and 6 checked, each checked block moves up one place past the unchecked row
		// above it: 2 drops below 4, and 5 drops below 6.
		assertEquals("1 3* 4* 2 6* 5", rows());
		press(R.id.moveToDown);
		assertEquals("1 2 3* 4* 5 6*", rows());
		tap(2, 3, 4);
		press(R.id.moveToDown);
		// Checked rows 5 and 6 already fill the bottom, so moving down changes nothing; moving 1
		// and 2 up next does the same at the top.
		assertEquals("1 2 3 4 5* 6*", rows());
		tap(4, 5, 0, 1);
		press(R.id.moveToUp);
		assertEquals("1* 2* 3 4 5 6", rows());
	}

	@Test
	public void failedLoadClosesTheScreen() {
		// Port 1 on the loopback address is expected to refuse the connection, and the failed load
		// should finish the screen.
		WCFMethod.baseURL = "http://127.0.0.1:1/";
		GaugeSetup failed = start(GaugeSetup.class);
		waitFor("closed", failed::isFinishing);
	}
}
