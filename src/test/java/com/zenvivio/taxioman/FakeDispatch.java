package com.zenvivio.taxioman;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** The tests' own dispatch server, reached as the app's HTTP proxy; it answers from the request. */
class FakeDispatch implements AutoCloseable {
	private final HttpServer server;

	/** answer gets each request's body, or its path for a GET; a null answer is a server error. */
	FakeDispatch(final Function<String, byte[]> answer) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String request = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getPath()
					: new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = answer.apply(request);
			exchange.sendResponseHeaders(reply == null ? 500 : 200, reply == null ? -1 : reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (reply != null) out.write(reply);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Runs the main looper until the app's background work has made the condition true. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
		assertTrue(condition.getAsBoolean());
	}
}
