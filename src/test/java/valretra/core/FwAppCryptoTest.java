/*
 * Checks that FwApp's encryption of a stored password round-trips text containing spaces and
 * non-ASCII letters. It also checks that decryption returns strings that are not valid sealed text
 * unchanged, including the empty string and a sealed value missing its first four characters.
 */
package valretra.core;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FwAppCryptoTest {

	@Test
	public void storedPasswordRoundTripsAndPlainTextNeverPassesAsSealed() {
		Context c = RuntimeEnvironment.getApplication();
		FwApp app = FwApp.getInstance();
		String sealed = app.EncryptData("pä$s wörd", c);
		assertNotEquals("pä$s wörd", sealed);
		assertEquals("pä$s wörd", app.DecryptData(sealed, c));
		for (String plain : new String[] {"", "demo123", "QUJD", sealed.substring(4)}) {
			assertEquals(plain, app.DecryptData(plain, c));
		}
		// too long for the key: nothing is kept rather than the plain text
		assertEquals("", app.EncryptData("x".repeat(300), c));
	}
}
