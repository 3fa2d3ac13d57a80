// Stand-in for the app's backend: chosen family chat messages published as a web page (publicApp 100TUZ003); an
// archiver in the families' XMPP rooms (prosody) keeps the messages' JSON bodies by messageid.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

public final class Shares {
	static final String ARCHIVER = "archive";
	// This backend's address, for the pages' links.
	String address;
	// messageid -> room (the family's phone), sender's userid, JSON body; in arrival order.
	public final Map<String, String[]> messages = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
	// Published pages by id: the title, then per message the sender's name and the body.
	public final Map<String, List<String[]>> pages = new ConcurrentHashMap<>();
	private final Map<String, CountDownLatch> rooms = new ConcurrentHashMap<>();
	private final List<MultiUserChat> joined = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private XMPPConnection con;

	static void register() {
		Backend.code("100TUZ003", Shares::publish);
		Backend.page("/share", (b, x) -> b.store.shares.serve(x));
	}

	static Xml publish(Store s, Map<String, String> p) {
		Store.Family f = s.family(p.get("userid"));
		if ("0".equals(f.ischat)) {
			return Xml.fail("0", f.chatdetail);
		}
		Set<String> ids = new LinkedHashSet<>(Arrays.asList(p.getOrDefault("userarray", "").split(",")));
		ids.remove("");
		if (ids.isEmpty()) {
			return Xml.fail("0", "请先选择要分享的内容");
		}
		try {
			s.shares.follow(s, f.phone);
		} catch (XMPPException | InterruptedException e) {
			System.out.println("[xmpp] archiver: " + e);
			return Xml.fail("0", "留言服务暂不可用");
		}
		List<String[]> page = new ArrayList<>();
		page.add(new String[] { p.getOrDefault("title", "") });
		synchronized (s.shares.messages) {
			for (Map.Entry<String, String[]> m : s.shares.messages.entrySet()) {
				if (ids.contains(m.getKey()) && m.getValue()[0].equals(f.phone)) {
					Store.Account a = s.account(m.getValue()[1]);
					page.add(new String[] { a == null ? m.getValue()[1] : a.nikename, m.getValue()[2] });
				}
			}
		}
		if (page.size() <= ids.size()) {
			return Xml.fail("0", "有留言尚未到达服务器，请稍后再试");
		}
		String id = Long.toHexString(s.shares.random.nextLong());
		s.shares.pages.put(id, page);
		System.out.println("[share] " + s.shares.address + "/share?id=" + id + " (" + ids.size() + " messages)");
		return Xml.ok("").open("result").el("url", s.shares.address + "/share?id=" + id).close();
	}

	// Joins the family's room the first time its messages are asked for: the room's history (prosody keeps the last
	// 20) comes before the subject; then it stays to keep what follows.
	synchronized void follow(Store s, String phone) throws XMPPException, InterruptedException {
		if (con == null) {
			String password = Long.toHexString(random.nextLong());
			s.setPassword(new Store.Account(ARCHIVER), password);
			XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222));
			c.connect();
			c.login(ARCHIVER, Store.md5(password));
			c.addPacketListener(m -> keep((Message) m), new PacketTypeFilter(Message.class));
			con = c;
		}
		if (!rooms.containsKey(phone)) {
			CountDownLatch history = new CountDownLatch(1);
			rooms.put(phone, history);
			MultiUserChat muc = new MultiUserChat(con, phone + "@conference.127.0.0.1");
			muc.join(ARCHIVER);
			joined.add(muc);
			history.await(5, TimeUnit.SECONDS);
		}
	}

	private void keep(Message m) {
		String from = String.valueOf(m.getFrom());
		int at = from.indexOf('@'), slash = from.indexOf('/');
		CountDownLatch history = at < 0 ? null : rooms.get(from.substring(0, at));
		String id = field(m.getBody(), "messageid");
		if (m.getSubject() != null && history != null) {
			history.countDown();
		} else if (slash > at && id != null) {
			messages.putIfAbsent(id, new String[] { from.substring(0, at), from.substring(slash + 1), m.getBody() });
		}
	}

	synchronized void stop() {
		if (con != null) {
			con.disconnect();
		}
	}

	private void serve(HttpExchange x) throws IOException {
		List<String[]> page = pages.get(String.valueOf(Backend.query(x.getRequestURI().getRawQuery(),
				StandardCharsets.UTF_8).get("id")));
		if (page == null) {
			Backend.send(x, 404, "text/plain; charset=UTF-8", "没有这个分享");
			return;
		}
		String title = Xml.esc(page.get(0)[0]);
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body><h3>"
				+ title + "</h3>");
		for (String[] m : page.subList(1, page.size())) {
			String type = field(m[1], "type"), data = field(m[1], "filedata");
			h.append("<p><b>").append(Xml.esc(m[0])).append("</b> ").append(Xml.esc(field(m[1], "timesend")))
					.append("<br>");
			if ("2".equals(type)) {
				h.append("<img style=\"max-width:100%\" src=\"data:image/jpeg;base64,").append(data).append("\">");
			} else if ("4".equals(type)) {
				h.append("<video controls style=\"max-width:100%\" src=\"data:video/mp4;base64,").append(data)
						.append("\"></video>");
			} else if ("3".equals(type)) {
				h.append("[语音 ").append(Xml.esc(field(m[1], "timelen"))).append("秒]");
			} else {
				h.append(Xml.esc(field(m[1], "content")));
			}
			h.append("</p>");
		}
		Backend.send(x, 200, "text/html; charset=UTF-8", h.append("</body></html>").toString());
	}

	// A string field of a message's JSON body as org.json writes it, unescaped; null if absent.
	static String field(String json, String key) {
		int i = json == null ? -1 : json.indexOf("\"" + key + "\":\"");
		if (i < 0) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		for (i += key.length() + 4; i < json.length() && json.charAt(i) != '"'; i++) {
			char c = json.charAt(i);
			if (c == '\\') {
				c = json.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
					i += 4;
				} else if (c == 'n') {
					c = '\n';
				}
			}
			b.append(c);
		}
		return b.toString();
	}
}
