/*
 * Runs HttpRequestBackground against a local JDK HttpServer: get() starts the task and pumps the
 * main looper until the callback stores the map, which holds the body under "data", or nothing
 * when the request fails.
 */
package com.calvotor.sgn.dev.plugin.iap.billing.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestBackgroundTest {

	/**
	 * Returns null if the callback has not run after 500 rounds of 10 ms, about 5 s.
	 */
	private static Map<String, String> get(String url) throws InterruptedException {
		final AtomicReference<Map<String, String>> result = new AtomicReference<Map<String, String>>();
		new HttpRequestBackground().execute(new TaskTermination() {
			public void callBack(Map<String, String> map) {
				// The result arrives on the UI thread.
				assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
				result.set(map);
			}
		}, url);
		for (int i = 0; i < 500 && result.get() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result.get();
	}

	@Test
	public void getsTheBodyInTheBackground() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/user", exchange -> {
			// The body echoes the query and ends in a newline that the expected "data" value
			// lacks, so the check also shows the line break is not kept.
			byte[] body = ("{\"user\":\"" + exchange.getRequestURI().getQuery() + "\"}\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		try {
			assertEquals("{\"user\":\"id=7\"}", get("http://127.0.0.1:" + port + "/user?id=7").get("data"));
		} finally {
			server.stop(0);
		}
		// Nothing listens there any more: the request fails and the map is empty.
		assertEquals(0, get("http://127.0.0.1:" + port + "/user?id=7").size());
	}
}
