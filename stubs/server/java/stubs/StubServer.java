/*
 * Stand-in for the remote servers the app talks to (a web server with audio files and M3U playlists,
 * and a SHOUTcast-v1-style radio station). Written for this project's tests and for trying the app;
 * it is not part of the app.
 *
 *   /7.html        the station's status line, computed from the open /live connections and the settings
 *   /live...       the station's endless stream (station.ogg looped, paced at about the bitrate)
 *   /<name>        the file <name> from stubs/server/files, or 404
 *
 * Run it alone: java stubs.StubServer [port]   (default 8765, the port the app's track arrays name)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StubServer implements Closeable {

	public static final int DEFAULT_PORT = 8765;

	/** Station settings, read at every /7.html request. */
	public volatile String songTitle = "Stub Radio - Live";
	public volatile int bitrate = 64;
	public volatile int maxListeners = 32;
	public volatile boolean sourceConnected = true;

	private final HttpServer server;
	private final File files;
	private final Set<HttpExchange> listeners = ConcurrentHashMap.newKeySet();
	private volatile int peakListeners;

	private StubServer(int port, File files) throws IOException {
		this.files = files;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on the port (0 for any free one) serving stubs/server/files. */
	public static StubServer start(int port) throws IOException {
		return new StubServer(port, new File("stubs/server/files"));
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://localhost:" + port() + path;
	}

	@Override
	public void close() {
		server.stop(0);
		for (HttpExchange e : listeners) {
			e.close();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/7.html")) {
				send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/live")) {
				stream(exchange);
			} else {
				File file = new File(files, path.substring(1));
				if (path.contains("..") || !file.isFile()) {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
				}
			}
		} finally {
			exchange.close();
		}
	}

	private String status() {
		Set<InetAddress> unique = new HashSet<>();
		for (HttpExchange e : listeners) {
			unique.add(e.getRemoteAddress().getAddress());
		}
		return "<html><body>" + listeners.size() + "," + (sourceConnected ? 1 : 0) + "," + peakListeners + ","
				+ maxListeners + "," + unique.size() + "," + bitrate + "," + songTitle + "</body></html>";
	}

	/** Sends the station's audio until the listener goes away; it counts as a listener meanwhile. */
	private void stream(HttpExchange exchange) throws IOException {
		byte[] audio = Files.readAllBytes(new File(files, "station.ogg").toPath());
		exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
		exchange.getResponseHeaders().set("icy-name", songTitle);
		exchange.sendResponseHeaders(200, 0);
		listeners.add(exchange);
		synchronized (this) {
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try (OutputStream out = exchange.getResponseBody()) {
			int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
			for (int offset = 0, n; ; offset = (offset + n) % audio.length) {
				n = Math.min(chunk, audio.length - offset);
				out.write(audio, offset, n);
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException gone) {
			// The listener hung up, or the server is closing.
		} finally {
			listeners.remove(exchange);
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".m3u")) {
			return "audio/x-mpegurl";
		}
		return name.endsWith(".ogg") ? "audio/ogg" : "application/octet-stream";
	}

	public static void main(String[] args) throws IOException {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Stub server on " + server.url("/") + " (Ctrl-C stops it)");
	}
}
