/*
 * Runs PermissionUtils.Start under Robolectric through each way a request for calling and SMS
 * permissions can end: already granted, granted from the dialog, denied, and denied for good. The
 * outcomes list collects the listener's calls. answer() plays the user: it taps Go, opens the
 * permission activity that the tap started, and hands it a result.
 */
package valretra.core.permission;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.RECEIVE_SMS;
import static android.Manifest.permission.SEND_SMS;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.GridView;
import android.widget.TextView;

import com.yanzhenjie.permission.PermissionActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.valretra.phone.fwapp.AppTestCase;
import net.valretra.phone.fwapp.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class PermissionUtilsTest extends AppTestCase {
	/**
	 * Three permissions in two groups: the dialog lists CALL_PHONE as Phone and both SMS
	 * permissions as SMS.
	 */
	private static final String[] ASKED = {CALL_PHONE, SEND_SMS, RECEIVE_SMS};
	/**
	 * Listener calls in order. JUnit builds a new instance for each test, so each test starts with
	 * an empty list.
	 */
	private final List<String> outcomes = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity host;

	@Before
	public void startHost() {
		host = Robolectric.setupActivity(Activity.class);
	}

	private Dialog start() {
		PermissionUtils.Start(host, Arrays.asList(ASKED), new PermissionUtils.PermissionListener() {
			public void Success() {
				outcomes.add("Success");
			}

			public void Failed() {
				outcomes.add("Failed");
			}
		});
		// Null when no dialog has been shown, which the first test relies on when all permissions
		// are already granted.
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Presses Go and answers AndPermission's request: grant all, or deny (rationale: asked again later, or not). */
	private void answer(Dialog dialog, boolean grant, boolean rationale) {
		dialog.findViewById(R.id.permissionGo).performClick();
		// The tap only starts the permission activity. Building it from that intent and running
		// setup makes it ask, so the next line can read the request.
		PermissionActivity asker = Robolectric.buildActivity(PermissionActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(asker).getLastRequestedPermission();
		// Left as zeros on grant, since PERMISSION_GRANTED is 0.
		int[] results = new int[request.requestedPermissions.length];
		if (grant) {
			shadowOf(app).grantPermissions(request.requestedPermissions);
		} else {
			Arrays.fill(results, PackageManager.PERMISSION_DENIED);
		}
		// Set before the result arrives: a denial with the flag false is the case the second test
		// expects to open the settings dialog.
		for (String p : request.requestedPermissions) {
			shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, rationale);
		}
		asker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		// Runs main-looper work due within 200 ms, so callbacks posted after the result reach the
		// listener before the asserts.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void asksForMissingGroupsOnce() {
		shadowOf(app).grantPermissions(ASKED);
		assertEquals(null, start());
		assertEquals(Arrays.asList("Success"), outcomes);
		shadowOf(app).denyPermissions(ASKED);
		Dialog dialog = start();
		assertEquals("ValreTra needs some permissions", text(dialog, R.id.permissionTitle));
		GridView grid = dialog.findViewById(R.id.permissionGrid);
		List<String> groups = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			groups.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.permissionName)).getText().toString());
		}
		assertEquals(Arrays.asList("Phone", "SMS"), groups);
		answer(dialog, true, false);
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("Success", "Success"), outcomes);
	}

	@Test
	public void deniedFailsAndAlwaysDeniedOffersSettings() {
		answer(start(), false, true);
		assertEquals(Arrays.asList("Failed"), outcomes);
		answer(start(), false, false);
		Dialog settings = ShadowDialog.getLatestDialog();
		assertEquals("Permissions denied", text(settings, R.id.permissionTitle));
		assertEquals("Settings", text(settings, R.id.permissionGo));
		// A denial for good holds back Failed until the settings dialog is closed.
		assertEquals(Arrays.asList("Failed"), outcomes);
		settings.cancel();
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList("Failed", "Failed"), outcomes);
	}
}
