// Stand-in for the SDK's server, which cannot be had here: an HTTP server on 127.0.0.1 at a free
// port. GET /config?appKey=<key> answers the config it was started with for that key (404 for an
// unknown key); every body POSTed to /report/<name> is kept for the caller to read.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class SdkServer {
	private final HttpServer server;
	private final JSONObject configs;
	private final AtomicInteger configRequests = new AtomicInteger();
	private final Map<String, BlockingQueue<String>> reports = new ConcurrentHashMap<>();

	// configs maps each app key to its config: {"<appKey>": {"<configId>": {...}}}.
	public SdkServer(JSONObject configs) throws IOException {
		this.configs = configs;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/config", this::serveConfig);
		server.createContext("/report/", this::keepReport);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public int configRequests() {
		return configRequests.get();
	}

	// The next body POSTed to path, or null when none arrives within timeoutMs.
	public String awaitReport(String path, long timeoutMs) throws InterruptedException {
		return queue(path).poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		server.stop(0);
	}

	private BlockingQueue<String> queue(String path) {
		return reports.computeIfAbsent(path, p -> new LinkedBlockingQueue<>());
	}

	private void serveConfig(HttpExchange exchange) throws IOException {
		configRequests.incrementAndGet();
		String appKey = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("appKey=")) {
				appKey = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
			}
		}
		JSONObject config = appKey == null ? null : configs.optJSONObject(appKey);
		respond(exchange, config == null ? 404 : 200, config == null ? "" : config.toString());
	}

	private void keepReport(HttpExchange exchange) throws IOException {
		queue(exchange.getRequestURI().getPath()).add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		respond(exchange, 200, "{}");
	}

	private static void respond(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
