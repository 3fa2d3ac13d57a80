/*
 * Checks fence editing and fence alerts under Robolectric, from the administrator's rail screen
 * and from the member's alert tab. start places the member at 39.90, 116.40, and fence plants
 * fences centred on that point. openRail logs the administrator in and opens the rail screen for
 * the member. Map gestures go through the map's perform methods. Results are read back from the
 * member's fences and alerts in the store and from the map's markers and overlays.
 */
package com.brivono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.brivono.activity.FragmentActivityMainTab;
import com.brivono.activity.FragmentWarnInfo;
import com.brivono.activity.SetModifyRailActivity;
import com.torrelia.location.R;

import server.Backend;
import server.Fences;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class FenceTest {
	private final AppStart host = new AppStart();
	private Backend backend;
	private Store.Account admin, kid;

	@Before
	public void start() throws IOException {
		backend = AppStart.backend();
		Store.Family f = backend.store.newFamily("13800000005");
		admin = f.admin();
		// The member logs in with "123456" in the alert tests.
		kid = backend.store.addAccount(f, "小明", "123456", "1");
		// The same point as every planted fence's centre, so the member starts inside.
		kid.lat = "39.90";
		kid.lng = "116.40";
	}

	@After
	public void stop() {
		backend.stop();
	}

	// A keep-in fence of 2 km around the member's position.
	private void fence(String id) {
		Fences.Fence f = new Fences.Fence();
		f.fenceid = id;
		f.type = "3";
		f.name = "学校" + id;
		f.lat = "39.90";
		f.lng = "116.40";
		f.radius = 2000;
		// Added to the member's own fences list, the list the tests read back.
		kid.fences.add(f);
	}

	// The admin's rail screen for the member, with the intent the main tab sends (item indexes the monitored list).
	private BaiduMap openRail() {
		host.loginAs(admin.userid, admin.password);
		// The rail screen indexes the monitored users list, so that list must exist before the
		// screen opens.
		assertTrue(host.until(() -> LocationApplication.getInstance().getMonitorUsersInfo() != null));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetModifyRailActivity.class).putExtra("item", 1);
		host.open(intent);
		return ((MapView) host.view("id_rail_baidu_mapView")).getMap();
	}

	@Test
	public void fenceIsSetThenDeleted() {
		BaiduMap map = openRail();
		// The header's right button starts a new fence; the next two long-clicks give its centre
		// and its edge.
		host.view("id_rail_title_header_right_btn").performClick();
		map.performMapLongClick(new LatLng(39.90, 116.40));
		// 0.02° of latitude is about 2224 m (one degree ≈ 111.2 km), which is why the radius is
		// expected near 2220.
		map.performMapLongClick(new LatLng(39.92, 116.40));
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.id_pop_content_rail_name)).setText("学校");
		name.findViewById(R.id.id_pop_content_rail_name_ok).performClick();
		assertTrue(host.until(() -> map.getMarkers().size() == 1));
		Fences.Fence f = kid.fences.get(0);
		// The marker's title is the fence id, which ties the marker to its stored fence.
		assertEquals("学校 3 " + f.fenceid, f.name + " " + f.type + " " + map.getMarkers().get(0).getTitle());
		assertEquals(2220, f.radius, 10);

		// Tapping the fence's marker offers deletion; confirming removes the fence from both the
		// store and the map.
		map.performMarkerClick(map.getMarkers().get(0));
		host.view("id_account_del_childuser_ok").performClick();
		assertTrue(host.until(() -> kid.fences.isEmpty() && map.getMarkers().isEmpty()));
	}

	@Test
	public void aRadiusUnderOneAndAHalfKilometresIsRefused() {
		BaiduMap map = openRail();
		host.view("id_rail_title_header_right_btn").performClick();
		map.performMapLongClick(new LatLng(39.90, 116.40));
		// 0.005° is about 556 m, under the 1.5 km minimum, so no name dialog follows.
		map.performMapLongClick(new LatLng(39.905, 116.40));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rail_set_radio_distance_lessther_MinDistance),
				ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aThirdFenceIsRefused() {
		fence("1");
		fence("2");
		BaiduMap map = openRail();
		// Both planted fences are drawn before the overlays are counted.
		assertTrue(host.until(() -> map.getMarkers().size() == 2));
		int shown = map.getOverlays().size();
		host.view("id_rail_title_header_right_btn").performClick();
		// With two fences already set, starting a third is refused at once.
		assertEquals("亲，设置围栏个数已经太多了哟！", ShadowToast.getTextOfLatestToast());
		map.performMapLongClick(new LatLng(39.80, 116.40));
		host.run(Duration.ofSeconds(1));
		// The later long-click adds no overlay, so the refused start left nothing drawn.
		assertEquals(shown, map.getOverlays().size());
	}

	@Test
	public void aReportOutsideTheFenceShowsInTheAlertList() {
		fence("1");
		FragmentActivityMainTab tabs = host.loginAs(kid.userid, "123456");
		// 0.05° north is about 5.6 km from the centre, outside the 2 km fence.
		host.location(39.95, 116.40);
		assertTrue(host.until(() -> kid.alerts.size() == 1));
		host.run(Duration.ofSeconds(1));
		tabs.findViewById(R.id.id_map_buttom_warn_info).performClick();
		assertTrue(host.until(() -> tabs.findViewById(R.id.id_warn_info_pull_to_refresh_list) != null
				&& ((ListView) tabs.findViewById(android.R.id.list)).getCount() == 1));
		ListView list = (ListView) tabs.findViewById(android.R.id.list);
		// getView with a null convertView builds the first row afresh, so its text can be read.
		TextView content = list.getAdapter().getView(0, null, list).findViewById(R.id.id_list_item_txt_warn_info_message_content);
		assertEquals("小明离开了围栏“学校1”", content.getText().toString());
	}

	@Test
	public void anEmptyAlertListSaysSo() {
		FragmentActivityMainTab tabs = host.loginAs(kid.userid, "123456");
		tabs.findViewById(R.id.id_map_buttom_warn_info).performClick();
		assertTrue(host.until(() -> tabs.findViewById(R.id.id_warn_info_pull_to_refresh_list) != null));
		host.run(Duration.ofSeconds(1));
		// With no alerts, the empty-list text shows instead of the list.
		assertTrue(tabs.findViewById(R.id.id_pull_list_empty_txt).isShown());
		assertFalse(tabs.findViewById(android.R.id.list).isShown());
	}

	@Test
	public void theServiceNotifiesEachNewAlertOnce() {
		fence("1");
		kid.lat = "39.95";
		// Checks the member's position, 0.05° outside, against its fence, so the alert already
		// exists when the administrator logs in.
		Fences.check(kid);
		host.loginAs(admin.userid, admin.password);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(host.until(() -> shadowOf(nm).size() == 1));
		// 31 more seconds of running must bring no second notification for the same alert.
		host.run(Duration.ofSeconds(31));
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// Opens the intent saved in the notification's PendingIntent, as a tap on the notification
		// would.
		FragmentActivityMainTab tabs = (FragmentActivityMainTab) host.open(shadowOf(n.contentIntent).getSavedIntent());
		host.run(Duration.ofSeconds(1));
		assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof FragmentWarnInfo);
	}
}
