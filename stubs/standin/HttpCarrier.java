// A stand-in for the market-alerts server, for running and testing the client here: its HTTP side,
// on the stand-in's HTTP port, localhost only (com.sun.net.httpserver).
//   GET  /read            opens a session (protocol.md §1.3): "standin\r\n<write URL>\r\n", then the
//                         session's zlib stream, streamed until the session ends
//   POST /write/<n>       the write URL of session n: sequence=<k>&body=<P64>; each k is appended once,
//                         in order, and answered 200
//   GET  /, /<name>.html  the welcome pages (§13): welcome.html for /, the others by name, read from
//                         the stand-in's data folder
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

class HttpCarrier {
	/** A session on HTTP and the sequence number its next POST must have. */
	private static class Writer {
		final Session session;
		int nextSequence;

		Writer(Session session) {
			this.session = session;
		}
	}

	private final StandIn server;
	private final Path pages;
	private final HttpServer http;
	private final Map<String, Writer> writers = new ConcurrentHashMap<>();
	private final AtomicInteger lastSession = new AtomicInteger();

	/** Starts serving on the port. */
	HttpCarrier(StandIn server, int port, Path pages) throws IOException {
		this.server = server;
		this.pages = pages;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		http.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "standin-http");
			thread.setDaemon(true);
			return thread;
		}));
		http.createContext("/read", this::read);
		http.createContext("/write/", this::write);
		http.createContext("/", this::page);
		http.start();
	}

	void stop() {
		http.stop(0);
	}

	private void read(HttpExchange exchange) throws IOException {
		String id = Integer.toString(lastSession.incrementAndGet());
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		Session session = new Session(server, out, () -> {
			writers.remove(id);
			exchange.close();
		});
		writers.put(id, new Writer(session));
		try {
			String writeUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/write/" + id;
			out.write(("standin\r\n" + writeUrl + "\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			server.sessions.add(session);
		} catch (IOException ex) {
			session.close();
		}
	}

	private void write(HttpExchange exchange) throws IOException {
		Writer writer = writers.get(exchange.getRequestURI().getPath().substring("/write/".length()));
		String sequence = null;
		String body = "";
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).split("&")) {
			if (pair.startsWith("sequence=")) {
				sequence = pair.substring("sequence=".length());
			} else if (pair.startsWith("body=")) {
				body = pair.substring("body=".length());
			}
		}
		if (null == writer || null == sequence) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		synchronized (writer) {
			if (Integer.parseInt(sequence) == writer.nextSequence) {
				writer.nextSequence++;
				byte[] data = p64(body);
				try {
					writer.session.receive(data, 0, data.length);
				} catch (IOException ex) {
					writer.session.close();
				}
			}
		}
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}

	/** Decodes P64: base64 bits with the alphabet a-z A-Z 0-9 _ - and no padding. */
	static byte[] p64(String text) {
		StringBuilder urlBase64 = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			urlBase64.append(Character.isLowerCase(c) ? Character.toUpperCase(c)
					: Character.isUpperCase(c) ? Character.toLowerCase(c)
					: '_' == c ? '-' : '-' == c ? '_' : c);
		}
		return Base64.getUrlDecoder().decode(urlBase64.toString());
	}

	private void page(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Path file = pages.resolve("/".equals(path) ? "welcome.html" : path.substring(1));
		if (!path.matches("/([\\w-]+\\.html)?") || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = Files.readAllBytes(file);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
