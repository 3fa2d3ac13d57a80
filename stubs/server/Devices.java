// Stand-in for the app's backend: the family's devices (watches, cards, trackers) and who may see each.
package server;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Devices {

	public static class Device {
		public String sn, sim, type, nickname, head, imei = "";
		// The family's accounts that may see the device's position.
		public final Set<String> viewers = new LinkedHashSet<>();
	}

	static void register() {
		Backend.code("100TBD000", Devices::list);
		Backend.code("100TBD001", Devices::add);
		Backend.code("100TBD002", Devices::modify);
		Backend.code("100TBD003", Devices::delete);
	}

	// Without sn: the family's devices; with sn: the accounts that may see that device.
	static Xml list(Store s, Map<String, String> p) {
		Store.Family f = s.family(p.get("userid"));
		if (p.get("sn") != null) {
			Device d = f.devices.get(p.get("sn"));
			if (d == null) {
				return Xml.fail("0", "设备不存在");
			}
			Xml x = Xml.ok("").open("result").open("object").open("upobject");
			for (String id : d.viewers) {
				x.el("userid", id);
			}
			return x.close().close().close();
		}
		Xml x = Xml.ok("").open("result");
		for (Device d : f.devices.values()) {
			x.open("object").el("type", d.type).el("nikename", d.nickname).el("head", d.head).el("sim", d.sim)
					.el("sn", d.sn).el("imei", d.imei).close();
		}
		return x.close();
	}

	static Xml add(Store s, Map<String, String> p) {
		String sn = p.get("sn") == null ? "" : p.get("sn").trim();
		if (sn.isEmpty()) {
			return Xml.fail("0", "请输入设备序列号");
		}
		for (Store.Family other : s.families.values()) {
			if (other.devices.containsKey(sn)) {
				return Xml.fail("0", "该设备已被绑定");
			}
		}
		Device d = new Device();
		d.sn = sn;
		Xml refused = set(s, p, d);
		if (refused != null) {
			return refused;
		}
		s.family(p.get("userid")).devices.put(sn, d);
		return Xml.ok("设备添加成功");
	}

	// Every save sends all fields: a full replace.
	static Xml modify(Store s, Map<String, String> p) {
		Device d = s.family(p.get("userid")).devices.get(p.get("sn"));
		if (d == null) {
			return Xml.fail("0", "设备不存在");
		}
		Xml refused = set(s, p, d);
		return refused != null ? refused : Xml.ok("设备信息已修改");
	}

	static Xml delete(Store s, Map<String, String> p) {
		if (!s.account(p.get("userid")).isAdmin()) {
			return Xml.fail("0", "只有管理员可以管理设备");
		}
		return s.family(p.get("userid")).devices.remove(p.get("sn")) == null ? Xml.fail("0", "设备不存在")
				: Xml.ok("设备已删除");
	}

	// Sets d from the request; the reply refusing it, or null.
	private static Xml set(Store s, Map<String, String> p, Device d) {
		String name = p.get("nickname") == null ? "" : p.get("nickname").trim();
		if (!s.account(p.get("userid")).isAdmin()) {
			return Xml.fail("0", "只有管理员可以管理设备");
		}
		if (name.isEmpty()) {
			return Xml.fail("0", "请输入设备昵称");
		}
		Store.Family f = s.family(p.get("userid"));
		d.nickname = name;
		d.sim = p.getOrDefault("sim", "");
		d.type = p.getOrDefault("type", "0");
		String head = p.getOrDefault("head", "0");
		d.head = head.matches("\\d|1[0-8]") ? head : "0";
		Members.viewers(f, d.viewers, p.get("userarray"));
		return null;
	}
}
