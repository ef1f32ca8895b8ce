/*
 * Exercises the gauges pager, gauge detail, gauge map, event list and incident screens against the
 * replacement service's demo data. Tests sign in and open Gauges. They reach deeper screens by
 * clicking a view, checking which activity was started, and starting that activity from the
 * captured intent. Helpers read screens back as short strings, such as "label|value" rows, pager
 * labels and hue lists, so each assertion compares one value.
 */
package net.valretra.phone.fwapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import valretra.core.FwApp;
import valretra.core.WCFMethod;

public class GaugesTest extends AppTestCase {
	private Gauges openGauges() throws Exception {
		signIn("demo", "demo123");
		Gauges g = start(Gauges.class);
		// Waiting for two child pages, not just the adapter count, means the pages exist as views,
		// which item() searches.
		waitFor("gauge pages", () -> ((ViewGroup) g.findViewById(R.id.gaugespager)).getChildCount() == 2);
		return g;
	}

	// The item layout of the named gauge in the pager
	private static ViewGroup item(Gauges g, String name) {
		ArrayList<View> found = new ArrayList<>();
		g.findViewById(R.id.gaugespager).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first view whose text matches and returns its parent, so the name must sit
		// directly in the gauge's item layout; no match throws IndexOutOfBoundsException.
		return (ViewGroup) found.get(0).getParent();
	}

	private static String text(View v) {
		// Views that aren't TextViews are read by content description; a missing one reads as
		// "null".
		return v instanceof TextView ? ((TextView) v).getText().toString() : String.valueOf(v.getContentDescription());
	}

	private static String click(View item, int id) {
		item.findViewById(id).performClick();
		// Returns the gauges_100 text after pressing a button, so each call checks one switch of
		// the shown value.
		return text(item.findViewById(R.id.gauges_100));
	}

	private static void loaded() {
		// A dialog must have been shown first, since getLatestDialog is null otherwise; loading
		// counts as done once that dialog is no longer showing.
		waitFor("load", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private GaugeDetail detail(Gauges g, String name) {
		item(g, name).findViewById(R.id.gauges_100).performClick();
		GaugeDetail d = start(GaugeDetail.class, nextStarted(g, GaugeDetail.class));
		waitFor("detail rows", () -> rows(d).size() == 6);
		return d;
	}

	private static List<String> rows(GaugeDetail d) {
		List<String> r = new ArrayList<>();
		ViewGroup t = d.findViewById(R.id.gd_gaugetitle);
		for (int i = 0; i < t.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) t.getChildAt(i);
			r.add(text(row.getChildAt(0)) + "|" + text(row.getChildAt(1)));
		}
		return r;
	}

	private static void fling(GaugeDetail d, float from, float to) {
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_UP, 80}}) {
			// Down at 0 ms, move at 40 ms, up at 80 ms, all at y 150; x is interpolated, so
			// fling(d, 300, 20) passes through 300, 160 and 20.
			d.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + e[1], e[0], from + (to - from) * e[1] / 80, 150, 0));
		}
	}

	@Test
	public void gauges() throws Exception {
		Gauges g = openGauges();
		assertEquals(2, ((ViewPager) g.findViewById(R.id.gaugespager)).getAdapter().getCount());
		ViewGroup pump = item(g, "Pump Station Pressure");
		// Three parents up from an item is the page holding it; four gauges share the first page,
		// and Tank Temperature is on another.
		View page = (View) pump.getParent().getParent().getParent();
		for (String name : new String[] {"Reservoir Level", "River Gauge North", "Treatment Flow"}) {
			assertSame(page, item(g, name).getParent().getParent().getParent());
		}
		assertNotSame(page, item(g, "Tank Temperature").getParent().getParent().getParent());
		TextView status = item(g, "River Gauge North").findViewById(R.id.giv_status);
		assertEquals("ALARM", text(status));
		assertEquals(Color.RED, ((ColorDrawable) status.getBackground()).getColor());
		assertEquals("NORMAL", text(pump.findViewById(R.id.giv_status)));

		assertEquals("92.5 %", text(pump.findViewById(R.id.gauges_100)));
		assertEquals("88.1 %", click(pump, R.id.gauges_102));
		assertEquals("90.4 %", click(pump, R.id.gauges_103));
		// Each button swaps the shown value, and the first one brings back the starting 92.5 %.
		assertEquals("92.5 %", click(pump, R.id.gauges_101));
		ViewGroup level = item(g, "Reservoir Level");
		assertEquals("41 ft", text(level.findViewById(R.id.gauges_100)));
		// Reservoir Level shows one value, with its period buttons hidden.
		assertEquals(View.GONE, level.findViewById(R.id.gauges_101).getVisibility());

		level.findViewById(R.id.gauges_100).performClick();
		nextStarted(g, GaugeDetail.class);
		// Clicking the value records the gauge in FwApp; the detail screen isn't started here,
		// only its intent is checked.
		assertEquals("2", FwApp.getInstance().getTriggerID());
		assertEquals("Reservoir Level", FwApp.getInstance().getTriggerName());
	}

	@Test
	public void refreshChangesThePagerOnlyWithItsNotify() throws Exception {
		Gauges g = openGauges();
		ViewPager pager = g.findViewById(R.id.gaugespager);
		for (String tid : new String[] {"5", "6"}) {
			// Removes triggers 5 and 6 on the service directly, so the next reload has only one
			// page of gauges.
			new WCFMethod("GaugeRemove?TID=" + tid + "&GUID=", FwApp.getInstance().getGUID()).GetResult();
		}
		g.mainHandler.sendEmptyMessage(100);
		shadowOf(Looper.getMainLooper()).idle();
		long end = System.currentTimeMillis() + 15000;
		// Spins until the worker posts its reply, seen as the main looper no longer being idle;
		// the page count is then checked before and after that reply runs.
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// the reply is queued for the UI thread, and the pager still counts the pages it shows
		assertEquals(2, pager.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getAdapter().getCount());
	}

	@Test
	public void invalidSessionSendsGaugesToSignIn() throws Exception {
		// Logging out on the service leaves FwApp holding a GUID that the service now rejects.
		new WCFMethod("Logout?DID=x&GUID=", signIn("demo", "demo123")).GetResult();
		Gauges g = start(Gauges.class);
		waitFor("sign-in", g::isFinishing);
		nextStarted(g, Login_v2.class);
	}

	@Test
	public void gaugeDetail() throws Exception {
		GaugeDetail d = detail(openGauges(), "Pump Station Pressure");
		assertEquals("Pump Station Pressure", text(d.findViewById(R.id.triggerName_text)));
		assertEquals("NORMAL", text(d.findViewById(R.id.gd_status)));
		assertEquals("92.5 %", text(d.findViewById(R.id.giv_gaugesItem)));
		d.findViewById(R.id.gd_mtd_btn).performClick();
		assertEquals("88.1 %", text(d.findViewById(R.id.giv_gaugesItem)));
		d.findViewById(R.id.gd_ytd_btn).performClick();
		assertEquals("90.4 %", text(d.findViewById(R.id.giv_gaugesItem)));
		// A leftward fling opens the event list and keeps the detail open; the rightward one after
		// it closes the detail.
		fling(d, 300, 20);
		nextStarted(d, ReportEngine.class);
		assertFalse(d.isFinishing());
		fling(d, 20, 300);
		assertTrue(d.isFinishing());
	}

	private GaugeMap mapScreen;
	/**
	 * Set by openMap and read by window() and hues(), so those need a map opened first.
	 */
	private GoogleMap map;

	private void openMap(GaugeDetail d) {
		d.findViewById(R.id.giv_map_btn).performClick();
		mapScreen = start(GaugeMap.class, nextStarted(d, GaugeMap.class));
		// Cleared so the wait below can't pass on the previous map when openMap runs twice in one
		// test.
		map = null;
		((SupportMapFragment) mapScreen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(gm -> map = gm);
		// The wait ends once the screen has set its info window adapter; the tests then read
		// markers straight away.
		waitFor("markers", () -> map != null && map.getInfoWindowAdapter() != null);
	}

	private List<String> window(Marker m) {
		ViewGroup w = (ViewGroup) map.getInfoWindowAdapter().getInfoContents(m);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < w.getChildCount(); i++) {
			View line = w.getChildAt(i);
			// Plain TextView children read as one line; other children are title/value rows, read
			// as "title|value".
			r.add(line instanceof TextView ? text(line) : text(line.findViewById(R.id.title_field)) + "|" + text(line.findViewById(R.id.value_field)));
		}
		return r;
	}

	@Test
	public void gaugeMap() throws Exception {
		openMap(detail(openGauges(), "Pump Station Pressure"));
		List<Marker> pins = map.getMarkers();
		assertEquals(2, pins.size());
		Marker a = pins.get(0);
		assertEquals(39.7392, a.getPosition().latitude, 1e-9);
		assertEquals(-104.9903, a.getPosition().longitude, 1e-9);
		// A null info window makes the map draw its default frame around getInfoContents.
		assertNull(map.getInfoWindowAdapter().getInfoWindow(a));
		assertEquals(Arrays.asList("Site|Station A", "Value|82 psi", "Status|NORMAL", "Last Event|2024-05-05 21:20", "Details"), window(a));
		map.getOnInfoWindowClickListener().onInfoWindowClick(pins.get(1));
		assertEquals("1044", nextStarted(mapScreen, EventIncidentDetails.class).getStringExtra("eventId"));
	}

	@Test
	public void mapColoursAndCentre() throws Exception {
		Gauges g = openGauges();
		openMap(detail(g, "River Gauge North"));
		assertEquals(39.8789, FwApp.getInstance().getCenterLat(), 1e-9);
		assertEquals(-104.70445, FwApp.getInstance().getCenterLon(), 1e-9);
		CameraUpdate fit = map.getCameraUpdate();
		assertEquals(39.8561, fit.bounds.southwest.latitude, 1e-9);
		assertEquals(-104.6737, fit.bounds.northeast.longitude, 1e-9);
		// Hues are degrees as Maps marker hues use them, where 240 is blue and 0 is red, so the
		// middle of the three markers is red.
		assertEquals("[240.0, 0.0, 240.0]", hues());

		openMap(detail(g, "Treatment Flow"));
		assertEquals("[120.0]", hues());
		Marker plant = map.getMarkers().get(0);
		assertEquals("Last Event|-", window(plant).get(3));
		// With no last event, the line reads "-" and the trailing Details line is absent; tapping
		// that window starts nothing.
		assertEquals(4, window(plant).size());
		map.getOnInfoWindowClickListener().onInfoWindowClick(plant);
		assertNull(shadowOf(mapScreen).getNextStartedActivity());
	}

	private String hues() {
		List<Float> h = new ArrayList<>();
		for (Marker m : map.getMarkers()) {
			h.add(m.getIcon().getHue());
		}
		return h.toString();
	}

	private ReportEngine events(GaugeDetail d) {
		d.findViewById(R.id.gd_eventlisting_btn).performClick();
		ReportEngine r = start(ReportEngine.class, nextStarted(d, ReportEngine.class));
		// Waits for the latest dialog to close before the table is read.
		loaded();
		return r;
	}

	private static ViewGroup table(ReportEngine r) {
		return r.findViewById(R.id.re_sl_con);
	}

	private static String cell(ReportEngine r, int row, int col) {
		return text(((ViewGroup) table(r).getChildAt(row)).getChildAt(col));
	}

	// "< 2/2 > rows": the page label, the shown prev/next buttons and the row count
	private static String pager(ReportEngine r) {
		return (r.findViewById(R.id.re_pager_prepage).getVisibility() == View.VISIBLE ? "< " : "") + text(r.findViewById(R.id.re_pager_count))
				+ (r.findViewById(R.id.re_pager_nextpage).getVisibility() == View.VISIBLE ? " > " : " ") + table(r).getChildCount();
	}

	private static void page(ReportEngine r, int button) {
		r.findViewById(button).performClick();
		// Moves the looper clock forward 700 ms, so work the click posted with a delay has run
		// before the wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		loaded();
	}

	private static void pick(ReportEngine r, int position) {
		r.findViewById(R.id.re_pager_count).performClick();
		ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView1);
		shadowOf(Looper.getMainLooper()).idle();
		// The popup lists page numbers starting at "1", so list position 0 is page 1.
		assertEquals("1", text(list.getChildAt(0)));
		list.performItemClick(list.getChildAt(position), position, position);
		loaded();
	}

	@Test
	public void eventList() throws Exception {
		ReportEngine r = events(detail(openGauges(), "Pump Station Pressure"));
		ViewGroup head = r.findViewById(R.id.re_head_tr);
		assertEquals("Value (psi)", text(head.getChildAt(2)));
		assertEquals(4, head.getChildCount());
		// 45 rows at 30 per page: page 1 of 2 shows only the next button, and page 2 holds 15
		// rows.
		assertEquals("1/2 > 30", pager(r));
		assertEquals("2024-05-01 00:00", cell(r, 0, 0));
		head.getChildAt(2).performClick();
		loaded();
		assertEquals("70", cell(r, 0, 2));
		// The first header click sorts by value from low to high (70 first) and turns the column
		// yellow; a second click reverses the order (127 first).
		assertEquals(Color.YELLOW, ((TextView) head.getChildAt(2)).getCurrentTextColor());
		head.getChildAt(2).performClick();
		loaded();
		assertEquals("127", cell(r, 0, 2));
		page(r, R.id.re_pager_nextpage);
		assertEquals("< 2/2 15", pager(r));
		pick(r, 0);
		assertEquals("1/2 > 30", pager(r));
		assertEquals("127", cell(r, 0, 2));
		// Column 4 is a fifth cell beyond the four headers; its text must match the eventId that
		// the row tap sends.
		String id = cell(r, 3, 4);
		table(r).getChildAt(3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(id, nextStarted(r, EventIncidentDetails.class).getStringExtra("eventId"));
	}

	@Test
	public void eventPagesClamp() throws Exception {
		Gauges g = openGauges();
		ReportEngine r = events(detail(g, "Pump Station Pressure"));
		pick(r, 1);
		assertEquals("< 2/2 15", pager(r));
		page(r, R.id.re_pager_nextpage);
		// Next on the last page and previous on the first both leave the page as it was.
		assertEquals("< 2/2 15", pager(r));
		page(r, R.id.re_pager_prepage);
		assertEquals("1/2 > 30", pager(r));
		page(r, R.id.re_pager_prepage);
		assertEquals("1/2 > 30", pager(r));
		assertEquals("1/1 12", pager(events(detail(g, "Reservoir Level"))));
		// Less than a full page hides both buttons, and an empty list still reads as page 1 of 1.
		assertEquals("1/1 0", pager(events(detail(g, "Treatment Flow"))));
	}

	@Test
	public void incidentDetails() throws Exception {
		signIn("demo", "demo123");
		EventIncidentDetails e = start(EventIncidentDetails.class,
				new Intent(RuntimeEnvironment.getApplication(), EventIncidentDetails.class).putExtra("eventId", "1044"));
		WebView w = e.findViewById(R.id.webView1);
		// The page is handed to the WebView as HTML through loadDataWithBaseURL, so the test reads
		// the shadow's last call.
		waitFor("incident page", () -> shadowOf(w).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(w).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Incident 1044") && html.contains("Station B") && html.contains("112 psi"));
		e.findViewById(R.id.alertdetail_close).performClick();
		assertTrue(e.isFinishing());
		WCFMethod.baseURL = "http://127.0.0.1:1/";
		// Restarting with the same intent against an unreachable port should report the failure as
		// a toast.
		start(EventIncidentDetails.class, e.getIntent());
		waitFor("failure", () -> "Load Fail".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void detailRowsAndLink() throws Exception {
		GaugeDetail d = detail(openGauges(), "Reservoir Level");
		assertEquals(Arrays.asList("Site :|Dam Outlet", "Last Reading :|41 ft at 2024-05-03 07:00", "Warning Level :|38 ft",
				"Alarm Level :|45 ft", "Trigger Comments :|Spillway opens at 47 ft.", "Report :|Click Here"), rows(d));
		assertEquals("41 ft", text(d.findViewById(R.id.giv_gaugesItem)));
		for (int id : new int[] {R.id.gd_now_btn, R.id.gd_mtd_btn, R.id.gd_ytd_btn}) {
			assertEquals(View.GONE, d.findViewById(id).getVisibility());
		}
		((ViewGroup) ((ViewGroup) d.findViewById(R.id.gd_gaugetitle)).getChildAt(5)).getChildAt(1).performClick();
		Intent link = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The Click Here value opens the report for trigger 2 on the service's host, with
		// mobileservice.svc/ swapped for report?tid=2.
		assertEquals(service.baseUrl().replace("mobileservice.svc/", "report?tid=2"), link.getDataString());
	}
}
