package com.brivono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.brivono.activity.SetModifyRailActivity;
import com.brivono.activity.TimelyWarnService;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.date.UserIdAndPasswordInfo;
import com.brivono.process.ResponseMonitorUserApp;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.PropertiesUtil;
import com.torrelia.location.R;

import server.Backend;
import server.Fences;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class FenceTest {
	private Backend backend;
	private Store.Account admin, kid;
	private final AppStart host = new AppStart();

	@Before
	public void setUp() throws Exception {
		backend = AppStart.backend();
		Store.Family f = backend.store.newFamily("13800000000");
		admin = f.admin();
		admin.imei = "imei-1";
		kid = backend.store.addAccount(f, "小明", "123456", "1");
		kid.lat = "39.90";
		kid.lng = "116.40";
		Context app = RuntimeEnvironment.getApplication();
		PreferenceUtil pre = PreferenceUtil.getInstance(app);
		pre.setServerIP(PropertiesUtil.getInstance(app).getAppServer());
		pre.setPhoneImei("imei-1");
		UserIdAndPasswordInfo user = pre.getUserId();
		user.setUserid(admin.userid);
		user.setAutoLogin(true);
		pre.setUserId(user);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	// The rail screen for the member, as the main tab starts it: item indexes the monitored list.
	private SetModifyRailActivity openRail() {
		LoginResponseUserInfo info = new LoginResponseUserInfo();
		info.setUserid(admin.userid);
		LocationApplication.getInstance().setResponseUserinfo(info);
		List<ResponseMonitorUserApp.MonitorUser> users = new ArrayList<>();
		for (Store.Account a : new Store.Account[] { admin, kid }) {
			ResponseMonitorUserApp.MonitorUser u = new ResponseMonitorUserApp.MonitorUser();
			u.setUserid(a.userid);
			u.setGpslat(a.lat);
			u.setGpslng(a.lng);
			users.add(u);
		}
		LocationApplication.getInstance().setMonitorUserInfo(users);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetModifyRailActivity.class).putExtra("item", 1);
		SetModifyRailActivity rail = Robolectric.buildActivity(SetModifyRailActivity.class, intent).setup().get();
		host.activities.add(rail);
		return rail;
	}

	@Test
	public void fenceIsSetThenDeleted() {
		SetModifyRailActivity rail = openRail();
		BaiduMap map = ((MapView) rail.findViewById(R.id.id_rail_baidu_mapView)).getMap();
		rail.findViewById(R.id.id_rail_title_header_right_btn).performClick();
		map.performMapLongClick(new LatLng(39.90, 116.40));
		map.performMapLongClick(new LatLng(39.92, 116.40));
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.id_pop_content_rail_name)).setText("学校");
		name.findViewById(R.id.id_pop_content_rail_name_ok).performClick();
		assertTrue(host.until(() -> map.getMarkers().size() == 1));
		Fences.Fence f = kid.fences.get(0);
		assertEquals("学校 3 " + map.getMarkers().get(0).getTitle(), f.name + " " + f.type + " " + f.fenceid);
		assertEquals(2220, f.radius, 10);

		map.performMarkerClick(map.getMarkers().get(0));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.id_account_del_childuser_ok).performClick();
		assertTrue(host.until(() -> kid.fences.isEmpty() && map.getMarkers().isEmpty()));
	}

	@Test
	public void aThirdFenceIsRefused() {
		for (int i = 0; i < 2; i++) {
			Fences.Fence f = new Fences.Fence();
			f.fenceid = "9" + i;
			f.type = "3";
			f.name = "围栏" + i;
			f.lat = "39.9";
			f.lng = "116.4";
			f.radius = 2000;
			kid.fences.add(f);
		}
		SetModifyRailActivity rail = openRail();
		BaiduMap map = ((MapView) rail.findViewById(R.id.id_rail_baidu_mapView)).getMap();
		assertTrue(host.until(() -> map.getMarkers().size() == 2));
		rail.findViewById(R.id.id_rail_title_header_right_btn).performClick();
		assertEquals("亲，设置围栏个数已经太多了哟！", ShadowToast.getTextOfLatestToast());
		map.performMapLongClick(new LatLng(39.80, 116.40));
		assertEquals(2, map.getMarkers().size());
	}

	@Test
	public void serviceNotifiesAnAlertOnce() {
		Fences.Fence f = new Fences.Fence();
		f.fenceid = "1";
		f.type = "3";
		f.name = "学校";
		f.lat = "39.9";
		f.lng = "116.4";
		f.radius = 2000;
		kid.fences.add(f);
		kid.lat = "39.95";
		Fences.check(kid);
		Robolectric.buildService(TimelyWarnService.class).create();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(host.until(() -> shadowOf(nm).size() == 1));
	}
}
