// Stand-in for the app's backend: its in-memory state (families, accounts, sessions, visibility, positions, SMS codes).
package server;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Store {
	public static final int TRIAL_DAYS = 30;

	public final Map<String, Family> families = new HashMap<>();
	public final Map<String, String> smsCodes = new HashMap<>();
	// Shop orders by ordercode.
	public final Map<String, Order> orders = new HashMap<>();
	// Feedback as posted: content, userid, imei, version, system.
	public final List<Map<String, String>> feedback = new ArrayList<>();
	// The newest app version offered; null: the one version.properties names.
	public String newestVersion;
	// Published chat pages and the archived chat messages they show.
	public final Shares shares = new Shares();
	private final SecureRandom random = new SecureRandom();

	public static class Family {
		public final String phone;
		// Keyed by userid, so in suffix order with the administrator first.
		public final TreeMap<String, Account> accounts = new TreeMap<>();
		public String datatype = "0";
		public LocalDate validUntil = LocalDate.now().plusDays(TRIAL_DAYS);
		public String ischat = "1";
		public String chatdetail = "家庭留言已开通，家庭成员可以互相留言";
		// Devices by sn, in the order they were added.
		public final Map<String, Devices.Device> devices = new LinkedHashMap<>();

		Family(String phone) {
			this.phone = phone;
		}

		public int daysLeft() {
			return (int) Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), validUntil));
		}

		public Account admin() {
			return accounts.get(phone + "00");
		}
	}

	public static class Account {
		public final String userid;
		public String password;
		public String nikename;
		public String head = "0";
		public String telephone = "";
		public String mail = "";
		public String upmodel = "2";
		public String upmodeltime = "60";
		public String powermodelstatus = "0";
		// The imei holding the login; null until the first login.
		public String imei;
		// Who may see this account's position.
		public final Set<String> viewers = new LinkedHashSet<>();
		// Last position; lat and lng stay null until one is reported.
		public String lat, lng, accuracy = "", endgpstime = "", address = "", cityid = "";
		// Track points in report order.
		public final List<Positions.Point> track = new ArrayList<>();
		public final List<Fences.Fence> fences = new ArrayList<>();
		public final List<Fences.Alert> alerts = new ArrayList<>();

		Account(String userid) {
			this.userid = userid;
		}

		public boolean isAdmin() {
			return userid.endsWith("00");
		}

		public boolean checks(String md5) {
			return md5 != null && md5.equalsIgnoreCase(md5(password));
		}
	}

	// A watch or VIP plan order; paid only on the payment service's signed notice, which cannot arrive here.
	public static class Order {
		public String userid, item, colour, name, phone, addr;
		public int quantity;
		public double amount;
		public boolean paid;
	}

	public synchronized Family family(String userid) {
		return userid == null || userid.length() < 11 ? null : families.get(userid.substring(0, 11));
	}

	public synchronized Account account(String userid) {
		Family f = family(userid);
		return f == null ? null : f.accounts.get(userid);
	}

	public synchronized Family newFamily(String phone) {
		Family f = new Family(phone);
		families.put(phone, f);
		Account a = addAccount(f, "管理员", newPassword(), "0");
		a.telephone = phone;
		return f;
	}

	// Takes the lowest free suffix 00..05; null when the family is full.
	public synchronized Account addAccount(Family f, String nikename, String password, String head) {
		for (int i = 0; i <= 5; i++) {
			String id = f.phone + String.format("%02d", i);
			if (!f.accounts.containsKey(id)) {
				Account a = new Account(id);
				a.nikename = nikename;
				a.head = head;
				setPassword(a, password);
				a.viewers.add(f.phone + "00");
				a.viewers.add(id);
				f.accounts.put(id, a);
				return a;
			}
		}
		return null;
	}

	// Also (re)registers the account's XMPP login with prosody: the userid, and the MD5 of the password as the app logs in.
	public synchronized void setPassword(Account a, String password) {
		a.password = password;
		try {
			new ProcessBuilder("prosodyctl", "--config", "stubs/xmpp/prosody.cfg.lua", "register", a.userid, "127.0.0.1",
					md5(password)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
					.waitFor();
		} catch (IOException | InterruptedException e) {
			System.out.println("[xmpp] no prosodyctl: " + a.userid + " has no chat login");
		}
	}

	public synchronized String newSmsCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		return code;
	}

	public synchronized String newPassword() {
		return String.format("%06d", random.nextInt(1000000));
	}

	// Null when userid is logged in on imei, else the reply refusing the call.
	synchronized Xml guard(String userid, String imei) {
		Account a = account(userid);
		if (a == null) {
			return Xml.fail("-1", "账号不存在，请重新登录");
		}
		if (a.imei == null || !a.imei.equals(imei)) {
			return Xml.fail("11", a.imei == null ? "请先登录" : "您的账号已在其他手机上登录，请重新登录");
		}
		return null;
	}

	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
