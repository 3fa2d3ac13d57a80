// Stand-in for the app's backend: geofences per watched account, and the alerts that reported positions breaking them raise.
package server;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Fences {
	public static final int MAX = 2;
	private static int lastId;

	// Type "3": the account must stay inside; type "2": it must stay outside.
	public static class Fence {
		public String fenceid, type, name, lat, lng, settime;
		public int radius;
		boolean broken;
	}

	public static class Alert {
		public String status, time, content, lat, lng, address;
		public Fence fence;
		public Store.Account account;
	}

	static void register() {
		Backend.action("selectRangeUserApp", Fences::select);
		Backend.action("setRangeUserApp", Fences::set);
		Backend.action("deleteRangeUserApp", Fences::delete);
		Backend.action("alertHistoryUserApp", Fences::alerts);
	}

	// The watched account, if the caller may see it.
	static Store.Account watched(Store s, String me, String userid) {
		Store.Account a = s.account(userid);
		return a != null && a.viewers.contains(me) ? a : null;
	}

	static Xml select(Store s, Map<String, String> p) {
		Store.Account a = watched(s, p.get("userid"), p.get("cuserid"));
		if (a == null) {
			return Xml.fail("0", "您不能查看该成员的围栏");
		}
		Xml x = Xml.ok("").open("result");
		for (Fence f : a.fences) {
			x.open("object").el("fenceid", f.fenceid).el("fuserid", a.userid).el("fencetype", f.type)
					.el("fencenikename", f.name).el("radius", f.radius).open("gps").el("lat", f.lat)
					.el("lng", f.lng).close().close();
		}
		return x.close();
	}

	static Xml set(Store s, Map<String, String> p) {
		Store.Account a = watched(s, p.get("userid"), p.get("cuserid"));
		if (a == null) {
			return Xml.fail("0", "您不能为该成员设置围栏");
		}
		if (a.fences.size() >= MAX) {
			return Xml.fail("0", "每个成员最多设置" + MAX + "个围栏");
		}
		String name = p.get("fencenikename");
		if (name == null || name.isBlank()) {
			return Xml.fail("0", "请输入围栏名称");
		}
		Fence f = new Fence();
		try {
			Double.parseDouble(p.get("lat"));
			Double.parseDouble(p.get("lng"));
			f.radius = (int) Double.parseDouble(p.get("radius"));
		} catch (RuntimeException e) {
			return Xml.fail("0", "围栏位置或半径不正确");
		}
		if (f.radius <= 0 || !"2".equals(p.get("fencetype")) && !"3".equals(p.get("fencetype"))) {
			return Xml.fail("0", "围栏类型或半径不正确");
		}
		f.fenceid = String.valueOf(++lastId);
		f.type = p.get("fencetype");
		f.name = name.trim();
		f.lat = p.get("lat");
		f.lng = p.get("lng");
		f.settime = now();
		a.fences.add(f);
		return Xml.ok("围栏设置成功");
	}

	static Xml delete(Store s, Map<String, String> p) {
		for (Store.Account a : s.family(p.get("userid")).accounts.values()) {
			if (a.viewers.contains(p.get("userid")) && a.fences.removeIf(f -> f.fenceid.equals(p.get("fenceid")))) {
				return Xml.ok("围栏已删除");
			}
		}
		return Xml.fail("0", "围栏不存在");
	}

	// The alerts of every account the caller may see, newest first.
	static Xml alerts(Store s, Map<String, String> p) {
		String me = p.get("userid");
		List<Alert> all = new ArrayList<>();
		for (Store.Account a : s.family(me).accounts.values()) {
			if (a.viewers.contains(me)) {
				all.addAll(a.alerts);
			}
		}
		all.sort((x, y) -> y.time.compareTo(x.time));
		Xml x = Xml.ok("").open("result");
		for (Alert al : all) {
			x.open("object").el("alertstatus", al.status).el("userid", al.account.userid).el("time", al.time)
					.el("nikename", al.account.nikename).el("fencenikename", al.fence.name).el("address", al.address)
					.el("alertcentent", al.content).el("alertlifting", al.fence.type)
					.open("gps").el("lat", al.lat).el("lng", al.lng).close()
					.open("setgps").el("lat", al.fence.lat).el("lng", al.fence.lng).close()
					.el("setradius", al.fence.radius).el("settime", al.fence.settime)
					.el("setalertstatus", al.fence.type).close();
		}
		return x.close();
	}

	// Called with each position an account reports (a.lat, a.lng already set): an alert when it leaves a
	// type-3 fence or enters a type-2 one; staying on the wrong side raises no more alerts.
	public static void check(Store.Account a) {
		for (Fence f : a.fences) {
			boolean inside = Positions.metres(Double.parseDouble(a.lat), Double.parseDouble(a.lng), Double.parseDouble(f.lat),
					Double.parseDouble(f.lng)) <= f.radius;
			boolean broken = "3".equals(f.type) != inside;
			if (broken && !f.broken) {
				Alert al = new Alert();
				al.status = "3".equals(f.type) ? "1" : "2";
				al.time = now();
				al.fence = f;
				al.account = a;
				al.content = a.nikename + ("3".equals(f.type) ? "离开了围栏“" : "进入了围栏“") + f.name + "”";
				al.lat = a.lat;
				al.lng = a.lng;
				al.address = a.address;
				a.alerts.add(al);
			}
			f.broken = broken;
		}
	}

	static String now() {
		return LocalDateTime.now().format(Positions.TIME);
	}
}
