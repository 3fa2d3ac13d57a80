// Stand-in for the weather service (php.weather.sina.com.cn/xml.php): the same XML, from cities.txt.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Answers weather queries from the fixed day lines in cities.txt, which are read once and cached,
 * rather than from live forecasts; a reply's savedate_weather is today plus the requested day, and
 * only days 0 to 2 and exact city names give a Weather element.
 */
final class Weather {
	static final String[] FIELDS = {"status1", "status2", "temperature1", "temperature2", "direction1",
			"tgd1", "zwx_s", "chy_l", "xcz_l", "yd_l"};

	static final class City {
		final String name;
		final double lat, lng;
		final List<String[]> days = new ArrayList<>();

		City(String name, double lat, double lng) {
			this.name = name;
			this.lat = lat;
			this.lng = lng;
		}
	}

	private static List<City> cities;

	static void register() {
		Backend.page("/weather/xml.php", Weather::serve);
	}

	// cities.txt: "name lat lng" lines, each followed by indented day lines holding FIELDS in order.
	static synchronized List<City> cities() throws IOException {
		if (cities == null) {
			List<City> list = new ArrayList<>();
			for (String line : Files.readAllLines(Backend.data("cities.txt"), StandardCharsets.UTF_8)) {
				String[] t = line.trim().split("\\s+");
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				} else if (Character.isWhitespace(line.charAt(0))) {
					list.get(list.size() - 1).days.add(t);
				} else {
					list.add(new City(t[0], Double.parseDouble(t[1]), Double.parseDouble(t[2])));
				}
			}
			cities = list;
		}
		return cities;
	}

	// The city arrives GB2312-percent-encoded; an unknown city or day gives an empty <Profiles/>.
	static void serve(Backend b, HttpExchange x) throws IOException {
		Map<String, String> q = Backend.query(x.getRequestURI().getRawQuery(), Charset.forName("GB2312"));
		String day = q.getOrDefault("day", "0");
		StringBuilder s = new StringBuilder(Xml.HEAD).append("<Profiles>");
		int d = day.matches("[0-2]") ? Integer.parseInt(day) : -1;
		for (City c : cities()) {
			if (c.name.equals(q.get("city")) && d >= 0 && d < c.days.size()) {
				s.append("<Weather><city>").append(Xml.esc(c.name)).append("</city>");
				for (int i = 0; i < FIELDS.length; i++) {
					s.append('<').append(FIELDS[i]).append('>').append(Xml.esc(c.days.get(d)[i]))
							.append("</").append(FIELDS[i]).append('>');
				}
				s.append("<savedate_weather>").append(LocalDate.now().plusDays(d)).append("</savedate_weather></Weather>");
			}
		}
		Backend.send(x, 200, "text/xml; charset=UTF-8", s.append("</Profiles>").toString());
	}
}
