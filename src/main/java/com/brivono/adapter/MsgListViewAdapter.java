/*
 * Binds chat messages from a cursor. getView reads each row's columns, inflates a right-side
 * layout for sent messages or a left-side one for received ones, and hands the values to
 * bindViewData for the avatar, text or media preview. Received rows whose isread column is still 0
 * are marked read through the chats content provider two seconds later. Tapping a row's media view
 * reads the row id from the view tag, fetches the file path, and then either plays audio or video
 * or opens the image in a dialog.
 */
package com.brivono.adapter;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.util.ImageUtiles;
import com.brivono.util.PreferenceUtils;
import com.brivono.util.Utils;
import com.brivono.xmpp.MyXmppManager;

import java.io.File;
import java.util.HashMap;

public class MsgListViewAdapter extends SimpleCursorAdapter {
	/**
	 * Milliseconds between showing an unread incoming message and writing isread = 1 for it.
	 */
	private static final int DELAY_NEWMSG = 2000;
	private Context mContext;
	private LayoutInflater mInflater;
	private static MediaPlayer mPlayer;
	private HashMap<Integer, String> allMsgId;
	private int msgid = 0;

	private boolean isPlay = false;
	private LocationApplication locapplication;

	public MsgListViewAdapter(Context context, Cursor cursor,
			String[] from) {
		super(context, 0, cursor, from, null);
		
		mContext = context;
		mInflater = LayoutInflater.from(context);
		locapplication = LocationApplication.getInstance();
	}

	/**
	 * This and isEnabled return false for every row, so the list itself never treats a row as
	 * clickable. Taps reach only the image view listener set in buildHolder.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	public boolean isEnabled(int position) {
		return false;
	}
	private void initAllMsgID(int id,String msgid){
		if(allMsgId==null)
			allMsgId = new HashMap<Integer, String>();
		else
			allMsgId.put(id, msgid);
	}
	public HashMap<Integer, String> getAllMsgID(){
		return allMsgId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		int _id = cursor.getInt(cursor.getColumnIndex("_id"));
		msgid = _id;
		String date = cursor.getString(cursor.getColumnIndex("timesend"));
		String timelen = cursor.getString(cursor.getColumnIndex("timelen"));
		String type = cursor.getString(cursor.getColumnIndex("type"));
		String message = cursor.getString(cursor.getColumnIndex("content"));
		int come = cursor.getInt(cursor.getColumnIndex("inout"));
		boolean from_me = false;
		// An inout value of 1 marks a message sent by this user and selects the right-side layout.
		// Any other value selects the left one.
		if (come == 1) {
			 from_me = true;
		} else {
			 from_me = false;
		}
		String jid = cursor.getString(cursor.getColumnIndex("fromuserid"));
		int delivery_status = cursor.getInt(cursor.getColumnIndex("isread"));
		ViewHolder viewHolder;
		Log.d("21", ""+_id);
		// A view is reused only when it carries a keyed tag for R.drawable.ic_launcher + come.
		// Otherwise a new layout for the current direction is inflated.
		if (convertView == null || convertView.getTag(R.drawable.ic_launcher + come) == null) {
			if (come == 1) {
				convertView = mInflater.inflate(R.layout.chat_item_right, parent, false);
			} else {
				convertView = mInflater.inflate(R.layout.chat_item_left, null);
			}
			viewHolder = buildHolder(convertView,position);
			// The plain tag holds the row id. The click listener from buildHolder reads it at tap
			// time to look up the file path.
			convertView.setTag(_id);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Each bind of such a row before the update lands posts another delayed update. The repeat
		// posts write the same value.
		if (!from_me && delivery_status == 0) {
			markAsReadDelayed(_id, DELAY_NEWMSG);
		}
		
		bindViewData(viewHolder, date, from_me, jid, message, delivery_status, type, timelen);
		
		return convertView;
	}
	
	private void markAsReadDelayed(final int id, int delay) {
		// The Handler attaches to the looper of the calling thread, which is the UI thread because
		// getView runs there.
		new Handler().postDelayed(new Runnable() {
			public void run() {
			markAsRead(id);
			}
		}, delay);
	}
	
	private void markAsRead(int id) {
		// The row URI is the provider path plus the id, so id 42 gives .../chats/42. The update
		// then sets only its isread column to 1.
		Uri rowuri = Uri.parse("content://com.brivono.db.provider.Chats/chats/" + id);
		
		ContentValues values = new ContentValues();
		values.put("isread", Integer.valueOf(1));
		mContext.getContentResolver().update(rowuri, values, null, null);
	}
	
	private static class ViewHolder {
		TextView content;
		TextView timelen;
		TextView time;
		ImageView avatar;
		ImageView imgview;
	}

	/**
	 * 查看图片
	 * @param con
	 * @param bm
	 */
	public void showCustomDialog(Context con,final Bitmap bm) {
		// Tapping the image dismisses the dialog and recycles bm, so the caller must not use that
		// bitmap afterwards.
		Context mContext = con;
		LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = factory.inflate(R.layout.bigimg, null);
		ImageView image = (ImageView) layout.findViewById(R.id.id_big_img);
		image.setImageBitmap(bm);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				bm.recycle();
				System.gc();
			}
		});
	}

	private void bindViewData(ViewHolder holder, String date, boolean from_me, String from, String message, int delivery_status,
			String type, String timelen) {
		
		// The default head is set first, so it stays when the jid is empty or no stored head value
		// is found.
		holder.avatar.setBackgroundResource(R.drawable.headdefault);// 设置头像
		
		if (Utils.StringIsNotEmpty(from)) {// 根据聊天对象jid显示头像
			// The last character of the jid picks the member's stored head ("0" when none). A
			// non-digit last character makes parseInt throw.
			String strHead = from.substring(from.length() - 1);
			int index = 0;

			if (Utils.StringIsNotEmpty(strHead))
				index = Integer.parseInt(strHead);

			// The key is the zero-padded digit, so a final character "3" reads "成员03". When
			// nothing is stored, the default "0" passes index 0 to getHeadImgIndex.
			String indexString = mContext.getSharedPreferences("headimg", 0).getString(
					String.format("成员%02d", index), "0");

			if (Utils.StringIsNotEmpty(indexString)) {
				index = Integer.parseInt(indexString);
				holder.avatar.setBackgroundResource(locapplication.getHeadImgIndex(index));
			}
		}
		// The avatar is hidden on this user's own messages when show_my_head is false. The
		// preference defaults to true.
		if (from_me && !PreferenceUtils.getPrefBoolean(mContext, "show_my_head", true)) {// 从配置文件中获取是否显示自己的头像的配置
			holder.avatar.setVisibility(View.GONE);
		}
		
		// 根据消息类型绑定消息数据
		if (type.equalsIgnoreCase("1")) {
			holder.content.setText(message);
			holder.timelen.setVisibility(View.GONE);
		} else {
			File file = new File(message);
			if (file.exists()) {
				if (type.equalsIgnoreCase("2")) {
					holder.timelen.setVisibility(View.GONE);
					
					// This is a two-pass decode. The first pass reads only the bounds.
					// computeSampleSize then picks a sample size for a 19200-pixel limit, and the
					// second pass decodes at ARGB_4444 to cut memory further.
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(message, opt);
					opt.inSampleSize = ImageUtiles.computeSampleSize(opt, -1, 19200);
					opt.inJustDecodeBounds = false;
					opt.inPreferredConfig = Bitmap.Config.ARGB_4444;  
					Bitmap bm = BitmapFactory.decodeFile(message, opt);
					if (bm != null) {
						holder.imgview.setImageBitmap(bm);
					}
				}
				if (type.equalsIgnoreCase("3")) {
					holder.imgview.setImageResource(R.drawable.familyvoiceicon);
					ViewGroup.LayoutParams para;
					para = holder.imgview.getLayoutParams();
					// The width grows 5 px per second plus 40 and is capped at 200. For example,
					// 10 s gives 90, and 40 s gives 240, which is capped to 200. timelen must be
					// an integer string or valueOf throws.
					para.width = Integer.valueOf(timelen) * 5 + 40;
					if (para.width > 200)
						para.width = 200;
					holder.imgview.setLayoutParams(para);
				}
				if (type.equalsIgnoreCase("4")) {
					holder.timelen.setVisibility(View.GONE);
					Bitmap thumBitmap = ImageUtiles.getVideoThumbnail(message);
					holder.imgview.setImageBitmap(thumBitmap);
				}
			}
		}
		
		holder.time.setText(date);// 绑定时间数据
		// This runs for every type, even when the timelen view was hidden above. 12 becomes "12S".
		holder.timelen.setText(timelen + "S");// 绑定时长数据
		
	}

	private ViewHolder buildHolder(final View convertView, final int position) {
		ViewHolder holder = new ViewHolder();
		holder.imgview = (ImageView) convertView.findViewById(R.id.formclient_row_img);
		holder.content = (TextView) convertView.findViewById(R.id.textView2);
		holder.time = (TextView) convertView.findViewById(R.id.datetime);
		holder.avatar = (ImageView) convertView.findViewById(R.id.icon);
		holder.timelen = (TextView) convertView.findViewById(R.id.id_chat_voice_time);

		// The listener keeps convertView rather than the row id, so the id is read from the
		// current tag when the tap happens.
		holder.imgview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = (Integer) convertView.getTag();
				String path = MyXmppManager.getPathFromDB(index);// 根据对应数据的id查询到文件的对应路径
				// The last three characters of the path choose the action. "amr" or "mp4" is
				// played, and anything else is decoded as an image and shown in the dialog. A path
				// shorter than three characters makes substring throw.
				if (path.substring(path.length() - 3).equalsIgnoreCase("amr") || path.substring(path.length() - 3).equalsIgnoreCase("mp4")) {// 根据语音文件或视频文件的路径播放音频文件或视频文件
					ImageUtiles.playMedia(path);
				} else {
					Bitmap bmBitmap = ImageUtiles.getImgFromPath(path);// 根据图片的路径获取bitmap
					showCustomDialog(mContext, bmBitmap);
				}
			}
		});
		return holder;
	}

}
