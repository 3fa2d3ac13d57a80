package com.brivono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Backend;
import server.Store;

import com.brivono.activity.AppVersionActivity;
import com.brivono.activity.CurrentUserAccountActivity;
import com.brivono.activity.FeedbackActivity;
import com.brivono.activity.HelpActivity;
import com.brivono.activity.OfflineMapActivity;
import com.brivono.activity.SystemSetActivity;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.util.PreferenceUtil;
import com.torrelia.location.R;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private Backend backend;
	private Store.Account admin;
	private final AppStart host = new AppStart();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws IOException {
		backend = AppStart.backend();
		admin = backend.store.newFamily("13800000000").admin();
		admin.imei = "866000000000001";
		admin.nikename = "爸爸";
		PreferenceUtil pre = PreferenceUtil.getInstance(app);
		pre.setServerIP("http://127.0.0.1:" + backend.port() + "/location");
		pre.setPhoneImei(admin.imei);
		LoginResponseUserInfo info = new LoginResponseUserInfo();
		info.setUserid(admin.userid);
		info.setRoletype("1");
		info.setNikename(admin.nikename);
		info.setHeadImg("0");
		info.setDatatype("0");
		info.setValiddate("30");
		info.setUpmodel(admin.upmodel);
		info.setUpmodeltime(admin.upmodeltime);
		info.setPowermodelstatus(admin.powermodelstatus);
		LocationApplication.getInstance().setResponseUserinfo(info);
		pre.setUpModelInfo(info);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private <T extends Activity> T open(Class<T> screen) {
		T a = Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
		host.activities.add(a);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// A finger put down and lifted at the given fraction of the bar's width.
	private static void slide(SeekBar bar, float at) {
		float x = bar.getPaddingLeft() + at * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
	}

	@Test
	public void accountFactsShowTheLoggedInUser() {
		CurrentUserAccountActivity a = open(CurrentUserAccountActivity.class);
		ExpandableListView list = a.findViewById(R.id.id_moreinfo_expand_listview);
		String[] facts = {"13800000000", "管理员", "爸爸", "试用用户", "剩余30天"};
		for (int g = 0; g < facts.length; g++) {
			assertEquals(facts[g], list.getExpandableListAdapter().getChild(g, 0));
		}
	}

	@Test
	public void feedbackIsStoredAtTheBackend() {
		FeedbackActivity a = open(FeedbackActivity.class);
		((TextView) a.findViewById(R.id.id_menu_feedback_activity_content_edit)).setText("轨迹能否按周查看？");
		a.findViewById(R.id.id_menu_feekback_activity_content_btn_ok).performClick();
		assertTrue(host.until(() -> "提交反馈信息成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
		assertEquals("轨迹能否按周查看？", backend.store.feedback.get(0).get("content"));
		assertEquals(admin.userid, backend.store.feedback.get(0).get("userid"));
	}

	@Test
	public void emptyFeedbackCannotBeSent() {
		FeedbackActivity a = open(FeedbackActivity.class);
		View send = a.findViewById(R.id.id_menu_feekback_activity_content_btn_ok);
		assertFalse(send.isEnabled());
		TextView edit = a.findViewById(R.id.id_menu_feedback_activity_content_edit);
		edit.setText("x");
		assertTrue(send.isEnabled());
		edit.setText("");
		assertFalse(send.isEnabled());
	}

	@Test
	public void offlineMapDownloadsTheCurrentCity() {
		OfflineMapActivity a = open(OfflineMapActivity.class);
		assertEquals("北京", text(a, R.id.local_map_city_list_city_name));
		a.findViewById(R.id.local_map_city_list_city_download).performClick();
		assertTrue(host.until(() -> text(a, R.id.local_map_city_list_city_status).equals("北京 : 40%")));
		assertTrue(host.until(() -> text(a, R.id.local_map_city_list_city_status).equals("已下载")));
	}

	@Test
	public void helpDialsTheHotline() {
		HelpActivity a = open(HelpActivity.class);
		a.findViewById(R.id.id_help_location_tel_btn).performClick();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
	}

	@Test
	public void reportModeIsSavedAndShownAgain() {
		SystemSetActivity a = open(SystemSetActivity.class);
		slide(a.findViewById(R.id.id_menu_more_system_set_accuracy_model_seekbar), 0.5f);
		assertTrue(host.until(() -> "1".equals(admin.upmodel)));
		slide(a.findViewById(R.id.id_menu_more_system_set_power_model_seekbar), 0f);
		assertTrue(host.until(() -> "1".equals(admin.powermodelstatus)));
		assertTrue(host.until(() -> "1".equals(LocationApplication.getInstance().getResponseUserinfo().getPowermodelstatus())));
		assertEquals("com.RequestInfo.SERVICE", shadowOf(app).getNextStoppedService().getAction());
		a.finish();
		SystemSetActivity again = open(SystemSetActivity.class);
		assertEquals(0, ((SeekBar) again.findViewById(R.id.id_menu_more_system_set_power_model_seekbar)).getProgress());
		assertEquals(50, ((SeekBar) again.findViewById(R.id.id_menu_more_system_set_accuracy_model_seekbar)).getProgress());
		assertEquals("180", admin.upmodeltime);
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		backend.store.newestVersion = "2.6.0";
		AppVersionActivity a = open(AppVersionActivity.class);
		a.findViewById(R.id.id_version_app_check).performClick();
		assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != null));
		ShadowDialog.getLatestDialog().findViewById(R.id.id_account_del_childuser_ok).performClick();
		host.follow();
		Intent install = null;
		for (int i = 0; i < 100 && (install = shadowOf(app).getNextStartedActivity()) == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(Files.mismatch(Path.of("target/location.apk"), new File(install.getData().getPath()).toPath()) < 0);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		View shown = n.contentView.apply(app, null);
		assertEquals("正在下载 100%", ((TextView) shown.findViewById(R.id.update_id_tvProcess)).getText().toString());
	}

	@Test
	public void noNewerVersionGivesTheBackendsMessage() {
		AppVersionActivity a = open(AppVersionActivity.class);
		a.findViewById(R.id.id_version_app_check).performClick();
		assertTrue(host.until(() -> "当前已是最新版本".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
	}
}
