/*
 * Reads RSA keys from PEM text and encrypts or decrypts with PKCS#1 v1.5 padding; saveKeyPair
 * writes new keys. writePem stores the DER bytes as one Base64 line between BEGIN and END lines,
 * and readPem skips every line starting with "-----" and joins the rest, so files written by
 * saveKeyPair load back with loadPublicKey and loadPrivateKey. Each encrypt or decrypt builds its
 * own Cipher, so calls share no state.
 */
package valretra.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import android.content.Context;

/**
 * RSA keys read from PEM (X.509 public, PKCS#8 private) and PKCS#1 v1.5 encryption with them.
 */
public class RSAUtils {
	/**
	 * With a 2048-bit key this padding encrypts at most 245 bytes (256 minus 11) per call.
	 */
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	public static PublicKey loadPublicKey(InputStream in) throws Exception {
		// The PEM body must be DER SubjectPublicKeyInfo, the form getEncoded gives for an RSA
		// public key.
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(readPem(in)));
	}

	public static PrivateKey loadPrivateKey(InputStream in) throws Exception {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(readPem(in)));
	}

	/** Makes a fresh 2048-bit pair and writes it as PEM files in the app's private folder, private key first. */
	public static void saveKeyPair(Context context, String privateName, String publicName) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		writePem(context, privateName, "PRIVATE KEY", pair.getPrivate().getEncoded());
		writePem(context, publicName, "PUBLIC KEY", pair.getPublic().getEncoded());
	}

	public static byte[] encryptData(byte[] data, PublicKey publicKey) throws Exception {
		return doFinal(Cipher.ENCRYPT_MODE, publicKey, data);
	}

	public static byte[] decryptData(byte[] data, PrivateKey privateKey) throws Exception {
		return doFinal(Cipher.DECRYPT_MODE, privateKey, data);
	}

	private static byte[] doFinal(int mode, Key key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key);
		// Input is one block; data over the size limit throws instead of being split.
		return cipher.doFinal(data);
	}

	private static void writePem(Context context, String name, String type, byte[] der) throws IOException {
		// MODE_PRIVATE replaces any file of that name.
		OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			out.write(("-----BEGIN " + type + "-----\n" + Base64Utils.encode(der) + "\n-----END " + type + "-----\n").getBytes("US-ASCII"));
		} finally {
			// Closed even when the write throws.
			out.close();
		}
	}

	// the Base64 body between the "-----BEGIN"/"-----END" lines
	private static byte[] readPem(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
		StringBuilder body = new StringBuilder();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.startsWith("-----")) {
					// trim drops spaces around each line, so indented bodies still decode.
					body.append(line.trim());
				}
			}
		} finally {
			// Closing the reader also closes the caller's stream.
			reader.close();
		}
		return Base64Utils.decode(body.toString());
	}
}
