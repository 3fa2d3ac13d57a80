/*
 * Checks how members' positions reach the map, weather and track screens under Robolectric, with
 * each user's phone a separate AppStart logged in through phone. Positions and cities are either
 * reported through a host's location call or planted in the store. markerAt then finds a member's
 * marker by comparing its latitude, as text, with the stored lat. Native graphics mode gives real
 * bitmaps, so a marker icon's pixels can be compared with a drawable's.
 */
package com.brivono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.Backend;
import server.Store;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.brivono.activity.FragmentActivityMainTab;
import com.brivono.activity.HistoryPathActivity;
import com.brivono.activity.WeatherActivity;
import com.torrelia.location.R;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
	private Backend backend;
	private Store.Account admin, member;

	@Before
	public void start() throws IOException {
		backend = AppStart.backend();
		Store.Family family = backend.store.newFamily("13800000002");
		admin = family.admin();
		// Both accounts use "123456", the password that phone logs in with.
		admin.password = "123456";
		member = backend.store.addAccount(family, "小明", "123456", "3");
	}

	@After
	public void stop() {
		backend.stop();
	}

	// The phone of a returning user, once the main tabs and the location service are up.
	private static AppStart phone(Store.Account a) {
		AppStart host = new AppStart();
		host.loginAs(a.userid, "123456");
		// Waits until a service is running before the test sends locations.
		assertTrue(host.until(() -> !host.services.isEmpty()));
		return host;
	}

	private static BaiduMap map(AppStart host, int id) {
		return ((MapView) host.top().findViewById(id)).getMap();
	}

	// The marker at the member's last position, once the map shows it.
	private static Marker markerAt(AppStart host, Store.Account a) {
		host.until(() -> map(host, R.id.id_baidu_mapView).getMarkers().stream()
				.anyMatch(m -> String.valueOf(m.getPosition().latitude).equals(a.lat)));
		return map(host, R.id.id_baidu_mapView).getMarkers().stream()
				.filter(m -> String.valueOf(m.getPosition().latitude).equals(a.lat)).findFirst().get();
	}

	@Test
	public void aReportedPositionShowsAsThatMembersMarkerForTheAdministrator() {
		AppStart memberPhone = phone(member);
		memberPhone.location(31.2304, 121.4737);
		// The test expects the report to set the member's city as well.
		assertTrue(memberPhone.until(() -> member.lat != null));
		assertEquals("上海", member.cityid);

		AppStart host = phone(admin);
		Marker marker = markerAt(host, member);
		assertEquals(121.4737, marker.getPosition().longitude, 1e-9);
		// The marker's z-index is the member's index in the monitored users list.
		assertEquals("小明", LocationApplication.getInstance().getMonitorUsersInfo().get(marker.getZIndex()).getNikename());
	}

	@Test
	public void aMarkerShowsItsCityWeatherAndOpensThreeDaysOfIt() {
		// Planted directly, so no member phone is needed.
		member.lat = "31.2304";
		member.lng = "121.4737";
		member.cityid = "上海";
		AppStart host = phone(admin);
		Marker marker = markerAt(host, member);
		Bitmap icon = marker.getIcon().getBitmap();
		Bitmap cloudy = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.cloudy);
		// Pixel (12, 12) of the cloudy drawable must match the icon at x 12 and row (height − 32)
		// / 2, for example row 32 for a 96-pixel-high icon.
		assertEquals(cloudy.getPixel(12, 12), icon.getPixel(12, (icon.getHeight() - 32) / 2));

		map(host, R.id.id_baidu_mapView).performMarkerClick(marker);
		// Follows the activity start that the marker click requested.
		host.follow();
		assertTrue(host.top() instanceof WeatherActivity);
		assertTrue(host.until(() -> ((TextView) host.view("id_weather_txt_title_city")).getText().length() > 0));
		assertEquals("上海", ((TextView) host.view("id_weather_txt_title_city")).getText().toString());
		assertEquals("多云", ((TextView) host.view("id_weather_txt_title_weather")).getText().toString());
		TextView third = host.top().findViewById(R.id.id_weather_info_three)
				.findViewById(R.id.id_weather_info_three_day_one_weather_day_txt_mete);
		assertEquals("阴", third.getText().toString());
	}

	@Test
	public void theDaysReportsMakeATrackWithStartStayAndEndMarkers() {
		member.upmodeltime = "1";
		AppStart host = phone(member);
		// The second and third fixes are about 0.0001° apart, roughly 14 m, and the expected 3
		// track points treat them as one stay.
		double[][] fixes = {{31.20, 121.40}, {31.23, 121.47}, {31.2301, 121.4701}, {31.25, 121.50}};
		for (double[] fix : fixes) {
			host.location(fix[0], fix[1]);
			host.run(Duration.ofSeconds(2));
		}
		assertTrue(host.until(() -> member.track.size() == 3));

		host.tapMember(1);
		host.run(Duration.ofSeconds(1));
		assertTrue(host.top() instanceof HistoryPathActivity);
		host.view("id_loc_history_path_today").performClick();
		BaiduMap map = map(host, R.id.id_history_path_baidu_mapView);
		assertTrue(host.until(() -> map.getMarkers().size() == 3));
		// One overlay more than the three markers.
		assertEquals(4, map.getOverlays().size());
		map.performMarkerClick(map.getMarkers().get(1));
		// The middle marker is the stay, and its info window shows the stay time.
		assertTrue(((TextView) map.getInfoWindow().getView()).getText().toString().startsWith("停留时间"));
	}

	@Test
	public void aMemberWithNoReportHasNoTrackToOpen() {
		AppStart host = phone(admin);
		// Only waits for two monitored users, administrator and member, and is not asserted.
		host.until(() -> LocationApplication.getInstance().getMonitorUsersInfo().size() == 2);
		host.tapMember(1);
		host.run(Duration.ofSeconds(1));
		// The member never reported, so the tap gives a toast and the main tab stays on top.
		assertEquals("该成员未上报位置信息！", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof FragmentActivityMainTab);
	}

	@Test
	public void theHistoryOfAMemberWithNoPositionCanStillBeAskedFor() {
		AppStart host = phone(admin);
		host.until(() -> LocationApplication.getInstance().getMonitorUsersInfo().size() == 2);
		// Opened directly, without the tap that refuses members with no report.
		host.open(new Intent(RuntimeEnvironment.getApplication(), HistoryPathActivity.class).putExtra("item", 1));
		host.view("id_loc_history_path_today").performClick();
		// String.valueOf turns a missing toast into "null" instead of failing on it.
		assertTrue(host.until(() -> "该时间段内没有轨迹信息".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
	}
}
