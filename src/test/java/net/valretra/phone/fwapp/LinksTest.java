/*
 * Covers the links list, the screen that adds and edits a link, and the screen that reorders
 * links, against the replacement service; each test first signs in as demo. Most checks compare a
 * list's labels with what GetFunctionKeys returns, so each UI step is matched against what the
 * service stored. Helpers settle the main looper for 300 ms after each touch or click. Taps and
 * swipes are built from raw MotionEvents, so the list's own touch handling runs.
 */
package net.valretra.phone.fwapp;

import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.valretra.phone.fwapp.adapter.LinkListAdapter;
import net.valretra.phone.fwapp.adapter.LinkListEditAdapter;
import net.valretra.phone.fwapp.model.LinkModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import valretra.core.WCFMethod;

public class LinksTest extends AppTestCase {
	/**
	 * The demo account's three links in stored order, plus the row LinkList adds after them;
	 * LinkListEdit shows only the stored links.
	 */
	private static final String PUMP = "Pump pressure page", RADAR = "Weather radar", WORK = "My workspace", ADD = "Add New Link";
	private String guid;

	@Before
	public void signInDemo() throws Exception {
		guid = signIn("demo", "demo123");
	}

	private static void settle() {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/**
	 * Reads the links straight from the service, independent of any screen's list.
	 */
	private JSONArray serverLinks() throws Exception {
		return new JSONObject(new WCFMethod("GetFunctionKeys?GUID=" + guid, "").GetResult()).getJSONArray("FunctionKeys");
	}

	private List<String> serverLabels() throws Exception {
		JSONArray keys = serverLinks();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < keys.length(); i++) {
			out.add(keys.getJSONObject(i).getString("Label"));
		}
		return out;
	}

	private static List<String> labels(ListView list) {
		ListAdapter a = list.getAdapter();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			out.add(((LinkModel) a.getItem(i)).Label);
		}
		return out;
	}

	/**
	 * Settling after the count matches lets pending layout and posted work run before tests touch
	 * child views.
	 */
	private static ListView loaded(Activity screen, int id, int rows) {
		ListView list = screen.findViewById(id);
		waitFor(rows + " rows", () -> list.getAdapter().getCount() == rows);
		settle();
		return list;
	}

	private static void tap(ListView list, int pos) {
		// Child views are indexed from the first visible row, so the adapter position is shifted
		// by getFirstVisiblePosition() before picking the child.
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
		settle();
	}

	private static void press(View row, int id) {
		row.findViewById(id).performClick();
		settle();
	}

	/** Touches a row of the list: down at the first x, moves, up at the last. */
	private static void drag(ListView list, int pos, float... xs) {
		View row = list.getChildAt(pos);
		// Events go to the row's vertical middle, read from its current layout.
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			// With two xs this is a down and an up at one spot, which drag(list, i, 100, 100) uses
			// as a plain tap; more xs add moves in between, 20 ms apart.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, xs[i], y, 0));
		}
		settle();
	}

	private static void swipe(ListView list, int pos) {
		// A 200 px leftward drag that ends with a still move at 100, so the up lands where the
		// movement stopped.
		drag(list, pos, 300, 240, 100, 100);
	}

	/**
	 * Clicks the first child of the row's first child, the menu that the swipe exposes; the row's
	 * second child is the part that slides.
	 */
	private static void pressMenu(ListView list, int pos) {
		((ViewGroup) ((ViewGroup) list.getChildAt(pos)).getChildAt(0)).getChildAt(0).performClick();
	}

	private static void done(LinkListEdit edit) {
		edit.findViewById(R.id.doneBtn).performClick();
		settle();
	}

	@Test
	public void linksOpenAndSwipeDelete() throws Exception {
		Gauges gauges = start(Gauges.class);
		gauges.findViewById(R.id.btnSetting).performClick();
		LinkList screen = start(LinkList.class, nextStarted(gauges, LinkList.class));
		ListView list = loaded(screen, R.id.listView, 4);
		assertEquals(Arrays.asList(PUMP, RADAR, WORK, ADD), labels(list));
		// Strips the service path to get the host that the first and third links point at.
		String host = WCFMethod.baseURL.replace("/fw_mobile/mobileservice.svc/", "");
		// The expected targets: a trigger page, then the radar and workspace links carrying the
		// session's GUID in their URLs.
		String[] urls = {host + "/fw_mobile/trigger?tid=1", "https://weather.example/radar?session=" + guid, host + "/workspace?guid=" + guid};
		for (int i = 0; i < 3; i++) {
			drag(list, i, 100, 100);
			waitFor("link " + i, () -> shadowOf(screen).peekNextStartedActivity() != null);
			Intent view = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(urls[i], view.getDataString());
		}
		swipe(list, 0);
		ViewGroup row = (ViewGroup) list.getChildAt(0);
		// A negative translation on the row's second child shows the swipe slid it open.
		assertTrue(row.getChildAt(1).getTranslationX() < 0);
		pressMenu(list, 0);
		waitFor("row removed", () -> list.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList(RADAR, WORK, ADD), labels(list));
		assertEquals("Delete Success", ShadowToast.getTextOfLatestToast());
		// The delete reached the service as well as the list.
		assertEquals(Arrays.asList(RADAR, WORK), serverLabels());
	}

	@Test
	public void addLinkBySearchAndEditUrlLink() throws Exception {
		LinkList screen = start(LinkList.class);
		ListView list = loaded(screen, R.id.listView, 4);
		tap(list, 3);
		Intent addIntent = nextStarted(screen, LinkAddAndEdit.class);
		LinkAddAndEdit add = start(LinkAddAndEdit.class, addIntent);
		EditText name = add.findViewById(R.id.linkname);
		((SearchView) add.findViewById(R.id.search_view)).setQuery("pump", false);
		ListView found = add.findViewById(R.id.searchList);
		// setQuery without submit is enough to start the search; this waits for its single result.
		waitFor("search", () -> found.getAdapter().getCount() == 1);
		settle();
		// a reply of an older search that comes last leaves the rows alone
		Field handler = LinkAddAndEdit.class.getDeclaredField("handler");
		handler.setAccessible(true);
		((Handler) handler.get(add)).obtainMessage(2, add.new SearchObj("older search", "")).sendToTarget();
		settle();
		assertEquals(1, found.getAdapter().getCount());
		tap(found, 0);
		// Picking a result fills the empty name with the gauge's name.
		assertEquals("Pump Station Pressure", name.getText().toString());
		name.requestFocus();
		name.setText("Pump page");
		tap(found, 0);
		// Once the name has been typed, picking the result again keeps the typed name.
		assertEquals("Pump page", name.getText().toString());
		add.findViewById(R.id.saveBtn).performClick();
		waitFor("saved", add::isFinishing);
		assertEquals(RESULT_OK, shadowOf(add).getResultCode());
		// Delivers the OK result to LinkList, which then reloads to five rows.
		shadowOf(screen).receiveResult(addIntent, RESULT_OK, null);
		waitFor("reload", () -> list.getAdapter().getCount() == 5);
		assertEquals(Arrays.asList(PUMP, RADAR, WORK, "Pump page", ADD), labels(list));
		// The new link was stored fourth, before the Add row that only the screen shows, with the
		// chosen gauge's trigger id.
		assertEquals("1", serverLinks().getJSONObject(3).getString("TriggerID"));

		LinkListEdit edit = start(LinkListEdit.class);
		// Four rows now: the three first links plus the one just added.
		ListView rows = loaded(edit, R.id.linkList, 4);
		tap(rows, 1);
		press(rows.getChildAt(1), R.id.listmore);
		LinkAddAndEdit change = start(LinkAddAndEdit.class, nextStarted(edit, LinkAddAndEdit.class));
		assertEquals("Edit Link", ((TextView) change.findViewById(R.id.title)).getText().toString());
		RadioButton url = change.findViewById(R.id.linktypeWorkURL);
		assertTrue(url.isChecked());
		// An existing URL link keeps its type: the radio stays checked but disabled, and the URL
		// shows its {GUID} placeholder unreplaced.
		assertFalse(url.isEnabled());
		EditText text = change.findViewById(R.id.urltext);
		assertEquals("https://weather.example/radar?session={GUID}", text.getText().toString());
		text.setText("https://radar.example/now?g={GUID}");
		assertEquals(RADAR, ((EditText) change.findViewById(R.id.linkname)).getText().toString());
		change.findViewById(R.id.saveBtn).performClick();
		waitFor("saved", change::isFinishing);
		JSONObject saved = serverLinks().getJSONObject(1);
		assertEquals(RADAR, saved.getString("Label"));
		// Only the URL changed; the saved label is still the radar name.
		assertEquals("https://radar.example/now?g={GUID}", saved.getString("OrigURL"));
	}

	@Test
	public void editLinksSendsRemovalsAndOrder() throws Exception {
		LinkList screen = start(LinkList.class);
		ListView links = loaded(screen, R.id.listView, 4);
		screen.findViewById(R.id.editBtn).performClick();
		Intent editIntent = nextStarted(screen, LinkListEdit.class);
		LinkListEdit edit = start(LinkListEdit.class, editIntent);
		ListView rows = loaded(edit, R.id.linkList, 3);
		tap(rows, 2);
		// The move buttons sit on the screen, not in a row, so press() finds them from the decor
		// view.
		press(edit.getWindow().getDecorView(), R.id.moveToUp);
		assertEquals(Arrays.asList(PUMP, WORK, RADAR), labels(rows));
		press(rows.getChildAt(0), R.id.listremove);
		press(edit.getWindow().getDecorView(), R.id.moveToDown);
		// Removing PUMP at index 0 leaves the selection on WORK, now first, so moving down puts
		// WORK after RADAR.
		assertEquals(Arrays.asList(RADAR, WORK), labels(rows));
		edit.findViewById(R.id.doneBtn).performClick();
		waitFor("done", edit::isFinishing);
		assertEquals(RESULT_OK, shadowOf(edit).getResultCode());
		// Both changes go to the service on done and are reported in one toast.
		assertEquals("Delete Success And ReOrder Success", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(RADAR, WORK), serverLabels());
		shadowOf(screen).receiveResult(editIntent, RESULT_OK, null);
		waitFor("reload", () -> links.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList(RADAR, WORK, ADD), labels(links));
	}

	@Test
	public void logoutEndsSessionAndForgetsLogin() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
		prefs.edit().putString("RememberMe", "true").putString("NAME", "demo").putString("PASSWORD", "secret").commit();
		LinkList screen = start(LinkList.class);
		// Logout ends in System.exit, which exits() refuses and reports.
		assertTrue(exits(() -> screen.findViewById(R.id.logoutBtn).performClick()));
		// getString returns null for a missing key, so an empty result proves each of the three
		// keys is kept as an empty string rather than removed.
		assertEquals("", prefs.getString("RememberMe", null) + prefs.getString("NAME", null) + prefs.getString("PASSWORD", null));
		nextStarted(screen, Login_v2.class);
		assertTrue(screen.isFinishing());
		// The session's GUID is rejected afterwards, so the logout also reached the service.
		assertEquals("Invalid Session", new JSONObject(new WCFMethod("GetFunctionKeys?GUID=" + guid, "").GetResult()).getString("Error_Message"));
	}

	@Test
	public void doneSendsOnlyWhatChanged() throws Exception {
		LinkListEdit edit = start(LinkListEdit.class);
		ListView rows = loaded(edit, R.id.linkList, 3);
		int dialogs = ShadowDialog.getShownDialogs().size();
		done(edit);
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		// With nothing changed, done cancels without showing any dialog.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		edit = start(LinkListEdit.class);
		rows = loaded(edit, R.id.linkList, 3);
		tap(rows, 0);
		press(rows.getChildAt(0), R.id.listmore);
		// An OK result from editing one link is enough for done to report OK, with no removal or
		// reorder to send.
		shadowOf(edit).receiveResult(nextStarted(edit, LinkAddAndEdit.class), RESULT_OK, null);
		settle();
		done(edit);
		assertTrue(edit.isFinishing());
		assertEquals(RESULT_OK, shadowOf(edit).getResultCode());

		LinkListEdit reorder = start(LinkListEdit.class);
		rows = loaded(reorder, R.id.linkList, 3);
		tap(rows, 0);
		press(reorder.getWindow().getDecorView(), R.id.moveToDown);
		done(reorder);
		waitFor("reorder", reorder::isFinishing);
		assertEquals("ReOrder Success", ShadowToast.getTextOfLatestToast());
		// Moving PUMP down one place swaps it with RADAR on the service.
		assertEquals(Arrays.asList(RADAR, PUMP, WORK), serverLabels());

		LinkListEdit remove = start(LinkListEdit.class);
		rows = loaded(remove, R.id.linkList, 3);
		press(rows.getChildAt(2), R.id.listremove);
		done(remove);
		waitFor("removal", remove::isFinishing);
		assertEquals(RESULT_OK, shadowOf(remove).getResultCode());
		assertEquals(Arrays.asList(RADAR, PUMP), serverLabels());

		LinkListEdit moved = start(LinkListEdit.class);
		rows = loaded(moved, R.id.linkList, 2);
		tap(rows, 0);
		press(moved.getWindow().getDecorView(), R.id.moveToDown);
		String base = WCFMethod.baseURL;
		// Port 1 on the loopback address is taken as unreachable, so the reorder fails and the
		// screen stays open.
		WCFMethod.baseURL = "http://127.0.0.1:1/";
		done(moved);
		waitFor("reorder failure", () -> "ReOrder Fail".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(moved.isFinishing());

		WCFMethod.baseURL = base;
		LinkListEdit failing = start(LinkListEdit.class);
		rows = loaded(failing, R.id.linkList, 2);
		press(rows.getChildAt(0), R.id.listremove);
		WCFMethod.baseURL = "http://127.0.0.1:1/";
		done(failing);
		waitFor("failure", () -> "Delete Fail".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(failing.isFinishing());
		WCFMethod.baseURL = base;
		// Logging out on the service makes the retried done meet an invalid session, which sends
		// the screen to sign-in.
		new WCFMethod("Logout?DID=test&GUID=" + guid, "").GetResult();
		done(failing);
		waitFor("sign-in", failing::isFinishing);
		nextStarted(failing, Login_v2.class);
	}

	@Test
	public void adaptersKeepSelectionOnTheRightRow() throws Exception {
		LinkList screen = start(LinkList.class);
		ListView list = loaded(screen, R.id.listView, 4);
		LinkListAdapter links = (LinkListAdapter) ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter();
		assertTrue(links.setCurPosition(1));
		// Position 3 is the Add row and can't be selected, so the call returns false and the
		// selection stays on 1.
		assertFalse(links.setCurPosition(3));
		assertEquals(1, links.getCurPosition());
		swipe(list, 3);
		pressMenu(list, 3);
		settle();
		assertEquals(4, list.getAdapter().getCount());
		// Swiping the Add row leaves it closed, and clicking where its menu would be removes
		// nothing.
		assertEquals(0f, ((ViewGroup) list.getChildAt(3)).getChildAt(1).getTranslationX(), 0f);
		links.remove(0);
		// Removing row 0 shifts the selection down with its row, so it still points at RADAR.
		assertEquals(RADAR, links.getItem(links.getCurPosition()).Label);

		LinkListEdit edit = start(LinkListEdit.class);
		ListView rows = loaded(edit, R.id.linkList, 3);
		LinkListEditAdapter adapter = (LinkListEditAdapter) rows.getAdapter();
		View reused = adapter.getView(0, null, rows);
		// The view built for row 0 is rebound to row 1, so its buttons must now act on row 1.
		adapter.getView(1, reused, rows);
		adapter.setCurPosition(0);
		assertEquals(View.GONE, reused.findViewById(R.id.listmore).getVisibility());
		// The remove button on the rebound view removed RADAR, row 1, and not PUMP.
		press(reused, R.id.listremove);
		assertEquals(Arrays.asList(PUMP, WORK), labels(rows));
		tap(rows, 1);
		press(edit.getWindow().getDecorView(), R.id.moveToDown);
		press(rows.getChildAt(0), R.id.listremove);
		// Removing the row above the selection moves it from 1 to 0, still on WORK.
		assertEquals(0, adapter.getCurPosition());
		assertEquals(Arrays.asList(WORK), labels(rows));
		press(edit.getWindow().getDecorView(), R.id.moveToUp);
		press(rows.getChildAt(0), R.id.listremove);
		// Removing the last row, which was selected, leaves no selection, marked by -1.
		assertEquals(-1, adapter.getCurPosition());
		assertEquals(0, adapter.getCount());
	}
}
