// Stand-in for the app's own backend server (not available): the same HTTP/XML protocol over real in-memory state.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class Backend {

	interface Action {
		Xml run(Store s, Map<String, String> p);
	}

	interface Page {
		void serve(Backend b, HttpExchange x) throws IOException;
	}

	private static final Map<String, Action> ACTIONS = new HashMap<>();
	private static final Map<String, Boolean> GUARDED = new HashMap<>();
	private static final Map<String, Action> CODES = new HashMap<>();
	private static final Map<String, Page> PAGES = new LinkedHashMap<>();

	static {
		action("publicApp", (s, p) -> {
			Action a = CODES.get(p.get("code"));
			return a == null ? Xml.fail("0", "未知的操作码") : a.run(s, p);
		});
		Accounts.register();
		Weather.register();
		Shop.register();
		Positions.register();
		More.register();
		Fences.register();
		Members.register();
		Shares.register();
		Devices.register();
	}

	// A guarded action needs the account of userid, logged in on imei.
	static void action(String name, Action a) {
		ACTIONS.put(name, a);
		GUARDED.put(name, true);
	}

	static void open(String name, Action a) {
		ACTIONS.put(name, a);
		GUARDED.put(name, false);
	}

	static void code(String code, Action a) {
		CODES.put(code, a);
	}

	static void page(String path, Page p) {
		PAGES.put(path, p);
	}

	public final Store store = new Store();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Backend b = start(port);
		System.out.println("Backend at http://127.0.0.1:" + b.port() + "/location");
	}

	public static Backend start(int port) throws IOException {
		Backend b = new Backend();
		b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		b.server.createContext("/location", b.wrap(b::dispatch));
		for (Map.Entry<String, Page> e : PAGES.entrySet()) {
			Page p = e.getValue();
			b.server.createContext(e.getKey(), b.wrap(x -> p.serve(b, x)));
		}
		b.server.start();
		b.store.shares.address = "http://127.0.0.1:" + b.port();
		return b;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		store.shares.stop();
	}

	private HttpHandler wrap(HttpHandler h) {
		return x -> {
			System.out.println(x.getRequestMethod() + " " + x.getRequestURI());
			try {
				h.handle(x);
			} catch (Exception e) {
				e.printStackTrace();
				send(x, 500, "text/plain; charset=UTF-8", String.valueOf(e));
			} finally {
				x.close();
			}
		};
	}

	private void dispatch(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		String name = path.startsWith("/location/") && path.endsWith(".action")
				? path.substring(10, path.length() - 7) : "";
		Action a = ACTIONS.get(name);
		if (a == null) {
			send(x, 404, "text/xml; charset=UTF-8", Xml.fail("0", "无此操作: " + path).toString());
			return;
		}
		Map<String, String> p = query(x.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		p.putAll(query(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
		Xml reply;
		synchronized (store) {
			reply = GUARDED.get(name) ? store.guard(p.get("userid"), p.get("imei")) : null;
			if (reply == null) {
				reply = a.run(store, p);
			}
		}
		send(x, 200, "text/xml; charset=UTF-8", reply.toString());
	}

	static Map<String, String> query(String raw, Charset cs) {
		Map<String, String> m = new HashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					m.put(URLDecoder.decode(kv.substring(0, i), cs), URLDecoder.decode(kv.substring(i + 1), cs));
				}
			}
		}
		return m;
	}

	static void send(HttpExchange x, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(bytes);
		}
	}

	// Data files: stubs/server/ under the working directory, or the folder in -Dserver.data.
	static Path data(String name) {
		return Path.of(System.getProperty("server.data", "stubs/server"), name);
	}

	static Properties properties(String name) {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(data(name), StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + data(name), e);
		}
		return p;
	}
}
