/*
 * Drives a two-member family chat. The app runs in Robolectric through AppStart as one member,
 * while the other member is a plain XMPP connection joined to the family's multi-user room. Setup
 * starts the backend, creates the family and two accounts, puts the second member in the room,
 * logs the app in and opens its chat screen. Tests send text, pictures and voice from the app,
 * read them as the room delivers them with fromApp, answer with fromPhone, and check the rows, the
 * stored messages and the notification. The app's network work runs on its own threads in real
 * time, so every wait goes through waitFor.
 */
package com.brivono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import server.Backend;
import server.Store;

import com.brivono.activity.FragmentActivityMainTab;
import com.brivono.activity.FragmentFamilyLeaveMsg;
import com.brivono.db.ChatProvider;
import com.torrelia.location.R;

/** Member 01 uses the app; member 02's phone is a plain XMPP client in the family's room. Needs prosody running. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
	/**
	 * Serves both as the family's phone number and as the room name under the conference domain.
	 */
	private static final String PHONE = "13900000000";
	private final AppStart host = new AppStart();
	private Backend backend;
	private Store.Account me, kid;
	private XMPPConnection phone;
	private MultiUserChat room;

	@Before
	public void start() throws Exception {
		// Listens on the port named by the app's config, so it has to be running before loginAs.
		backend = AppStart.backend();
		Store.Family family = backend.store.newFamily(PHONE);
		me = backend.store.addAccount(family, "妈妈", "111111", "11");
		kid = backend.store.addAccount(family, "小明", "222222", "3");
		// Logs in with Store.md5 of the account password rather than the plain text.
		phone = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222));
		phone.connect();
		phone.login(kid.userid, Store.md5("222222"));
		room = new MultiUserChat(phone, PHONE + "@conference.127.0.0.1");
		room.join(kid.userid);
		// an instant room: a prosody started without muc_room_locking = false keeps a new room locked till then
		room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		// The app logs in only after the room has been configured, so its own join meets an
		// unlocked room.
		host.loginAs(me.userid, "111111");
		// the members' heads as the login screen stores them
		LocationApplication.getInstance().saveHeadImg(Arrays.asList("0", "11", "3"));
		host.view("id_familyleavemsg_title").performClick();
		// Ready once the app sits in the room beside the phone (two occupants) and the chat list
		// has its adapter.
		waitFor(() -> room.getOccupantsCount() == 2 && list().getAdapter() != null);
	}

	@After
	public void stop() {
		// The host destroys only services the app stops itself, so the ones still running are
		// ended here before the connection and backend close.
		for (Service s : host.services) {
			s.onDestroy();
		}
		phone.disconnect();
		backend.stop();
	}

	@Test
	public void aTextAndAPictureGoBothWaysAndTheNotificationOpensTheChat() throws Exception {
		host.view("family_leavemsg_send").performClick(); // nothing typed: the phone's first message is the text
		((TextView) host.view("id_family_leavemsg_input")).setText("晚上回家吃饭");
		host.view("family_leavemsg_send").performClick();
		JSONObject text = fromApp();
		assertEquals("晚上回家吃饭", text.getString("content"));

		FragmentActivityMainTab tabs = (FragmentActivityMainTab) host.top();
		// Opens the extra-actions panel and then its camera button; host.camera answers that
		// capture with a 64x48 picture, which is why the decoded width must be 64.
		host.view("family_leavemsg_mete_btn").performClick();
		host.view("id_family_carm_btn").performClick();
		host.camera(tabs);
		JSONObject picture = fromApp();
		byte[] sent = Base64.decode(picture.getString("filedata"), Base64.DEFAULT);
		assertEquals(64, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());

		// The phone resends the app's own bodies under its own user id with message ids 1 and 2,
		// so rows 2 and 3 become the incoming text and picture.
		fromPhone(text.put("content", "好的"), "1");
		fromPhone(picture, "2");
		waitFor(() -> list().getAdapter().getCount() == 4);
		// The app's own rows have the avatar after the content and one head drawable; the other
		// member's row has it first and a different drawable.
		assertRow(0, false, R.drawable.headimgred02);
		assertRow(1, false, R.drawable.headimgred02);
		assertRow(2, true, R.drawable.headimggreen03);
		assertEquals("好的", ((TextView) row(2).findViewById(R.id.textView2)).getText().toString());
		ImageView thumb = (ImageView) row(3).findViewById(R.id.formclient_row_img);
		assertNotNull(thumb.getDrawable());
		thumb.performClick();
		// Brings up whatever the thumbnail tap started before the large image is looked up.
		host.follow();
		ImageView big = (ImageView) host.view("id_big_img");
		assertNotNull(big.getDrawable());
		big.performClick();
		// Every row stored in ChatProvider must be marked read by now.
		waitFor(() -> unread() == 0);

		// Leaving the chat for the map tab means the notification tap must open a new top activity
		// that shows the chat fragment.
		host.view("id_map_buttom_last_location").performClick();
		host.notification();
		waitFor(() -> host.top() != tabs);
		assertTrue(((FragmentActivityMainTab) host.top()).getSupportFragmentManager()
				.findFragmentById(R.id.realtabcontent) instanceof FragmentFamilyLeaveMsg);
	}

	@Test
	public void holdingToSpeakSendsAVoiceMessage() throws Exception {
		host.view("family_leavemsg_voice_btn").performClick();
		// A 1.5 s hold is sent as voice type 3 with a length of 1, in whole seconds.
		host.touch(host.view("id_input_voice_btn"), java.time.Duration.ofMillis(1500));
		JSONObject voice = fromApp();
		assertEquals("3", voice.getString("type"));
		assertEquals("1", voice.getString("timelen"));

		// The reply carries five bytes of file data, so the incoming row's stored file must be
		// exactly five bytes long.
		fromPhone(voice.put("filedata", Base64.encodeToString(new byte[] { 35, 33, 65, 77, 82 }, Base64.NO_WRAP)), "1");
		waitFor(() -> list().getAdapter().getCount() == 2);
		assertEquals("1S", ((TextView) row(0).findViewById(R.id.id_chat_voice_time)).getText().toString());
		assertRow(1, true, R.drawable.headimggreen03);
		assertEquals("1S", ((TextView) row(1).findViewById(R.id.id_chat_voice_time)).getText().toString());
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChatProvider.CONTENT_URI,
				new String[] { "content" }, "inout=0", null, null);
		c.moveToFirst();
		assertEquals(5, new File(c.getString(0)).length());
	}

	@Test
	public void aCancelledHoldLeavesTheNextHoldToRecordAfresh() throws Exception {
		View bar = host.view("id_input_voice_btn");
		host.view("family_leavemsg_voice_btn").performClick();
		long t = SystemClock.uptimeMillis();
		// A press cancelled at once, without a lift, must not block the full hold that follows
		// from sending a voice message.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		host.view("family_leavemsg_voice_btn").performClick();
		host.touch(bar, java.time.Duration.ofMillis(1500));
		assertEquals("3", fromApp().getString("type"));
	}

	@Test
	public void theChatScreenComesBackWhenTheTabsAreRecreated() {
		// Built outside the host, so nothing the tabs start is followed; only that recreation
		// after opening the chat leaves a live activity.
		ActivityController<FragmentActivityMainTab> tabs = Robolectric.buildActivity(FragmentActivityMainTab.class).setup();
		tabs.get().findViewById(R.id.id_familyleavemsg_title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(tabs.recreate().get().isFinishing());
	}

	private ListView list() {
		return (ListView) host.view("id_family_leavemsg_listView");
	}

	private View row(int i) {
		// Builds a fresh row from the adapter rather than reading the list's children, so rows
		// need not be laid out on screen.
		return list().getAdapter().getView(i, null, list());
	}

	/** Left rows have the avatar first. */
	private void assertRow(int i, boolean left, int head) {
		View avatar = row(i).findViewById(R.id.icon);
		assertEquals(left, ((ViewGroup) avatar.getParent()).indexOfChild(avatar) == 0);
		// getCreatedFromResId gives the drawable resource the avatar background was loaded from.
		assertEquals(head, shadowOf(avatar.getBackground()).getCreatedFromResId());
	}

	private int unread() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChatProvider.CONTENT_URI, null,
				"isread=0", null, null);
		return c.getCount();
	}

	/** Joining and sending run on the app's own threads, in real time. */
	private void waitFor(BooleanSupplier condition) {
		// Each until call runs the looper for at most a hundred 100 ms steps; up to eight rounds
		// are tried before the final assertion fails the test.
		for (int i = 0; i < 8 && !host.until(condition); i++) {
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The next message of the app's member in the room, as the other phone gets it. */
	private JSONObject fromApp() throws Exception {
		Message m;
		do {
			// Waits up to ten seconds per message; the room delivers every occupant's messages,
			// including the phone's own, so only those whose sender ends in the app member's nick
			// are kept.
			m = (Message) room.nextMessage(10000);
		} while (!m.getFrom().endsWith("/" + me.userid));
		return new JSONObject(m.getBody());
	}

	/** The other phone sends a body of the app's kind as its own. */
	private void fromPhone(JSONObject body, String id) throws Exception {
		Message m = room.createMessage();
		// Tags the body with the second member's user id and a message id of that user id, an
		// underscore and the given id; for example, id 1 gives the user id followed by _1.
		m.setBody(body.put("fromuserid", kid.userid).put("messageid", kid.userid + "_" + id).toString());
		room.sendMessage(m);
	}
}
