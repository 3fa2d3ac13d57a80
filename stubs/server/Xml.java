// Stand-in for the app's backend: builds its <package> XML replies.
package server;

import java.util.ArrayDeque;
import java.util.Deque;

final class Xml {
	static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private final StringBuilder b = new StringBuilder();
	private final Deque<String> opened = new ArrayDeque<>();

	Xml(String status, String describe) {
		el("status", status).el("describe", describe);
	}

	static Xml ok(String describe) {
		return new Xml("1", describe);
	}

	// Carries an empty result, which some parsers require in every reply.
	static Xml fail(String status, String describe) {
		return new Xml(status, describe).el("result", "");
	}

	Xml el(String name, Object text) {
		b.append('<').append(name).append('>').append(esc(text)).append("</").append(name).append('>');
		return this;
	}

	Xml open(String name) {
		b.append('<').append(name).append('>');
		opened.push(name);
		return this;
	}

	Xml close() {
		b.append("</").append(opened.pop()).append('>');
		return this;
	}

	static String esc(Object text) {
		String s = text == null ? "" : text.toString();
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public String toString() {
		return HEAD + "<package>" + b + "</package>";
	}
}
