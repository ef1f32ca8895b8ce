package net.valretra.phone.fwapp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import java.security.Permission;
import java.util.Collections;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valretra.core.FwApp;
import valretra.core.WCFMethod;
import valretra.stub.MobileService;

/**
 * Runs each test against a fresh replacement service on 127.0.0.1, with the app's process
 * reported in the foreground so the polling threads sleep instead of spinning.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected MobileService service;

	@Before
	public void startService() {
		service = MobileService.start(0);
		WCFMethod.baseURL = service.baseUrl();
		reportProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		FwApp.getInstance().setAppActive(true);
		FwApp.getInstance().setBackgroundTime(new Date());
		// No session carries over from an earlier test.
		FwApp.getInstance().setGUID(null);
	}

	@After
	public void stopService() {
		// Undoes any test that marked the app inactive, before the service goes away.
		FwApp.getInstance().setAppActive(true);
		service.stop();
	}

	/** What ActivityManager reports of the app's process, which BaseActivity.onStop reads. */
	protected static void reportProcess(int importance) {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		info.importance = importance;
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
	}

	/** Idles the main looper until the condition holds, as workers post their results there. */
	protected static void waitFor(String what, BooleanSupplier done) {
		// Fails after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling first lets results that workers have posted run before the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// A short sleep gives the worker threads time to progress between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Signs in over the app's own WCFMethod and keeps the GUID in FwApp, as Login_v2 does. */
	protected String signIn(String user, String pass) throws Exception {
		// User and password go into the query unencoded, so they must not contain '&' or '='.
		JSONObject reply = new JSONObject(new WCFMethod("login?user=" + user + "&pass=" + pass + "&DID=test&Token=&Notif=1", "").GetResult());
		String guid = reply.getString("GUID");
		FwApp.getInstance().setGUID(guid);
		return guid;
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** The next activity the given one started, checked to be of the expected class. */
	protected static Intent nextStarted(Activity from, Class<?> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("expected " + expected.getSimpleName() + " to start, got " + next,
				next != null && expected.getName().equals(next.getComponent().getClassName()));
		return next;
	}

	/** Runs the action with System.exit refused, and tells whether the app asked to exit. */
	protected static boolean exits(Runnable action) {
		SecurityManager previous = System.getSecurityManager();
		// Every permission is allowed except exit, so the action runs as usual until it calls
		// System.exit.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitRefused();
			}
		});
		try {
			action.run();
			return false;
		} catch (ExitRefused e) {
			return true;
		} catch (RuntimeException e) {
			// An exit from inside a click handler can arrive wrapped in another RuntimeException,
			// so the cause chain is searched.
			for (Throwable cause = e; cause != null; cause = cause.getCause()) {
				if (cause instanceof ExitRefused) {
					return true;
				}
			}
			throw e;
		} finally {
			// The previous manager is restored even when the action throws.
			System.setSecurityManager(previous);
		}
	}

	/**
	 * A private type, so only an exit refused here counts as an exit.
	 */
	private static class ExitRefused extends SecurityException {
	}
}
