/*
 * Builds a request URL from a shared base address plus a path and an id, runs a GET with a JSON
 * content type and 20-second timeouts, and returns the response body as a string. GetResult needs
 * `_url` set by the two-argument constructor. The connection and the volatile abort flag are
 * shared between GetResult, readStream and Abort, so Abort can cancel a running request from
 * another thread.
 */
package valretra.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

public class WCFMethod {
	/**
	 * Public and static, so changing it affects every WCFMethod constructed afterwards; the full
	 * URL is fixed at construction.
	 */
	public static String baseURL = "https://subscriber.example/fw_mobile/mobileservice.svc/";
	/**
	 * Milliseconds; used for both the connect and the read timeout.
	 */
	private static int timeoutConnection = 20000;

	private HttpURLConnection _conn;
	private String _url;

	volatile boolean isAbort = false;

	public WCFMethod() {

	}

	/**
	 * Plain concatenation with no separators added; path "GetUser/" and Guid "abc" give baseURL +
	 * "GetUser/abc", so callers supply any slashes.
	 */
	public WCFMethod(String URL, String Guid) {
		_url = baseURL + URL + Guid;
	}

	/**
	 * Returns the body on HTTP 200, null if aborted, otherwise the error JSON; exceptions from
	 * opening the connection or reading the status code propagate to the caller.
	 */
	public String GetResult() throws ClientProtocolException, IOException {
		isAbort = false;
		String result = null;
		URL url = new URL(_url);
		_conn = (HttpURLConnection) url.openConnection();
		_conn.setRequestProperty("Content-type", "application/json");
		_conn.setConnectTimeout(timeoutConnection);
		_conn.setReadTimeout(timeoutConnection);
		_conn.setRequestMethod("GET");

		// Any status other than 200 leaves result null, which below turns into the Invalid Session
		// error body; that connection is closed at once.
		if (_conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			InputStream is = _conn.getInputStream();

			try {
				// Any exception while reading is swallowed and leaves result null, which then
				// becomes the error body unless the call was aborted.
				byte[] data = readStream(is);
				// Decoded with the platform default charset.
				result = new String(data);
			} catch (Exception ex) {
			}
		} else {
			_conn.disconnect();
		}

		// An aborted call returns null rather than the error body, so callers can tell
		// cancellation from failure.
		if (isAbort) {
			result = null;

		} else if (result == null) {
			result = "{\"Error_Message\":\"Invalid Session\",\"Error_Number\":2}";
			//{"Error_Message":"Invalid Session","Error_Number":2}
		}
		return result;
	}
	/**
	 * Copies 1024-byte chunks into memory until end of stream; if aborted, it stops and returns
	 * whatever was gathered so far.
	 */
	public byte[] readStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;

		try {
			while ((len = inputStream.read(buffer))!=-1){
				// Checked after each chunk, so an abort takes effect within one read.
				if(isAbort){
					break;
				}
				else{
					bout.write(buffer, 0, len);
				}
			}
		} finally {
			// Both streams are closed on every path, an exception from read included.
			bout.close();
			inputStream.close();
		}

		return bout.toByteArray();
	}

	/**
	 * Sets the flag before disconnecting, so if the disconnect makes readStream throw, GetResult
	 * sees the flag and returns null; exceptions from disconnect are ignored.
	 */
	public void Abort() {
		isAbort = true;

		try {

			if (_conn != null) {
				_conn.disconnect();
			}

		} catch (Exception ex) {

		}
	}
}
