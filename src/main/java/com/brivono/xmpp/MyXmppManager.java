/*
 * Keeps an XMPP connection, logs in, joins one multi-user chat room, and stores room messages as
 * rows through ChatProvider. Control runs as a chain through XmppHandler. A successful connect
 * starts a login with the MD5 of the stored password, and a successful login starts the room join,
 * which attaches the message listener first. MsgBody wraps outgoing messages as JSON with the last
 * GPS fix. addJsonToDB parses incoming JSON, writes attached files to storage and skips any
 * messageid already stored. The user id, content resolver and location fields are static, so the
 * static helpers work only after a constructor has run.
 */
package com.brivono.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torrelia.location.R;
import com.brivono.activity.FragmentActivityMainTab;
import com.brivono.date.UpGpsDataInfoData;
import com.brivono.date.UserIdAndPasswordInfo;
import com.brivono.db.ChatProvider;
import com.brivono.util.ImageUtiles;
import com.brivono.util.MD5;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.PropertiesUtil;
import com.brivono.util.TimeUtil;
import com.brivono.util.Utils;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class MyXmppManager {
	private static final String TAG = "XmppManager";
	/**
	 * Codes posted to mHandler by the connect, login and join steps; XmppHandler acts only on
	 * connect success and login success.
	 */
	private static final int XMPP_CONNECT_SUCESS = 0x01;
	private static final int XMPP_CONNECT_FAILSE = 0x02;
	private static final int XMPP_CONNECT_RETRY = 0x03;
	private static final int XMPP_LOGIN_SUCESS = 0x04;
	private static final int XMPP_LOGIN_FAILSE = 0x05;
	private static final int XMPP_JOINROOM_SUCESS = 0x06;
	private static final int XMPP_JOINROOM_FAILSE = 0x07;  

	private XMPPConnection con = null;
	/**
	 * Room handle, created in joinMultiUserChat and reused on later joins until closeConnection or
	 * reConnection sets it to null.
	 */
	private MultiUserChat muc = null;
	private String pwd = "123456";
	/**
	 * Static so the static DB helpers and MsgBody can stamp messages with it; the constructor
	 * overwrites it with the stored user id.
	 */
	private static String userid = "1000000000000";
	private String jid = "";
	private String host;
	private static String path = "/mnt/sdcard/com.torrelia.location/";
	private Notification leaveMsgNotification = null;
	private NotificationManager leaveMsgNotificationManager = null;

	/**
	 * Static and replaced by each constructor, so connect and login results go to the handler of
	 * the newest instance.
	 */
	private static Handler mHandler = null;

	private static ContentResolver mContentResolver;
	private Context mContext;

	/**
	 * Last GPS fix as text, written by setLeaveMsg and copied into each outgoing JSON body and
	 * each locally stored sent row.
	 */
	private static String locationx = "";
	private static String locationy = "";
	private static String locationacc = "";

	/**
	 * Must run on a thread with a Looper, because XmppHandler uses the no-argument Handler
	 * constructor, which binds to the current thread's Looper. For the room address, user id
	 * 12345678 drops its last two characters, giving 123456@conference.<host>.
	 */
	public MyXmppManager(Context context) {
		mContext = context;
		mContentResolver = context.getContentResolver();
		mHandler = new XmppHandler();
		UserIdAndPasswordInfo usrinfo = PreferenceUtil.getInstance(mContext)
				.getUserId();
		userid = usrinfo.getUserid();
		pwd = usrinfo.getUserPassword();
		host = PropertiesUtil.getInstance(context).getXmppHost();
		jid = userid.substring(0, userid.length() - 2) + "@conference." + host;

		leaveMsgNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		leaveMsgNotification = new Notification();
	}

	/**
	 * Connects synchronously on the calling thread to port 5222 of the configured host. Success
	 * posts XMPP_CONNECT_SUCESS, which makes XmppHandler start login. Failure posts
	 * XMPP_CONNECT_FAILSE, on which the handler does nothing, so no retry follows.
	 */
	private void openConnection() {

		try {
			ConnectionConfiguration connConfig = new ConnectionConfiguration(
					host, 5222);
			con = new XMPPConnection(connConfig);
			con.connect();
			Message m = Message.obtain();
			m.what = XMPP_CONNECT_SUCESS;
			mHandler.sendMessage(m);
		} catch (XMPPException xe) {
			XMPPError err = xe.getXMPPError();
			System.out.println(err);
			xe.printStackTrace();
			mHandler.sendEmptyMessage(XMPP_CONNECT_FAILSE);
		}
	}

	public XMPPConnection getConnection() {
		if (con == null || !con.isConnected()) {
			openConnection();
		}
		return con;
	}

	/**
	 * Leaves the room before disconnecting and clears both references, so the next getConnection
	 * or login builds a new connection and a new MultiUserChat.
	 */
	public void closeConnection() {
		if (muc != null) {
			muc.leave();
			muc = null;
		}
		if (con != null) {
			con.disconnect();
			con = null;
		}

	}

	/**
	 * Keeps muc, so a later joinMultiUserChat rejoins with the same object instead of creating
	 * one.
	 */
	public void leaveRoom() {
		if (muc != null) {
			muc.leave();
		}
	}

	/**
	 * Listener currently attached to muc, kept so registerMessageListener can detach it before
	 * attaching a new one.
	 */
	private PacketListener mPacketListener;

	/**
	 * Drops both references without disconnecting, then waits 5 seconds on a new thread and
	 * connects. The resulting success message restarts the whole login and join chain through
	 * XmppHandler.
	 */
	public void reConnection() {
		con = null;
		muc = null;
		Thread reCon = new Thread(new Runnable() {
			private int wait = 5;

			@Override
			public void run() {
				try {
					Thread.sleep(wait * (long) 1000);
					openConnection();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		reCon.start();

	}

	/**
	 * Connects synchronously if needed, then logs in on a background thread. The parameter pwd
	 * shadows the field; when called from XmppHandler it is already the MD5 hash. An available
	 * presence is sent before XMPP_LOGIN_SUCESS triggers the room join. A failed login closes the
	 * connection and posts nothing.
	 */
	public void login(final String uid, final String pwd) {
		if (con == null || !con.isConnected()) {
			getConnection();
		}

		Thread tLogin = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					con.login(uid, pwd);
					Presence presence = new Presence(Presence.Type.available);
					con.sendPacket(presence);
					Message m = Message.obtain();
					m.what = XMPP_LOGIN_SUCESS;
					mHandler.sendMessage(m);
				} catch (XMPPException e) {
					closeConnection();
				}
			}
		});
		tLogin.start();
	}

	public void logout() {
	}

	/**
	 * Requires muc to be non-null, since both detaching and attaching go through it;
	 * joinMultiUserChat calls it right after creating muc.
	 */
	public void registerMessageListener() {
		if (mPacketListener != null) {
			muc.removeMessageListener(mPacketListener);
		}
		mPacketListener = new PacketListener() {

			@Override
			public void processPacket(Packet packet) {
				try {
					if (packet instanceof org.jivesoftware.smack.packet.Message) {
						org.jivesoftware.smack.packet.Message msg = (org.jivesoftware.smack.packet.Message) packet;
						String from = msg.getFrom();
						String to = msg.getTo();
						String body = msg.getBody();
						if ((body == null) || (from == null)) {
						} else {
							String fromJID = getJabberID(from);
							// The room echoes our own messages under our nickname, which is the
							// user id. These are stored as outgoing and read, and the messageid
							// already stored by the send path makes addJsonToDB skip the insert.
							if (fromJID.equals(userid)) {
								addJsonToDB(1, fromJID, body, 1,
										System.currentTimeMillis(),
										msg.getPacketID());
							} else {
								if (msg.getType() == org.jivesoftware.smack.packet.Message.Type.error) {
									body = "<Error> " + body;
								}
								long ts = System.currentTimeMillis();
								// the room replays its history at each join: only a message new here is told
								if (addJsonToDB(0, fromJID, body, 0, ts,
										msg.getPacketID())) {
									putNoticeLeaveMsg();
								}
							}
						}
					}
				} catch (Exception e) {
					// Any exception from parsing or storing is only logged, and the packet is then
					// dropped.
					e.printStackTrace();
				}
			}

		};
		muc.addMessageListener(mPacketListener);
	}

	/**
	 * Reuses one Notification object and one id, cancelling before notifying, so only one
	 * auto-cancelling, vibrating entry shows and each new message replaces it. Tapping it opens
	 * FragmentActivityMainTab with the extra set below.
	 */
	private void putNoticeLeaveMsg() {
		Intent intent = new Intent();

		intent.putExtra("FragmentActivityMainTab", "familyLeaveMsg");
		intent.setClass(mContext, FragmentActivityMainTab.class);
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);

		leaveMsgNotification.icon = R.drawable.ic_launcher;
		leaveMsgNotification.tickerText = "爱家定位";
		leaveMsgNotification.flags = Notification.FLAG_AUTO_CANCEL;

		leaveMsgNotification.setLatestEventInfo(mContext, "爱家定位", "群消息通知", pi);
		leaveMsgNotification.defaults |= Notification.DEFAULT_VIBRATE;
		leaveMsgNotificationManager
				.cancel(R.layout.notification_item_leavemsg_info_row);
		leaveMsgNotificationManager.notify(
				R.layout.notification_item_leavemsg_info_row, leaveMsgNotification);
	}

	/**
	 * Waits 5 seconds on a new thread, then joins with usr as the room nickname, which getJabberID
	 * later compares with userid. With no connection it only logs and stops. A failed join is only
	 * logged, so XMPP_JOINROOM_SUCESS is posted only after a join that returned normally.
	 */
	public void joinMultiUserChat(final String jid, final String usr) {
		Thread join = new Thread(new Runnable() {
			private int wait = 5;

			@Override
			public void run() {
				try {
					Thread.sleep(wait * (long) 1000);
					Log.d("22", "" + muc);
					if (con == null) {
						Log.d("22", "" + con);
					} else {
						if (muc == null) {
							muc = new MultiUserChat(con, jid);
						}
						// before joining: the room sends its history right after the join
						registerMessageListener();
						try {
							muc.join(usr);
							Message m = Message.obtain();
							m.what = XMPP_JOINROOM_SUCESS;
							mHandler.sendMessage(m);
						} catch (XMPPException e) {
							e.printStackTrace();
						}
					}

				} catch (InterruptedException e) {
					// Re-sets the interrupted status that the exception from sleep cleared.
					Thread.currentThread().interrupt();
					e.printStackTrace();
				}
			}
		});
		join.start();
	}

	// 获取发送方的用户名
	private String getJabberID(String from) {
		String[] res = from.split("/");
		if (res[1] == null) {
			return null;
		}
		return res[1].toLowerCase();
	}

	// 记录自己的当前位置，供发送消息时使用
	private static boolean setLeaveMsg() {
		boolean needRet = false;
		if (UpGpsDataInfoData.gpslat == null || UpGpsDataInfoData.gpslng == null) {
			return true; // no fix yet: sent with the last position known, or none
		}
		double x = UpGpsDataInfoData.gpslat;
		double y = UpGpsDataInfoData.gpslng;
		float acc = UpGpsDataInfoData.gpsacc;
		String strx = Double.toString(x);
		String stry = Double.toString(y);
		String stracc = Float.toString(acc);
		// The static location fields are replaced together only when both coordinates are present,
		// so latitude, longitude and accuracy come from the same fix.
		if (Utils.StringIsNotEmpty(strx) && Utils.StringIsNotEmpty(stry)) {
			needRet = true;
			locationx = strx;
			locationy = stry;
			locationacc = stracc;
		}
		return needRet;
	}

	/**
	 * Runs on the Looper of the thread that built the manager and turns each step's success into
	 * the next step.
	 */
	public class XmppHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case XMPP_CONNECT_SUCESS:
				// The server password is the MD5 hash of the stored one, not the plain text.
				String md5Pwd = MD5.getMD5Str(pwd); // Md5算法
				login(userid, md5Pwd);
				break;
			case XMPP_CONNECT_FAILSE:
				break;
			case XMPP_CONNECT_RETRY:
				break;
			case XMPP_LOGIN_SUCESS:
				joinMultiUserChat(jid, userid);
				break;
			case XMPP_LOGIN_FAILSE:
				break;
			case XMPP_JOINROOM_SUCESS:
				break;
			case XMPP_JOINROOM_FAILSE:
				break;
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * Stores an outgoing text row with the plain text as content, not the JSON body. The messageid
	 * uses the same userid and ts as the packet id and MsgBody's messageid. So when the room
	 * echoes the message back, queryMsgIdInDB finds this row and the echo is not stored again.
	 */
	public static void addChatMessageToDB(int direction, String JID, String message,
			int delivery_status, long ts, String packetID) {
		ContentValues values = new ContentValues();
		values.put("inout", direction);
		values.put("fromuserid", userid);
		values.put("toroomid", JID);
		values.put("content", message);
		values.put("isread", delivery_status);
		values.put("timesend", TimeUtil.getTime(ts));
		values.put("pid", packetID);
		values.put("type", "1");
		values.put("messageid",
				userid + "_" + TimeUtil.getTimeCharacter(ts));
		values.put("issend", "1");
		values.put("location_lat", locationx);
		values.put("location_lng", locationy);
		mContentResolver.insert(ChatProvider.CONTENT_URI, values);
	}

	/**
	 * Stores an outgoing file row whose content is message up to its last slash, because callers
	 * put extra data after that slash. For voice, /sd/v.amr/7 stores /sd/v.amr with timelen 7. For
	 * images, sendImgMsg appends a slash, so /sd/a.jpg/ stores /sd/a.jpg.
	 */
	public static void addMetaMessageToDB(int direction, String JID,
			String message, int delivery_status, long ts, String packetID,
			String type) {
		String filepath = getMsgInPath(message);
		ContentValues values = new ContentValues();
		values.put("inout", direction);
		values.put("fromuserid", userid);
		values.put("toroomid", JID);
		values.put("content", filepath);
		values.put("isread", delivery_status);
		values.put("timesend", TimeUtil.getTime(ts));
		values.put("pid", packetID);
		values.put("type", type);
		values.put("messageid",
				userid + "_" + TimeUtil.getTimeCharacter(ts));
		values.put("issend", "1");
		values.put("location_lat", locationx);
		values.put("location_lng", locationy);
		if (type.equalsIgnoreCase("3")
				|| type.equalsIgnoreCase("4")) {
			values.put("timelen", getMsgInTime(message));
		}

		mContentResolver.insert(ChatProvider.CONTENT_URI, values);
	}

	// 向数据库中加一条消息，收发都走这里
	public boolean addJsonToDB(int direction, String JID, String body,
			int delivery_status, long ts, String packetID) {
		ContentValues values = new ContentValues();
		String msgid = null;
		try {
			JSONObject jsbody = new JSONObject(body);
			values.put("isread", delivery_status);
			values.put("pid", packetID);
			values.put("inout", direction);
			// Both columns get the sender's nickname; the toroomid inside the JSON is not read.
			values.put("fromuserid", JID);
			values.put("toroomid", JID);
			values.put("timesend", jsbody.getString("timesend"));
			String type = jsbody.getString("type");
			values.put("type", type);
			msgid = jsbody.getString("messageid");
			values.put("messageid", msgid);
			values.put("location_lat", jsbody.getString("location_lat"));
			values.put("location_lng", jsbody.getString("location_lng"));

			if ("1".equals(type)) {
				values.put("content", jsbody.getString("content"));
			} else {
				String fdata = jsbody.getString("filedata");
				values.put("filedata", jsbody.getString("filedata"));
				if ("2".equals(type) || "4".equals(type)) {

					String fimgname = jsbody.getString("filename");
					// Rejects names such as ../x that would place the file outside the media
					// folder, before anything is written.
					if (!isInsideFolder(ImageUtiles.getFilePath(), fimgname)) {
						return false;
					}
					values.put("content",
							ImageUtiles.getFilePath() + fimgname);
					ImageUtiles.saveStrToSDCard(ImageUtiles.getFilePath(),
							fimgname, fdata);
				} else if ("3".equals(type)) {
					String fvoiname = jsbody.getString("filename");
					if (!isInsideFolder(ImageUtiles.getFilePath(), fvoiname)) {
						return false;
					}
					values.put("content",
							ImageUtiles.getFilePath() + fvoiname);
					values.put("timelen", jsbody.getString("timelen"));
					ImageUtiles.saveStrToSDCard(ImageUtiles.getFilePath(),
							fvoiname, fdata);
				}
				values.put("filesize", jsbody.getString("filesize"));
			}
		} catch (JSONException e) {
			return false;
		}

		// The duplicate check comes after parsing, so room history replays and echoes of our own
		// sends are skipped by messageid.
		boolean exists = queryMsgIdInDB(msgid);
		if (!exists) {
			mContentResolver.insert(ChatProvider.CONTENT_URI, values);
		}
		return !exists;
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links. With base /sd/img, a.jpg
	 * gives /sd/img/a.jpg and passes, while ../x gives /sd/x and fails. The appended separator
	 * also makes ../img2/b fail the prefix test, and any IOException counts as outside.
	 */
	private static boolean isInsideFolder(String base, String name) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String target = new File(base, name).getCanonicalPath();
			return target.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * True when at least one row has this messageid; the id is bound as a selection argument.
	 */
	public boolean queryMsgIdInDB(String msgid) {
		boolean result = false;
		String FROM[] = { "messageid" };
		String SELECT = "messageid" + "=?";
		Cursor cursor = mContentResolver.query(ChatProvider.CONTENT_URI, FROM,
				SELECT, new String[] { msgid }, null);
		if (cursor.getCount() > 0) {
			result = true;
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns the content column of the row with this _id, or null when none matches; for file
	 * rows this is the stored file path.
	 */
	public static String getPathFromDB(int id) {
		String result = null;
		String FROM[] = { "content" };
		String SELECT = "_id" + "=" + "'" + id + "'";
		Cursor cursor = mContentResolver.query(ChatProvider.CONTENT_URI, FROM,
				SELECT, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = cursor
					.getString(cursor.getColumnIndex("content"));
		}
		cursor.close();
		return result;
	}

	/**
	 * Text after the last slash, or the whole string when there is none: /sd/v.amr/7 gives 7.
	 */
	private static String getMsgInTime(String from) {
		int start = from.lastIndexOf("/");
		String res = from.substring(start + 1);
		if (res == null) {
			return null;
		}
		return res;
	}

	/**
	 * Segment between the last two slashes: /sd/v.amr/7 gives v.amr. Throws
	 * StringIndexOutOfBoundsException when there is no slash.
	 */
	private static String getMsgInFileName(String from) {
		int end = from.lastIndexOf("/");
		int start = from.lastIndexOf("/", end - 1);
		String res = from.substring(start + 1, end);
		if (res == null) {
			return null;
		}
		return res;
	}

	/**
	 * Everything before the last slash: /sd/v.amr/7 gives /sd/v.amr. Throws when there is no
	 * slash.
	 */
	private static String getMsgInPath(String from) {
		int end = from.lastIndexOf("/");
		String res = from.substring(0, end);
		if (res == null) {
			return null;
		}
		return res;
	}

	/************************************************************
	 * { "type": "1"文本 "2"图片 "3"声音 "4"视频; "fromuserid": "发送者";
	 * "toroomid": "接收者的房间号码"; 
	 * "content": "消息内容"; 
	 * "timesend": "消息发送时间";
	 * "messageid": "发送者_时间";
	 * "filename": "文件名";
	 * "filedata": "文件数据"; 
	 * "filesize": "文件数据长度";
	 * "location_lat": "发送者的纬度";
	 * "location_lng": "发送者的经度"; "accuracy": "定位精度";
	 * "timelen": "时间长度" }
	 ***********************************************************/
	public static String MsgBody(String toJID, String body, String type,
			long time) {
		// Builds the JSON body sent to the room, stamped with userid and the last fix from
		// setLeaveMsg. For file types, filesize is the length of the encoded string, not of the
		// file.
		JSONObject jsbody = new JSONObject();
		String from = userid;
		String filedata = null;
		String fileName = null;
		String fileSize = null;
		String timelen = null;
		String content = body;

		// For image and video, body is the bare file path. The name is taken after its last slash,
		// and content becomes "0".
		if ("2".equalsIgnoreCase(type) || "4".equalsIgnoreCase(type)) {
			filedata = "2".equals(type) ? ImageUtiles.bitmapCompressPathToString(content)
					: ImageUtiles.voiceToString(content);
			fileName = content.substring(content.lastIndexOf("/") + 1);
			fileSize = String.valueOf(filedata.length());
			timelen = "0";
			content = "0";
		}
		// For voice, body has the form path/timelen, split by the getMsgIn helpers.
		if ("3".equalsIgnoreCase(type)) {
			fileName = getMsgInFileName(body);
			filedata = ImageUtiles.voiceToString(getMsgInPath(body));
			fileSize = String.valueOf(filedata.length());
			timelen = getMsgInTime(body);
			content = "0";
		}

		try {
			jsbody.put("fromuserid", from);
			jsbody.put("toroomid", toJID);
			jsbody.put("content", content);
			jsbody.put("timesend", TimeUtil.getTime(time));
			jsbody.put("type", type);
			// Same form as the packet id set by the send methods, so receivers store the same
			// messageid that the sender stored.
			jsbody.put("messageid",
					from + "_" + TimeUtil.getTimeCharacter(time));
			jsbody.put("location_lat", locationx);
			jsbody.put("location_lng", locationy);

			jsbody.put("isread", "0");
			jsbody.put("accuracy", locationacc);
			jsbody.put("ischange", "0");
			if ("1".equals(type)) {
				jsbody.put("filename", "0");
				jsbody.put("filesize", "0");
				jsbody.put("timelen", "0");
				jsbody.put("filedata", "0");
			} else {
				jsbody.put("filename", fileName);
				jsbody.put("filesize", fileSize);
				jsbody.put("timelen", timelen);
				jsbody.put("filedata", filedata);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsbody.toString();
	}

	/**
	 * Acts only on a connected session; otherwise it starts reConnection, and this call neither
	 * sends nor stores. Nothing happens when setLeaveMsg returns false or when toJID or message is
	 * empty. Sending and storing run on a new thread chosen by type, and types other than 1 to 4
	 * do nothing.
	 */
	public void sendMyMessageToRoom(final String toJID, final String message,
			final String type) {
		if (con != null && con.isConnected()) {
			// 先记录当前位置，消息中会带上
			if (setLeaveMsg()) {
				if (!Utils.StringIsEmpty(toJID) && !Utils.StringIsEmpty(message)) {
					Thread sendmsgThread = new Thread(new Runnable() {
						@Override
						public void run() {
							final org.jivesoftware.smack.packet.Message newMessage = new org.jivesoftware.smack.packet.Message(
									toJID,
									org.jivesoftware.smack.packet.Message.Type.groupchat);

							if ("1".equals(type)) {

								sendTextMsg(newMessage, toJID, message);
							}
							if ("2".equals(type) || "4".equals(type)) {
								sendImgMsg(newMessage, toJID, message, type);
							}
							if ("3".equals(type)) {
								sendVoiceMsg(newMessage, toJID, message, type);
							}

						}
					});
					sendmsgThread.start();
				}
			}
		} else {
			Log.d(TAG, "reconnection");
			reConnection();
		}
	}

	/**
	 * Stores before sending, with isread 1 when authenticated and in a room. Otherwise it stores
	 * isread 0 and does not send.
	 */
	public void sendTextMsg(org.jivesoftware.smack.packet.Message newMessage,
			String toJID, String message) {
		long time = System.currentTimeMillis();
		newMessage.setFrom(userid);
		// 将消息包ID用一种格式表示
		String pid = userid + "_" + TimeUtil.getTimeCharacter(time);
		newMessage.setPacketID(pid);
		String body = MsgBody(toJID, message, "1", time);

		newMessage.setBody(body);
		if (con.isAuthenticated() && muc != null) {
			addChatMessageToDB(1, toJID, message,
					1, time, pid);
			try {
				muc.sendMessage(newMessage);
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		} else {
			addChatMessageToDB(1, toJID, message,
					0, time, pid);
		}
	}

	/**
	 * Appends a slash so addMetaMessageToDB, which cuts at the last slash, keeps the whole path;
	 * MsgBody gets the bare path.
	 */
	public void sendImgMsg(org.jivesoftware.smack.packet.Message newMessage,
			String toJID, String message, String type) {
		long time = System.currentTimeMillis();
		newMessage.setFrom(userid);
		// 将消息包ID用一种格式表示
		String pid = userid + "_" + TimeUtil.getTimeCharacter(time);
		newMessage.setPacketID(pid);
		String body = MsgBody(toJID, message, type, time);
		newMessage.setBody(body);

		if (con.isAuthenticated() && muc != null) {
			addMetaMessageToDB(1, toJID, message + "/",
					1, time, newMessage.getPacketID(), type);
			try {
				muc.sendMessage(newMessage);
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		} else {
			addMetaMessageToDB(1, toJID, message + "/",
					0, time, newMessage.getPacketID(), type);
		}
	}

	/**
	 * msg already has the path/timelen form that addMetaMessageToDB and MsgBody split, so it is
	 * passed unchanged.
	 */
	private void sendVoiceMsg(org.jivesoftware.smack.packet.Message newMessage,
			String toJID, String msg, String type) {
		long time = System.currentTimeMillis();
		newMessage.setFrom(userid);
		// 将消息包ID用一种格式表示
		String pid = userid + "_" + TimeUtil.getTimeCharacter(time);
		newMessage.setPacketID(pid);
		String body = MsgBody(toJID, msg, type, time);

		newMessage.setBody(body);

		if (con.isAuthenticated() && muc != null) {
			addMetaMessageToDB(1, toJID, msg,
					1, time, newMessage.getPacketID(), type);
			try {
				muc.sendMessage(newMessage);
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		} else {
			addMetaMessageToDB(1, toJID, msg,
					0, time, newMessage.getPacketID(), type);
		}
	}
}
