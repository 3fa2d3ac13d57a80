// Stand-in for the app's backend: registration, login and account lists.
package server;

import java.util.Map;
import java.util.Properties;

final class Accounts {

	static void register() {
		Backend.open("getVerificationCodeApp", Accounts::smsCode);
		Backend.open("registUserApp", Accounts::regist);
		Backend.open("forgetPasswordApp", Accounts::forget);
		Backend.open("getUserNickNameApp", Accounts::nickNames);
		Backend.open("loginUserApp", Accounts::login);
		Backend.action("monitorUserApp", Accounts::monitor);
		Backend.action("expirationReminderApp", Accounts::expiry);
		Backend.action("proUpgradeApp", Accounts::upgrade);
		Backend.code("100UTA000", Accounts::members);
	}

	// The SMS gateway is a device: its messages go to the console.
	static void sms(String phone, String text) {
		System.out.println("[SMS to " + phone + "] " + text);
	}

	static Xml smsCode(Store s, Map<String, String> p) {
		String phone = p.get("telephone");
		if (phone == null || !phone.matches("1\\d{10}")) {
			return Xml.fail("0", "手机号码格式不正确");
		}
		if (s.family(phone) != null) {
			return Xml.fail("2", "该手机号已注册，请直接登录");
		}
		sms(phone, "您的验证码是 " + s.newSmsCode(phone));
		return Xml.ok("验证码已发送");
	}

	static Xml regist(Store s, Map<String, String> p) {
		String phone = p.get("telephone");
		if (phone == null || !phone.matches("1\\d{10}")) {
			return Xml.fail("0", "手机号码格式不正确");
		}
		if (s.family(phone) != null) {
			return Xml.fail("2", "该手机号已注册，请直接登录");
		}
		String code = s.smsCodes.get(phone);
		if (code == null || !code.equals(p.get("smschecknum"))) {
			return Xml.fail("3", "验证码不正确");
		}
		s.smsCodes.remove(phone);
		Store.Account a = s.newFamily(phone).admin();
		sms(phone, "家庭群创建成功，账号 " + a.userid + "，密码 " + a.password);
		return Xml.ok("家庭群创建成功！账号：" + a.userid + "，密码：" + a.password + "，请牢记。")
				.open("info").el("telephone", phone).el("mail", "").el("userid", a.userid)
				.el("password", a.password).close();
	}

	static Xml forget(Store s, Map<String, String> p) {
		Store.Account a = s.account(p.get("userid"));
		if (a == null || !a.isAdmin()) {
			return Xml.fail("0", "该账号未注册");
		}
		s.setPassword(a, s.newPassword());
		sms(a.telephone, "账号 " + a.userid + " 的新密码是 " + a.password);
		return Xml.ok("新密码已通过短信发送到 " + a.telephone + "，请用新密码登录");
	}

	// The login picker: the typed password may be that of any account of the family.
	static Xml nickNames(Store s, Map<String, String> p) {
		Store.Family f = s.family(p.get("userid"));
		if (f != null) {
			for (Store.Account a : f.accounts.values()) {
				if (a.checks(p.get("pwd"))) {
					return childUsers(Xml.ok(""), f.accounts.values());
				}
			}
		}
		return Xml.fail("-1", "账号或密码错误");
	}

	static Xml members(Store s, Map<String, String> p) {
		Store.Account a = s.account(p.get("userid"));
		if (!a.checks(p.get("pwd"))) {
			return Xml.fail("-1", "密码错误，请重新登录");
		}
		return childUsers(Xml.ok(""), s.family(a.userid).accounts.values());
	}

	static Xml childUsers(Xml x, Iterable<Store.Account> accounts) {
		x.open("result");
		for (Store.Account a : accounts) {
			x.open("object").el("userid", a.userid).el("nikename", a.nikename).el("head", a.head)
					.el("type", "1").el("telephone", a.telephone).el("mail", a.mail).close();
		}
		return x.close();
	}

	static Xml login(Store s, Map<String, String> p) {
		Store.Account a = s.account(p.get("userid"));
		if (a == null || !a.checks(p.get("pwd"))) {
			return Xml.fail("-1", "账号或密码错误");
		}
		String imei = p.get("imei");
		Xml x = Xml.ok("登录成功");
		if (a.imei != null && !a.imei.equals(imei) && !"1".equals(p.get("islogin"))) {
			x.el("remind", "1").el("remindinfo", "该账号已在其他手机上登录，继续登录将使其下线");
		} else {
			a.imei = imei;
			x.el("remind", "0");
		}
		Store.Family f = s.family(a.userid);
		return x.open("info").el("userid", a.userid).el("roletype", a.isAdmin() ? "1" : "2")
				.el("monitorright", a.isAdmin() ? "1" : "0").el("nikename", a.nikename).el("head", a.head)
				.el("telephone", a.telephone).el("mail", a.mail).el("datatype", f.datatype)
				.el("validdate", f.daysLeft()).el("upmodel", a.upmodel).el("upmodeltime", a.upmodeltime)
				.el("powermodelstatus", a.powermodelstatus).el("ischat", f.ischat)
				.el("chatdetail", f.chatdetail).close();
	}

	// Without monuserid: the accounts the caller may see (only itself once the family's time has run
	// out); with it: the accounts that may see monuserid.
	static Xml monitor(Store s, Map<String, String> p) {
		String me = p.get("userid");
		String m = p.get("monuserid");
		Store.Family f = s.family(me);
		Store.Account target = m == null ? null : f.accounts.get(m);
		if (m != null && target == null) {
			return Xml.fail("0", "该成员不存在");
		}
		Xml x = Xml.ok("").open("result");
		for (Store.Account a : f.accounts.values()) {
			if (target == null ? a.viewers.contains(me) && (f.daysLeft() > 0 || a.userid.equals(me))
					: target.viewers.contains(a.userid)) {
				x.open("object").el("userid", a.userid).el("nikename", a.nikename).el("head", a.head);
				if (a.lat != null) {
					x.open("gps").el("lat", a.lat).el("lng", a.lng).close();
				}
				x.el("accuracy", a.accuracy).el("endgpstime", a.endgpstime).el("address", a.address)
						.el("cityid", a.cityid).el("telephone", a.telephone).el("mail", a.mail).close();
			}
		}
		return x.close();
	}

	static Xml expiry(Store s, Map<String, String> p) {
		Store.Family f = s.family(p.get("userid"));
		int days = f.daysLeft();
		String kind = "1".equals(f.datatype) ? "VIP会员" : "试用期";
		Xml x;
		if (days < 1) {
			x = new Xml("1", "您的" + kind + "已到期，开通VIP会员后才能继续查看家人位置");
		} else if (days <= 7) {
			x = new Xml("1", "您的" + kind + "还剩" + days + "天，请及时开通VIP会员");
		} else {
			x = new Xml("0", "您的" + kind + "还剩" + days + "天");
		}
		return x.open("result").el("expired", days < 1 ? "1" : "0").close();
	}

	// The newest version is configured in version.properties.
	static Xml upgrade(Store s, Map<String, String> p) {
		Properties v = Backend.properties("version.properties");
		String latest = s.newestVersion != null ? s.newestVersion : v.getProperty("version");
		if (!newer(latest, p.get("version"))) {
			return Xml.fail("0", "当前已是最新版本");
		}
		return Xml.ok("发现新版本 " + latest).open("result").el("content", v.getProperty("content"))
				.el("uploadurl", v.getProperty("uploadurl")).close();
	}

	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = (b == null ? "0" : b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(part(x, i), part(y, i));
			if (c != 0) {
				return c > 0;
			}
		}
		return false;
	}

	private static int part(String[] v, int i) {
		return i < v.length ? Integer.parseInt("0" + v[i].replaceAll("\\D", "")) : 0;
	}
}
