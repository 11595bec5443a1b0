/*
 * Runs a JDK HttpServer on a loopback port picked by the system and answers each registered path
 * with a fixed body and content type. Handlers run on a cached thread pool. Each request adds to
 * the requests count, and the first one opens the requested latch so a test can wait for the
 * client. A held path blocks until release() or stop() opens the released latch, or for at most 20
 * seconds.
 */
package com.velsafen.adkar.sabah_wa_massa;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for the tests. A path can be held until release() is called.
 */
final class TestServer {
	private final HttpServer server;
	final CountDownLatch requested = new CountDownLatch(1);
	final AtomicInteger requests = new AtomicInteger();
	private final CountDownLatch released = new CountDownLatch(1);

	TestServer() throws IOException {
		// Port 0 lets the system choose a free port, which url() reads back from the bound
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	TestServer serve(String path, String contentType, byte[] body, boolean held) {
		server.createContext(path, exchange -> {
			requests.incrementAndGet();
			requested.countDown();
			if (held) {
				try {
					released.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException ignored) {
				}
			}
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// The body length is sent up front as the response length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			} catch (IOException ignored) {
				// The client went away.
			}
		});
		return this;
	}

	void release() {
		released.countDown();
	}

	void stop() {
		// Releasing first lets held handlers finish at once rather than wait out their timeout
		// while the server stops.
		release();
		server.stop(0);
	}
}
