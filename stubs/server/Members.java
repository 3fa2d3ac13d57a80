// Stand-in for the app's backend: the family's members, their details and who may see whom.
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Members {

	static void register() {
		Backend.action("selectChildUserApp", Members::children);
		Backend.action("updateUserApp", Members::rename);
		Backend.action("updatePasswordUserApp", Members::password);
		Backend.action("shareGpsUserApp", Members::share);
		Backend.action("addMonitorUserApp", Members::add);
		Backend.action("deleteMonitorUserApp", Members::delete);
		Backend.code("100TUZ001", Members::head);
	}

	static Xml children(Store s, Map<String, String> p) {
		List<Store.Account> members = new ArrayList<>(s.family(p.get("userid")).accounts.values());
		members.remove(0);
		return Accounts.childUsers(Xml.ok(""), members);
	}

	// The account cuserid names, when userid is it or its family's administrator; else null.
	static Store.Account target(Store s, Map<String, String> p) {
		Store.Account me = s.account(p.get("userid"));
		Store.Account t = s.family(me.userid).accounts.get(p.get("cuserid"));
		return t != null && (me.isAdmin() || me == t) ? t : null;
	}

	static Xml rename(Store s, Map<String, String> p) {
		Store.Account t = target(s, p);
		String name = p.get("nikename");
		if (t == null || name == null || name.trim().isEmpty()) {
			return Xml.fail("0", t == null ? "无权修改该成员" : "昵称不能为空");
		}
		t.nikename = name.trim();
		return Xml.ok("昵称已修改");
	}

	static Xml password(Store s, Map<String, String> p) {
		Store.Account t = target(s, p);
		String old = p.get("oldpwd"), pwd = p.get("newpwd");
		if (t == null) {
			return Xml.fail("0", "无权修改该成员");
		}
		if (old != null && !old.equals(t.password)) {
			return Xml.fail("0", "原密码不正确");
		}
		if (pwd == null || pwd.isEmpty()) {
			return Xml.fail("0", "新密码不能为空");
		}
		s.setPassword(t, pwd);
		return Xml.ok("密码已修改");
	}

	static Xml share(Store s, Map<String, String> p) {
		Store.Account t = target(s, p);
		if (t == null) {
			return Xml.fail("0", "无权修改该成员");
		}
		viewers(s.family(t.userid), t, p.get("userarray"));
		return Xml.ok("位置分享已设置");
	}

	// Replaces who may see t: the family's accounts in userarray, and t itself.
	static void viewers(Store.Family f, Store.Account t, String userarray) {
		viewers(f, t.viewers, userarray);
		t.viewers.add(t.userid);
	}

	// Replaces viewers by the family's accounts that userarray names.
	static void viewers(Store.Family f, Set<String> viewers, String userarray) {
		viewers.clear();
		for (String id : (userarray == null ? "" : userarray).split(",")) {
			if (f.accounts.containsKey(id.trim())) {
				viewers.add(id.trim());
			}
		}
	}

	// A trial (or lapsed) family may have one member, a VIP family five.
	static Xml add(Store s, Map<String, String> p) {
		Store.Account me = s.account(p.get("userid"));
		Store.Family f = s.family(me.userid);
		int limit = "1".equals(f.datatype) && f.daysLeft() > 0 ? 5 : 1;
		if (!me.isAdmin()) {
			return Xml.fail("0", "只有管理员可以添加成员");
		}
		if (f.accounts.size() - 1 >= limit) {
			return Xml.fail("2", limit == 1 ? "体验会员只能有1个家庭成员，请开通VIP会员" : "最多只能添加5个家庭成员");
		}
		String pwd = p.get("pwd") == null ? "" : p.get("pwd");
		String name = p.get("nikename") == null ? "" : p.get("nikename").trim();
		Store.Account a = s.addAccount(f, name, pwd, p.getOrDefault("head", "0"));
		viewers(f, a, p.get("userarray"));
		String member = "成员" + a.userid.substring(11);
		return Xml.ok("添加成功，账号：" + f.phone + " " + member + "，密码：" + pwd).open("result")
				.el("userid", a.userid).el("detail", "我已把你加入家庭定位的家庭群。请安装家庭定位，用手机号 " + f.phone
						+ " 登录，选择“" + member + "”，密码：" + pwd).close();
	}

	static Xml delete(Store s, Map<String, String> p) {
		Store.Account me = s.account(p.get("userid"));
		Store.Family f = s.family(me.userid);
		String id = p.get("userarray");
		if (!me.isAdmin() || id == null || id.endsWith("00") || !f.accounts.containsKey(id)) {
			return Xml.fail("0", "无法删除该成员");
		}
		f.accounts.remove(id);
		for (Store.Account a : f.accounts.values()) {
			a.viewers.remove(id);
		}
		return Xml.ok("成员已删除");
	}

	static Xml head(Store s, Map<String, String> p) {
		Store.Account t = target(s, p);
		String head = p.get("head");
		if (t == null || head == null || !head.matches("\\d|1[0-8]")) {
			return Xml.fail("0", "无法更换头像");
		}
		t.head = head;
		return Xml.ok("头像已更换");
	}
}
