/*
 * Checks that a status receiver registered through the login screen's BroadcastHelper gets each
 * sent value in order once the main looper runs, and gets nothing after it is unregistered.
 */
package valretra.core.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.valretra.phone.fwapp.AppTestCase;
import net.valretra.phone.fwapp.Login_v2;

import org.junit.Test;

public class BroadcastHelperTest extends AppTestCase {
	@Test
	public void registeredReceiverGetsStatusUntilUnregistered() {
		Login_v2 login = start(Login_v2.class);
		List<Boolean> got = new ArrayList<>();
		BroadcastHelper helper = login.getBroadcastHelper();
		helper.registerGCMStatusReceiver(got::add);
		BroadcastHelper.sendGCMStatusBroadcast(login, true);
		BroadcastHelper.sendGCMStatusBroadcast(login, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(true, false), got);
		helper.unregisterGCMStatusReceiver();
		// Sent after unregistering, this true must not reach the list.
		BroadcastHelper.sendGCMStatusBroadcast(login, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(true, false), got);
	}
}
