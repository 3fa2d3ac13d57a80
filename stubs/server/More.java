// Stand-in for the app's backend: the "more" screens (feedback, report mode, the upgrade file).
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

final class More {
	// Report interval in seconds of upmodel 0 (low), 1 (middle) and 2 (high accuracy).
	static final String[] GAPS = {"600", "180", "60"};
	// The upgrade file is the app's package as the build makes it.
	static final Path APK = Path.of(System.getProperty("server.apk", "target/location.apk"));

	static void register() {
		Backend.action("upmode", More::upmode);
		Backend.page("/location/feedbackApp.action", More::feedback);
		Backend.page(URI.create(Backend.properties("version.properties").getProperty("uploadurl")).getPath(),
				More::download);
	}

	// type 1 sets upmodel and powermodelstatus; type 0 reads the interval of the given upmodel.
	static Xml upmode(Store s, Map<String, String> p) {
		Store.Account a = s.account(p.get("userid"));
		String m = p.getOrDefault("upmodel", "");
		if (!m.matches("[012]")) {
			return Xml.fail("0", "上报模式不正确");
		}
		if ("1".equals(p.get("type"))) {
			String power = p.get("powermodelstatus");
			if (!"0".equals(power) && !"1".equals(power)) {
				return Xml.fail("0", "夜间省电设置不正确");
			}
			a.upmodel = m;
			a.upmodeltime = GAPS[Integer.parseInt(m)];
			a.powermodelstatus = power;
		}
		return new Xml("1", "1".equals(p.get("type")) ? "上报模式已保存" : "").open("result").el("upmodel", m)
				.el("upmodeltime", GAPS[Integer.parseInt(m)]).el("powermodelstatus", a.powermodelstatus).close();
	}

	// The app posts multipart/form-data with text parts content, userid, imei, version, system, output.
	static void feedback(Backend b, HttpExchange x) throws IOException {
		String type = x.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> p = parts(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
				type == null ? "" : type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
		Xml reply;
		synchronized (b.store) {
			reply = b.store.guard(p.get("userid"), p.get("imei"));
			if (reply == null) {
				b.store.feedback.add(p);
				System.out.println("[feedback from " + p.get("userid") + " (" + p.get("system") + " " + p.get("version")
						+ ")] " + p.get("content"));
				reply = Xml.ok("感谢您的反馈");
			}
		}
		Backend.send(x, 200, "text/xml; charset=UTF-8", reply.toString());
	}

	static Map<String, String> parts(String body, String boundary) {
		Map<String, String> m = new HashMap<>();
		for (String part : body.split("--" + Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head > 0 && name > 0 && name < head) {
				String value = part.substring(head + 4);
				m.put(part.substring(name + 6, part.indexOf('"', name + 6)),
						value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
			}
		}
		return m;
	}

	static void download(Backend b, HttpExchange x) throws IOException {
		byte[] bytes = Files.readAllBytes(APK);
		x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		x.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(bytes);
		}
	}
}
