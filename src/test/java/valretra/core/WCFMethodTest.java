/*
 * Runs WCFMethod against a local HTTP server. It checks that a non-200 reply is turned into an
 * invalid-session error and that aborting a request blocked mid-read makes GetResult return null.
 * Paths ending in ok or slow get status 200 and any other path gets 500; the slow path sends part
 * of its body and then blocks on the latch.
 */
package valretra.core;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WCFMethodTest {
	private HttpServer server;
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void serve() throws Exception {
		// Port 0 takes any free port, and baseURL is pointed at that port below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			boolean slow = ex.getRequestURI().getPath().endsWith("slow");
			ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("ok") || slow ? 200 : 500, 0);
			try (OutputStream out = ex.getResponseBody()) {
				out.write("{\"Error_Message\":\"\"}".getBytes());
				out.flush();
				if (slow) {
					release.await(20, TimeUnit.SECONDS);
					out.write("more".getBytes());
				}
			} catch (InterruptedException e) {
			}
		});
		server.start();
		WCFMethod.baseURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/svc/";
	}

	@After
	public void stop() {
		// Releasing the latch first frees a handler still blocked on the slow path, so the server
		// can stop.
		release.countDown();
		server.stop(0);
	}

	@Test
	public void nonOkReplyIsInvalidSessionAndAbortGivesNull() throws Exception {
		assertEquals("{\"Error_Message\":\"\"}", new WCFMethod("ok?GUID=", "g").GetResult());
		assertEquals("{\"Error_Message\":\"Invalid Session\",\"Error_Number\":2}", new WCFMethod("fail?GUID=", "g").GetResult());
		WCFMethod slow = new WCFMethod("slow?GUID=", "g");
		AtomicReference<Object> result = new AtomicReference<>("none");
		Thread t = new Thread(() -> {
			try {
				result.set(slow.GetResult());
			} catch (Exception e) {
				result.set(e);
			}
		});
		t.start();
		// Polls the worker's stack until it is inside readStream, so the abort lands during the
		// read.
		while (!Arrays.toString(t.getStackTrace()).contains("readStream")) {
			Thread.sleep(5);
		}
		new Thread(slow::Abort).start();
		while (!slow.isAbort) {
			Thread.sleep(5);
		}
		// The rest of the body is let through only after the abort is flagged.
		release.countDown();
		t.join(5000);
		assertNull(result.get());
	}
}
