// Stand-in for the app's backend: the phones' position reports (last position, address, city, track) and history tracks.
package server;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

final class Positions {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	// A report within this distance of the last track point of the same day is a stay there.
	static final double STAY_METRES = 100;

	public static final class Point {
		final String lat, lng, time;
		// The last report of a stay; null while the point is no stay.
		String until;

		Point(String lat, String lng, String time) {
			this.lat = lat;
			this.lng = lng;
			this.time = time;
		}
	}

	static void register() {
		Backend.action("upGpsDataApp", Positions::report);
		Backend.action("selectFTermCellLogTApp", Positions::track);
	}

	static Xml report(Store s, Map<String, String> p) {
		double lat, lng;
		try {
			lat = Double.parseDouble(p.get("lat"));
			lng = Double.parseDouble(p.get("lng"));
		} catch (NullPointerException | NumberFormatException e) {
			return Xml.fail("0", "位置数据不正确");
		}
		Store.Account a = s.account(p.get("userid"));
		String now = LocalDateTime.now().format(TIME);
		a.lat = p.get("lat");
		a.lng = p.get("lng");
		a.accuracy = p.getOrDefault("accuracy", "");
		a.endgpstime = now;
		Weather.City c = nearest(lat, lng);
		a.cityid = c == null ? "" : c.name;
		a.address = c == null ? "" : String.format("%s（距市中心约%.1f公里）", c.name, metres(lat, lng, c.lat, c.lng) / 1000);
		Point last = a.track.isEmpty() ? null : a.track.get(a.track.size() - 1);
		if (last != null && last.time.regionMatches(0, now, 0, 10)
				&& metres(lat, lng, Double.parseDouble(last.lat), Double.parseDouble(last.lng)) < STAY_METRES) {
			last.until = now;
		} else {
			a.track.add(new Point(a.lat, a.lng, now));
		}
		Fences.check(a);
		return Xml.ok("位置已上报");
	}

	// The track of curuserid between starttime and endtime, for a caller who may see curuserid.
	static Xml track(Store s, Map<String, String> p) {
		Store.Account a = Fences.watched(s, p.get("userid"), p.get("curuserid"));
		if (a == null) {
			return Xml.fail("0", "您无权查看该成员的轨迹");
		}
		String from = p.getOrDefault("starttime", ""), to = p.getOrDefault("endtime", "");
		Xml x = Xml.ok("").open("result");
		for (Point t : a.track) {
			if (t.time.compareTo(from) >= 0 && t.time.compareTo(to) <= 0) {
				x.open("object").open("gps").el("lat", t.lat).el("lng", t.lng).close().el("time", t.time)
						.el("remain", t.until == null ? "0" : "1")
						.el("remaincontent", t.until == null ? "" : t.time.substring(11) + " 至 " + t.until.substring(11))
						.close();
			}
		}
		return x.close();
	}

	static Weather.City nearest(double lat, double lng) {
		Weather.City best = null;
		try {
			for (Weather.City c : Weather.cities()) {
				if (best == null || metres(lat, lng, c.lat, c.lng) < metres(lat, lng, best.lat, best.lng)) {
					best = c;
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return best;
	}

	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
