/*
 * Checks the Triggers and Alerts screens reached from Gauges after a sign-in done before each
 * test. It covers their modes, sorting, search, paging, the long-press gauge menu, unread markers,
 * the reaction to an ended session, and the polling thread each screen owns. Rows are read through
 * rows, which picks the list container by screen type, and through cell, which yields an empty
 * string for a missing row or view so waits can poll while a list is still loading. Popup menus
 * and the page picker are read from the latest popup window.
 */
package net.valretra.phone.fwapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import valretra.core.FwApp;
import valretra.core.WCFMethod;

public class TriggersAlertsTest extends AppTestCase {
	/**
	 * Session id from signIn, kept so that a test can log that session out.
	 */
	private String guid;
	private Gauges gauges;

	@Before
	public void openGauges() throws Exception {
		guid = signIn("demo", "demo123");
		gauges = start(Gauges.class);
	}

	/**
	 * Clicks a Gauges button and returns the intent it started, without starting that screen.
	 */
	private Intent nav(int button, Class<?> screen) {
		gauges.findViewById(button).performClick();
		return nextStarted(gauges, screen);
	}

	private static ViewGroup rows(Activity a) {
		return a.findViewById(a instanceof Alerts ? R.id.alerts_content : R.id.ts_content);
	}

	private static int count(Activity a) {
		return rows(a).getChildCount();
	}

	private static String cell(Activity a, int row, int id) {
		View r = rows(a).getChildAt(row);
		TextView v = r == null ? null : r.findViewById(id);
		return v == null ? "" : v.getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static View popup(int id) {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	private static void search(Activity a, int icon, int view, String q) {
		click(a, icon);
		((SearchView) a.findViewById(view)).setQuery(q, true);
	}

	private static ListView picker(Activity a, int counter) {
		click(a, counter);
		return (ListView) popup(R.id.listView1);
	}

	/**
	 * Counts the rows whose name shows a left-hand drawable, which is the unread marker.
	 */
	private static int dots(Alerts a) {
		int n = 0;
		for (int i = 0; i < count(a); i++) {
			n += ((TextView) rows(a).getChildAt(i).findViewById(R.id.alerts_item_name)).getCompoundDrawables()[0] != null ? 1 : 0;
		}
		return n;
	}

	private static View longPress(Triggers t, String tid, int button) {
		// Only ACTION_DOWN is sent and no release follows; letting one second of main-looper time
		// pass lets the long press fire and open its popup.
		rows(t).findViewWithTag(tid).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		idle(1000);
		View b = popup(button);
		assertEquals(View.VISIBLE, b.getVisibility());
		return b;
	}

	private static boolean inList(Triggers t, String tid) {
		return rows(t).findViewWithTag(tid).findViewById(R.id.tsi_inlist).getVisibility() == View.VISIBLE;
	}

	/**
	 * Fifty rows make a full first page; the list holds 56 alerts, 50 on page 1 and 6 on page 2,
	 * shown as 1/2.
	 */
	private Alerts alerts() {
		Alerts a = start(Alerts.class, nav(R.id.btnAlerts, Alerts.class));
		waitFor("alerts", () -> count(a) == 50);
		return a;
	}

	@Test
	public void triggersModesSortSearchPagingAndGaugeMenu() {
		Triggers t = start(Triggers.class, nav(R.id.btnTriggers, Triggers.class));
		waitFor("trend rows", () -> count(t) == 10);
		assertEquals("Chlorine Residual", cell(t, 0, R.id.tsi_trend_name));
		assertEquals("1/1", text(t, R.id.ts_pager_count));
		// With 10 rows on one page, both arrows stay hidden.
		assertFalse(shown(t, R.id.ts_pager_prepage) || shown(t, R.id.ts_pager_nextpage));
		// The first click on the name header sorts descending; the status header then sorts
		// ascending, with NORMAL first and ALARM in row 9.
		click(t, R.id.head_trend_1);
		waitFor("name desc", () -> cell(t, 0, R.id.tsi_trend_name).equals("Well 7 Depth"));
		click(t, R.id.head_trend_2);
		waitFor("status asc", () -> cell(t, 0, R.id.tsi_trend_status).equals("NORMAL") && cell(t, 9, R.id.tsi_trend_status).equals("ALARM"));

		// Row tag 9 is added to the gauge list and then removed again, and the in-list marker
		// follows each step.
		longPress(t, "9", R.id.gdrm_add).performClick();
		waitFor("added to gauges", () -> inList(t, "9"));
		longPress(t, "9", R.id.gdrm_remove).performClick();
		waitFor("removed from gauges", () -> !inList(t, "9"));

		click(t, R.id.ts_performance_btn);
		waitFor("performance rows", () -> cell(t, 0, R.id.tsi_perf_name).equals("Chlorine Residual"));
		assertEquals("100", cell(t, 0, R.id.tsi_perf_now));
		assertTrue(shown(t, R.id.ts_head_perf) && !shown(t, R.id.ts_head_trend));
		// The button for the mode on show is disabled and the other one is enabled.
		assertTrue(t.findViewById(R.id.ts_trend_btn).isEnabled() && !t.findViewById(R.id.ts_performance_btn).isEnabled());
		search(t, R.id.ts_searchicon_perf, R.id.ts_searchview_perf, "gauge");
		waitFor("search", () -> count(t) == 2);
		assertEquals("Rain Gauge East", cell(t, 0, R.id.tsi_perf_name));

		// Keeps the first row view so the wait below can tell that the rows were rebuilt rather
		// than left alone.
		View first = rows(t).getChildAt(0);
		ListView pages = picker(t, R.id.ts_pager_count);
		assertEquals(1, pages.getCount());
		pages.performItemClick(null, 0, 0);
		// Reloading page 1 keeps the search, so there are still two rows.
		waitFor("page 1 reloaded", () -> rows(t).getChildAt(0) != first && count(t) == 2);
		click(t, R.id.ts_trend_btn);
		// Going back to trend mode drops the search, and all ten rows return.
		waitFor("trend again, search cleared", () -> cell(t, 0, R.id.tsi_trend_name).equals("Chlorine Residual") && count(t) == 10);
	}

	@Test
	public void alertsUnreadDotsSortSearchPagerAndPrev() {
		Alerts a = alerts();
		assertEquals("1/2", text(a, R.id.alerts_pager_count));
		// Twelve of the fifty rows on page 1 are unread.
		assertEquals(12, dots(a));
		click(a, R.id.alerts_head_2);
		waitFor("time asc", () -> cell(a, 0, R.id.alerts_item_time).equals("2024-06-01 06:00"));
		click(a, R.id.alerts_head_1);
		waitFor("name asc", () -> cell(a, 0, R.id.alerts_item_name).equals("Chlorine Residual"));

		search(a, R.id.alerts_searchicon, R.id.alerts_searchview, "overflow");
		waitFor("search", () -> count(a) == 5);
		assertTrue(cell(a, 4, R.id.alerts_item_summary).contains("overflow"));
		// Five matches fit on one page, so both arrows hide.
		assertEquals("1/1", text(a, R.id.alerts_pager_count));
		assertFalse(shown(a, R.id.alerts_pager_prepage) || shown(a, R.id.alerts_pager_nextpage));
		SearchView sv = a.findViewById(R.id.alerts_searchview);
		// Clearing the query and iconifying the view closes the search and brings back the full
		// first page.
		sv.setQuery("", false);
		sv.setIconified(true);
		waitFor("search closed", () -> count(a) == 50);

		ListView pages = picker(a, R.id.alerts_pager_count);
		assertEquals(2, pages.getCount());
		pages.performItemClick(null, 1, 1);
		waitFor("page 2", () -> count(a) == 6 && text(a, R.id.alerts_pager_count).equals("2/2"));
		click(a, R.id.alerts_pager_prepage);
		// Lets 700 ms of main-looper time pass before waiting for the rows of page 1.
		idle(700);
		waitFor("page 1", () -> count(a) == 50);
	}

	@Test
	public void alertDetailShowsHtmlAndAlertIsReadAfterwards() {
		Alerts a = alerts();
		View unread = rows(a).getChildAt(3);
		// Opening an unread row clears its marker at once, before the detail screen even starts.
		unread.performClick();
		assertEquals(11, dots(a));
		Intent open = nextStarted(a, AlertDetail.class);
		assertEquals("5053", open.getStringExtra("alertSendID"));
		AlertDetail d = start(AlertDetail.class, open);
		WebView web = d.findViewById(R.id.webView1);
		waitFor("html", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h3>Alert 5053</h3>"));
		click(d, R.id.alertdetail_close);
		assertTrue(d.isFinishing());
		// Reloading the list keeps the alert read, so there are still 11 markers.
		Alerts again = alerts();
		assertEquals(11, dots(again));
	}

	@Test
	public void alertPagingClampsAndHidesPrevOnFirstAndNextOnLastPage() {
		Alerts a = alerts();
		assertFalse(shown(a, R.id.alerts_pager_prepage));
		assertTrue(shown(a, R.id.alerts_pager_nextpage));
		// Two clicks on a two-page list stop at 2/2; the label moves at once, while the rows
		// follow only after the clock advances.
		click(a, R.id.alerts_pager_nextpage);
		click(a, R.id.alerts_pager_nextpage);
		assertEquals("2/2", text(a, R.id.alerts_pager_count));
		assertTrue(shown(a, R.id.alerts_pager_prepage) && !shown(a, R.id.alerts_pager_nextpage));
		idle(700);
		waitFor("last page", () -> count(a) == 6);
		click(a, R.id.alerts_pager_prepage);
		click(a, R.id.alerts_pager_prepage);
		assertEquals("1/2", text(a, R.id.alerts_pager_count));
		assertTrue(!shown(a, R.id.alerts_pager_prepage) && shown(a, R.id.alerts_pager_nextpage));
		idle(700);
		waitFor("first page", () -> count(a) == 50);
	}

	@Test
	public void invalidSessionSendsTriggersAndAlertsToSignIn() throws Exception {
		// Both intents are taken while the session is live; the logout then ends the session on
		// the service before either screen starts.
		Intent ti = nav(R.id.btnTriggers, Triggers.class), ai = nav(R.id.btnAlerts, Alerts.class);
		new WCFMethod("Logout?DID=test&GUID=", guid).GetResult();
		for (Activity s : new Activity[] {start(Triggers.class, ti), start(Alerts.class, ai)}) {
			waitFor("sign-in", s::isFinishing);
			nextStarted(s, Login_v2.class);
		}
	}

	@Test
	public void triggersButtonsStillWorkAfterGoingToAlertsAndBack() {
		ActivityController<Triggers> c = Robolectric.buildActivity(Triggers.class, nav(R.id.btnTriggers, Triggers.class)).setup();
		Triggers t = c.get();
		waitFor("rows", () -> count(t) == 10);
		click(t, R.id.btnAlerts);
		nextStarted(t, Alerts.class);
		// Cycling the lifecycle models the return from Alerts; the performance button must then
		// respond instead of raising the Progressing... toast.
		c.pause().stop().restart().start().resume();
		click(t, R.id.ts_performance_btn);
		assertNotEquals("Progressing...", ShadowToast.getTextOfLatestToast());
		waitFor("performance rows", () -> shown(t, R.id.ts_head_perf));
	}

	@Test
	public void eachPollingLoopEndsWithItsScreenAndTheNextScreenStartsItsOwn() throws Exception {
		FwApp app = FwApp.getInstance();
		List<Class<? extends Activity>> screens = List.of(Gauges.class, Triggers.class, Alerts.class);
		List<Supplier<Thread>> loops = List.of(app::getGaugeThread, app::getTriggerThread, app::getAlertThread);
		// Cleared first, so each getter below returns the thread started by the screen just built.
		app.setGaugeThread(null);
		app.setTriggerThread(null);
		app.setAlertThread(null);
		for (int i = 0; i < 3; i++) {
			signIn("demo", "demo123");
			ActivityController<? extends Activity> first = Robolectric.buildActivity(screens.get(i)).setup();
			Thread loop = loops.get(i).get();
			// Destroying the screen must end its loop within the five-second join.
			first.pause().stop().destroy();
			loop.join(5000);
			assertFalse(screens.get(i).getSimpleName(), loop.isAlive());
			start(screens.get(i));
			// Starting the screen again sets a new thread, distinct from the ended one, and that
			// thread is running.
			assertNotSame(loop, loops.get(i).get());
			assertTrue(loops.get(i).get().isAlive());
		}
	}
}
