/*
 * Drives the app under Robolectric against a local backend and chat server to check the family
 * message screens: pushed system messages, chat messages sent and received in the family's room,
 * and sharing one's own messages as a web page. Each test gets a fresh family whose admin logs in
 * through AppStart. The helpers push, say, rows and waitFor poll until the app's threads have
 * caught up, since the chat work runs in real time. Chat rows are read and written straight
 * through ChatProvider's content URI, which is where the list and share screens read from.
 */
package com.brivono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.onekeyshare.OnekeyShare;
import server.Backend;
import server.Store;

import com.brivono.activity.FamilyMsgShareActivity;
import com.brivono.activity.PreviewShareMsgInWebViewActivity;
import com.brivono.db.ChatProvider;
import com.torrelia.location.R;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * The phone number creates the family and, joined to the conference host, makes its chat room
	 * address in the sharing test.
	 */
	private static final String PHONE = "13800000007";
	private final AppStart host = new AppStart();
	private Backend backend;
	private Store.Family family;
	private Store.Account admin;

	@Before
	public void start() throws IOException {
		// Runs before every test, so each one starts from a new backend and a newly created family
		// whose admin the tests log in as.
		backend = AppStart.backend();
		family = backend.store.newFamily(PHONE);
		admin = family.admin();
	}

	@After
	public void stop() {
		// Services are destroyed first, while the backend they talk to is still running.
		for (Service s : host.services) {
			s.onDestroy();
		}
		backend.stop();
	}

	@Test
	public void aPushedMessageIsListedNewestFirst() {
		host.loginAs(admin.userid, admin.password);
		push("会员即将到期", 1);
		push("新版本已发布", 2);
		// After two pushes the list has two rows, and the one pushed last must be at position 0,
		// so the list runs newest first. The tip view is hidden once the list has entries.
		ListView list = (ListView) host.view("id_family_sysmsg_listview");
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("新版本已发布", ((TextView) row.findViewById(R.id.family_sysmsg_context)).getText().toString());
		assertEquals(View.GONE, host.view("id_family_sysmsg_listview_tip").getVisibility());
	}

	// The push service delivers a message; the main tabs it opens list it among the system messages.
	private void push(String text, int listed) {
		// Remembers the current screen so the wait below passes only once the push has opened a
		// new one showing exactly listed rows.
		Activity before = host.top();
		JPushInterface.deliver(RuntimeEnvironment.getApplication(), text);
		assertTrue(host.until(() -> host.top() != before && host.top().findViewById(R.id.id_family_sysmsg_listview) != null
				&& ((ListView) host.view("id_family_sysmsg_listview")).getCount() == listed));
	}

	@Test
	public void allOwnMessagesChosenBecomeAPageThatIsShared() throws Exception {
		// another member's phone: a plain XMPP client in the family's room, with a message between the user's two
		Store.Account kid = backend.store.addAccount(family, "小明", "222222", "3");
		// Connects on loopback at the standard XMPP client port 5222 and logs in with the md5 of
		// the plain password.
		XMPPConnection phone = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222));
		phone.connect();
		phone.login(kid.userid, Store.md5("222222"));
		MultiUserChat room = new MultiUserChat(phone, PHONE + "@conference.127.0.0.1");
		room.join(kid.userid);
		// In Smack, submitting an empty submit form creates the room as an instant room, so others
		// can join it at once.
		room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		host.loginAs(admin.userid, admin.password);
		host.view("id_familyleavemsg_title").performClick();
		// The count of 2 is the kid plus the app, which joins after the leave-message tab is
		// opened.
		waitFor(() -> room.getOccupantsCount() == 2);
		say("早上好", 1);
		Message m = room.createMessage();
		// The body is a JSON object whose messageid begins with the kid's userid plus a suffix,
		// the same userid-plus-suffix shape that ownMessage writes, which marks it as the kid's
		// message.
		m.setBody("{\"type\":\"1\",\"content\":\"好的\",\"timesend\":\"2024-05-01 08:00:00\",\"messageid\":\"" + kid.userid
				+ "_1\",\"location_lat\":\"0\",\"location_lng\":\"0\"}");
		room.sendMessage(m);
		// Row counts go 1, 2, 3: the admin's first message, the kid's reply, then the admin's
		// second.
		waitFor(() -> rows() == 2);
		say("晚上吃饺子", 3);

		host.view("family_leavemsg_share_btn").performClick();
		// Only the admin's two messages are offered for sharing; the kid's reply between them is
		// left out.
		assertTrue(host.until(() -> host.top() instanceof FamilyMsgShareActivity
				&& ((ListView) host.view("id_family_msg_share_lv")).getCount() == 2));
		host.view("id_family_share_msg_all_select_cb").performClick();
		((TextView) host.view("id_family_share_msg_title")).setText("周末 留言");
		host.view("id_family_share_msg_ok_btn").performClick();
		waitFor(() -> host.top() instanceof PreviewShareMsgInWebViewActivity);
		// The preview loads a page URL. Fetching it checks the served page: the chosen title as
		// its heading, both of the admin's messages, and none of the kid's reply.
		String url = shadowOf((WebView) host.view("id_preview_share_msg_wb")).getLastLoadedUrl();
		String page;
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(page, page.contains("<h3>周末 留言</h3>") && page.contains("早上好") && page.contains("晚上吃饺子"));
		assertFalse(page.contains("好的"));

		// Confirming hands the same URL to the share panel; its custom logo starts an SMS whose
		// body ends with that URL.
		host.view("id_preview_share_msg_ok_btn").performClick();
		assertEquals(url, OnekeyShare.lastShown.url);
		OnekeyShare.lastShown.clickCustomerLogo();
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(sms.getStringExtra("sms_body").endsWith(url));
		phone.disconnect();
	}

	@Test
	public void aMessageSentBeforeTheRoomIsJoinedIsKeptAsNotSent() throws Exception {
		host.loginAs(admin.userid, admin.password);
		host.view("id_familyleavemsg_title").performClick();
		// logged in to the chat server: the room is joined five seconds later
		java.lang.reflect.Field con = com.brivono.xmpp.MyXmppManager.class.getDeclaredField("con");
		con.setAccessible(true);
		assertTrue(host.until(() -> {
			try {
				Object chat = LocationApplication.getInstance().xmppManager;
				XMPPConnection c = chat == null ? null : (XMPPConnection) con.get(chat);
				// Passes as soon as the connection is authenticated and the input box is shown,
				// before the delayed room join, so the message below is sent early.
				return c != null && c.isAuthenticated() && host.top().findViewById(R.id.id_family_leavemsg_input) != null;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}));
		say("早上好", 1);
		// The single row written for that message has isread 0, which this test takes as the
		// not-sent mark.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChatProvider.CONTENT_URI,
				new String[] { "isread" }, null, null, null)) {
			c.moveToFirst();
			assertEquals(0, c.getInt(0));
		}
	}

	@Test
	public void aTextRowShownWhereAVoiceRowWasShowsNoDuration() throws Exception {
		host.loginAs(admin.userid, admin.password);
		// Only the path of an empty temporary file is stored as the voice content, with a timelen
		// of "2".
		File voice = File.createTempFile("voice", ".amr");
		ownMessage("3", voice.getPath(), "2", "_1");
		ownMessage("1", "早上好", "0", "_2");
		// Opens the share screen directly, so it lists just the two rows inserted above.
		host.activities.add(Robolectric.buildActivity(FamilyMsgShareActivity.class).setup().get());
		ListView list = (ListView) host.view("id_family_msg_share_lv");
		assertTrue(host.until(() -> list.getCount() == 2));
		// Builds the view for position 0 and passes it as the convertView for position 1, as a
		// ListView does when it recycles rows. The duration text left on the reused row must then
		// be cleared.
		View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertEquals("", ((TextView) row.findViewById(R.id.id_list_item_voice_time)).getText().toString());
	}

	private void ownMessage(String type, String content, String timelen, String id) {
		// Writes a row straight into the chat store with the admin as sender. The messageid is the
		// admin's userid plus the given suffix, so the two calls above get different ids.
		ContentValues v = new ContentValues();
		v.put("fromuserid", admin.userid);
		v.put("type", type);
		v.put("content", content);
		v.put("timelen", timelen);
		v.put("messageid", admin.userid + id);
		RuntimeEnvironment.getApplication().getContentResolver().insert(ChatProvider.CONTENT_URI, v);
	}

	private void say(String text, int rows) {
		((TextView) host.view("id_family_leavemsg_input")).setText(text);
		host.view("family_leavemsg_send").performClick();
		waitFor(() -> rows() == rows);
	}

	private int rows() {
		// Counts every chat row, with no selection; the cursor is closed at the end of the try.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChatProvider.CONTENT_URI, null,
				null, null, null)) {
			return c.getCount();
		}
	}

	// The chat's connecting and sending run on the app's threads and prosody, in real time.
	private void waitFor(BooleanSupplier condition) {
		// Calls host.until up to six times until the condition holds, then checks it once more so
		// a timeout fails the test here.
		for (int i = 0; i < 6 && !host.until(condition); i++) {
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void sharingWithNothingChosenIsRefused() {
		host.loginAs(admin.userid, admin.password);
		host.activities.add(Robolectric.buildActivity(FamilyMsgShareActivity.class).setup().get());
		// With no message selected, the share button only shows a warning toast.
		host.view("id_family_share_msg_ok_btn").performClick();
		assertEquals("请先选择要分享的内容！", ShadowToast.getTextOfLatestToast());
		// Lets a second pass so any delayed start would have happened, then checks that no screen
		// was started.
		host.run(java.time.Duration.ofSeconds(1));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
