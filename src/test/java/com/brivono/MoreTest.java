/*
 * Exercises the screens reached from the more tab's grid. Most tests log in as a fresh family's
 * admin and tap one grid cell through cell, which returns whatever screen ends up on top. Each
 * screen is then checked against the local backend's store: account facts, the share panel,
 * feedback, the offline map download, the help hotline, report modes and version checks. Share
 * panels are read from OnekeyShare.lastShown, and started intents are read from Robolectric's
 * shadow of the application.
 */
package com.brivono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.moments.WechatMoments;

import server.Backend;
import server.Store;

import com.brivono.activity.CurrentUserAccountActivity;
import com.brivono.activity.FragmentActivityMainTab;
import com.brivono.activity.LocService;
import com.brivono.util.PreferenceUtil;
import com.brivono.widget.PopupDialog;
import com.torrelia.location.R;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private Backend backend;
	private Store.Account admin;
	private final AppStart host = new AppStart();
	/**
	 * The Robolectric application, used to read string resources and started intents.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws IOException {
		backend = AppStart.backend();
		admin = backend.store.newFamily("13800000000").admin();
		// The nickname is set before login so the account screen lists it among the facts.
		admin.nikename = "爸爸";
		// lastShown is static, so it is cleared to keep a panel shown by an earlier test from
		// being read in this one.
		OnekeyShare.lastShown = null;
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	// Logged in and the map shown, the more tab, then a tap on the grid cell: the screen it opens.
	private Activity cell(int i) {
		// Reuses the main tabs when they are already on top, so a test can log in first and change
		// state before opening a cell. Otherwise it logs in here.
		FragmentActivityMainTab tabs = host.top() instanceof FragmentActivityMainTab ? (FragmentActivityMainTab) host.top()
				: host.loginAs(admin.userid, admin.password);
		// The more button is tapped only after the map bar is gone or hidden.
		assertTrue(host.until(() -> tabs.findViewById(R.id.id_loc_map_bar) == null
				|| tabs.findViewById(R.id.id_loc_map_bar).getVisibility() == View.GONE));
		tabs.findViewById(R.id.id_map_buttom_more).performClick();
		assertTrue(host.until(() -> tabs.findViewById(R.id.id_moreview_gridView) != null));
		GridView grid = tabs.findViewById(R.id.id_moreview_gridView);
		// performItemClick needs the cell's view, position and id; the position also serves as the
		// id here.
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		host.follow();
		return host.top();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void accountFactsShowTheLoggedInUser() {
		Activity a = cell(0);
		assertTrue(a instanceof CurrentUserAccountActivity);
		ExpandableListView list = a.findViewById(R.id.id_moreinfo_expand_listview);
		// Each of the five groups holds its fact as child 0, starting with the phone number and
		// including the nickname set in setUp.
		String[] facts = {"13800000000", "管理员", "爸爸", "试用用户", "剩余30天"};
		for (int g = 0; g < facts.length; g++) {
			assertEquals(facts[g], list.getExpandableListAdapter().getChild(g, 0));
		}
	}

	@Test
	public void recommendShowsTheSharePanelWithItsSmsEntry() {
		cell(3);
		OnekeyShare panel = OnekeyShare.lastShown;
		assertEquals(app.getString(R.string.share_short_txt_content), panel.text);
		// The custom logo entry starts an smsto: intent that carries the panel's text as sms_body,
		// and it finishes the panel.
		panel.clickCustomerLogo();
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals("smsto:", sms.getDataString());
		assertEquals(panel.text, sms.getStringExtra("sms_body"));
		assertTrue(panel.finished);
	}

	@Test
	public void memberMenusAskOnceToShareTheApp() {
		host.loginAs(admin.userid, admin.password);
		// Waits until the app flags that all members are loaded before tapping one.
		assertTrue(host.until(() -> LocationApplication.getInstance().allmemberRefrehTag));
		// After two taps on the first member, the latest dialog must be the share prompt.
		for (int i = 0; i < 2; i++) {
			host.tapMember(0);
		}
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.share_txt_content_onetime), text(prompt.findViewById(R.id.dialog_title)));
		prompt.findViewById(R.id.id_hint_msg_btn).performClick();
		// The prompt's button shares to WeChat Moments, so the last share recorded there carries
		// the short share text. The saved share tag is then set, which keeps the prompt to once.
		List<Platform.ShareParams> shared = ShareSDK.getPlatform(app, WechatMoments.NAME).shared;
		assertEquals(app.getString(R.string.share_short_txt_content), shared.get(shared.size() - 1).getText());
		assertTrue(PreferenceUtil.getInstance(app).getShareTag());
	}

	@Test
	public void feedbackIsStoredAtTheBackend() {
		Activity a = cell(4);
		((TextView) a.findViewById(R.id.id_menu_feedback_activity_content_edit)).setText("轨迹能否按周查看？");
		a.findViewById(R.id.id_menu_feekback_activity_content_btn_ok).performClick();
		assertTrue(host.until(() -> "提交反馈信息成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
		// The backend keeps each feedback as a map; the first one holds the typed text and the
		// sender's userid.
		assertEquals("轨迹能否按周查看？", backend.store.feedback.get(0).get("content"));
		assertEquals(admin.userid, backend.store.feedback.get(0).get("userid"));
	}

	@Test
	public void feedbackAnsweredWithoutAStatusFails() throws IOException {
		Activity a = cell(4);
		// A loopback server on a port the system picks (port 0) answers every path with status 200
		// and the 8-byte body <reply/>, which holds no status.
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", x -> {
			x.sendResponseHeaders(200, 8);
			x.getResponseBody().write("<reply/>".getBytes());
			x.close();
		});
		other.start();
		// Points the app's server address at that server, so the feedback request gets this reply.
		LocationApplication.getInstance().setSeverIP("http://127.0.0.1:" + other.getAddress().getPort() + "/location");
		((TextView) a.findViewById(R.id.id_menu_feedback_activity_content_edit)).setText("x");
		a.findViewById(R.id.id_menu_feekback_activity_content_btn_ok).performClick();
		// The server is stopped before the assertion, so it is shut down even when the wait fails.
		boolean failed = host.until(() -> "提交反馈信息失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		other.stop(0);
		assertTrue(failed);
	}

	@Test
	public void emptyFeedbackCannotBeSent() {
		Activity a = cell(4);
		View send = a.findViewById(R.id.id_menu_feekback_activity_content_btn_ok);
		// Send is enabled only while the text box is non-empty, and it turns off again when the
		// text is cleared.
		assertFalse(send.isEnabled());
		TextView edit = a.findViewById(R.id.id_menu_feedback_activity_content_edit);
		edit.setText("x");
		assertTrue(send.isEnabled());
		edit.setText("");
		assertFalse(send.isEnabled());
	}

	@Test
	public void offlineMapDownloadsTheCurrentCity() {
		Activity a = cell(5);
		assertEquals("北京", text(a.findViewById(R.id.local_map_city_list_city_name)));
		a.findViewById(R.id.local_map_city_list_city_download).performClick();
		// The status passes through 北京 : 40% before it ends as 已下载.
		assertTrue(host.until(() -> text(a.findViewById(R.id.local_map_city_list_city_status)).equals("北京 : 40%")));
		assertTrue(host.until(() -> text(a.findViewById(R.id.local_map_city_list_city_status)).equals("已下载")));
	}

	@Test
	public void anUnlistedCurrentCityCannotBeDownloaded() {
		host.loginAs(admin.userid, admin.password);
		// Set after login and before the tab opens the offline map screen, because cell reuses the
		// logged-in tabs.
		LocationApplication.getInstance().curCityName = "拉萨";
		Activity a = cell(5);
		assertFalse(a.findViewById(R.id.local_map_city_list_city_download).isEnabled());
	}

	@Test
	public void helpDialsTheHotline() {
		cell(6).findViewById(R.id.id_help_location_tel_btn).performClick();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
	}

	@Test
	public void reportModeIsSavedAndShownAgain() {
		Activity a = cell(7);
		// Keeps the location service that was running before the power mode changes.
		Service located = host.services.stream().filter(s -> s instanceof LocService).findFirst().get();
		// Half way on the accuracy bar saves upmodel "1". Then the power bar at its start saves
		// powermodelstatus "1", both at the backend and in the app's user info.
		AppStart.slide(a.findViewById(R.id.id_menu_more_system_set_accuracy_model_seekbar), 0.5f);
		assertTrue(host.until(() -> "1".equals(admin.upmodel)));
		AppStart.slide(a.findViewById(R.id.id_menu_more_system_set_power_model_seekbar), 0f);
		assertTrue(host.until(() -> "1".equals(admin.powermodelstatus)));
		assertTrue(host.until(() -> "1".equals(LocationApplication.getInstance().getResponseUserinfo().getPowermodelstatus())));
		// The old LocService must be gone and a new one running, so changing the power mode
		// restarts the service.
		assertTrue(host.until(() -> !host.services.contains(located)
				&& host.services.stream().anyMatch(s -> s instanceof LocService)));
		a.onBackPressed();
		// When the screen is reopened, it shows the saved values: the power bar at 0 and the
		// accuracy bar at 50 after the half-way slide, with upmodeltime stored as "180".
		Activity again = cell(7);
		assertEquals(0, ((SeekBar) again.findViewById(R.id.id_menu_more_system_set_power_model_seekbar)).getProgress());
		assertEquals(50, ((SeekBar) again.findViewById(R.id.id_menu_more_system_set_accuracy_model_seekbar)).getProgress());
		assertEquals("180", admin.upmodeltime);
	}

	@Test
	public void newerVersionOnOpeningIsDownloadedAndHandedToTheInstaller() throws Exception {
		// A newer version set at the backend makes the app prompt at login.
		backend.store.newestVersion = "2.6.0";
		host.loginAs(admin.userid, admin.password);
		assertTrue(host.until(() -> ShadowDialog.getLatestDialog() instanceof PopupDialog));
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(text(prompt.findViewById(R.id.id_account_del_childuser_message)).startsWith("发现新版本 2.6.0"));
		prompt.findViewById(R.id.id_account_del_childuser_ok).performClick();
		host.follow();
		Intent install = null;
		// Polls up to 100 times with 100 ms sleeps, about ten seconds, since the download runs on
		// a real thread.
		for (int i = 0; i < 100 && (install = shadowOf(app).getNextStartedActivity()) == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Files.mismatch returns -1 when the files are equal, so the installer must receive a
		// byte-for-byte copy of target/location.apk.
		assertTrue(Files.mismatch(Path.of("target/location.apk"), Path.of(install.getData().getPath())) < 0);
		// The first notification's custom view, inflated with apply, shows the final progress.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		View shown = n.contentView.apply(app, null);
		assertEquals("正在下载 100%", ((TextView) shown.findViewById(R.id.update_id_tvProcess)).getText().toString());
	}

	@Test
	public void noNewerVersionGivesTheBackendsMessage() {
		// Cell 8 is the version screen; with no newer version, the backend's message comes up as a
		// toast.
		cell(8).findViewById(R.id.id_version_app_check).performClick();
		assertTrue(host.until(() -> "当前已是最新版本".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
	}
}
