/*
 * Shows system messages from a cursor. Each row has the launcher icon, the content column and a
 * short time string that TimeUtil builds from the timesend milliseconds. getView moves the cursor
 * to the row, reads its columns, and binds them into a ViewHolder. buildHolder runs only for
 * freshly inflated views, and recycled views reuse the holder stored in their tag.
 */
package com.brivono.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.torrelia.location.R;
import com.brivono.util.TimeUtil;

public class SysMsgListViewAdapter extends SimpleCursorAdapter {
	private static final int DELAY_NEWMSG = 2000;
	private Context mContext;
	private LayoutInflater mInflater;

	public SysMsgListViewAdapter(Context context, Cursor cursor,
			String[] from) {
		super(context, 0, cursor, from, null);
		
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor = getCursor();
		// The cursor must be moved to the row before its columns are read. Columns are looked up
		// by name on each call.
		cursor.moveToPosition(position);
		
		// timesend is read here as a long holding milliseconds and formatted by TimeUtil before
		// binding.
		long dateMilliseconds = cursor.getLong(cursor.getColumnIndex("timesend"));
		int _id = cursor.getInt(cursor.getColumnIndex("_id"));
		String date = TimeUtil.getTimeCharacterShort(dateMilliseconds);
		String message = cursor.getString(cursor.getColumnIndex("content"));
		
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_sysmsg_row, parent, false);
			viewHolder = buildHolder(convertView,position);
			// The tag holds the holder, so the else branch can cast it back directly.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		bindViewData(viewHolder, date, message);
		return convertView;
	}

	private void bindViewData(ViewHolder holder, String date, String message) {
		// A row is bound only when date is non-null. A null message shows as empty text.
		if( null != date ){
			holder.avatar.setBackgroundResource(R.drawable.ic_launcher);
			holder.content.setText(message);// 绑定消息内容
			holder.time.setText(date);// 绑定时间数据
		}
	}

	private ViewHolder buildHolder(final View convertView, final int position) {
		ViewHolder holder = new ViewHolder();
		holder.content = (TextView) convertView.findViewById(R.id.family_sysmsg_context);
		holder.time = (TextView) convertView.findViewById(R.id.family_sysmsg_item_timetext);
		// The holder caches the three views that bindViewData writes.
		holder.avatar = (ImageView) convertView.findViewById(R.id.family_sysmsg_item_headimg);
		return holder;
	}
	
	private static class ViewHolder {
		ImageView avatar;
		TextView content;
		TextView time;
	}

}
