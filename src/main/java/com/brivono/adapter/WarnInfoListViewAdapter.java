/*
 * Renders history warning entries from the list passed in. Each row shows an icon chosen by
 * warning type, then the nickname, fence name, time, alert content and address. Row views are
 * recycled through a ViewHolder kept as the tag, and every field is rewritten on each bind.
 */
package com.brivono.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrelia.location.R;
import com.brivono.process.ResponseHistoryWarnUserApp;

import java.util.List;

public class WarnInfoListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Positions map one-to-one onto this list for the count, item and binding.
	 */
	private List<ResponseHistoryWarnUserApp.HistoryWarn> list;
	private ListView listView;
	private Activity activity;

	public WarnInfoListViewAdapter(Activity activity,
			List<ResponseHistoryWarnUserApp.HistoryWarn> list, ListView listView) {
		super();
		this.activity = activity;
		this.list = list;
		this.listView = listView;
		mInflater = activity.getLayoutInflater();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it shifts when entries are inserted or removed.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// This defers to BaseAdapter, which reports every row as enabled.
		return super.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();

			// With a null parent, the inflated root's layout attributes are not applied from a
			// parent. ListView then gives the row its own default layout params.
			convertView = mInflater.inflate(R.layout.list_item_warn_info_row,
					null);

			holder.itemLayout = (RelativeLayout) convertView
					.findViewById(R.id.id_list_item_group_linearlayout);
			holder.itemImgIcon = (ImageView) convertView
					.findViewById(R.id.id_list_item_icon_content_area);
			holder.itemTxtMessageNikename = (TextView) convertView
					.findViewById(R.id.id_list_item_txt_warn_info_message_nikename);
			holder.itemTxtMessageFenceNikename = (TextView) convertView
					.findViewById(R.id.id_list_item_txt_warn_info_message_fencenikename);
			holder.itemTxtMessageTime = (TextView) convertView
					.findViewById(R.id.id_list_item_txt_warn_info_message_time);
			holder.itemTxtMessageContent = (TextView) convertView
					.findViewById(R.id.id_list_item_txt_warn_info_message_content);
			holder.itemTxtMessageAddress = (TextView) convertView
					.findViewById(R.id.id_list_item_txt_warn_info_message_address);

			// The tag holds the holder, which the else branch casts back on reuse.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Type "1" gets the highlighted icon and "2" the normal one. Any other value clears the
		// icon a recycled row may still show.
		if ("1".equalsIgnoreCase(list.get(position).getType()))
		{
			holder.itemImgIcon.setImageResource(R.drawable.icon_warn_info_highlight);
		}
		else if ("2".equalsIgnoreCase(list.get(position).getType()))
		{
			holder.itemImgIcon.setImageResource(R.drawable.icon_warn_info_normal);
		}
		else
		{
			holder.itemImgIcon.setImageDrawable(null);
		}

		// All five texts are set on every bind, so a recycled row never keeps the previous entry's
		// values.
		holder.itemTxtMessageNikename.setText(list.get(position).getNikename());
		holder.itemTxtMessageFenceNikename.setText(list.get(position).getFenceNikename());
		holder.itemTxtMessageTime.setText(list.get(position).getTime());
		holder.itemTxtMessageContent.setText(list.get(position).getAlertcentent());
		holder.itemTxtMessageAddress.setText(list.get(position).getAddress());

		return convertView;
	}

	/**
	 * This caches one row's child views so binding avoids repeated findViewById calls. itemLayout
	 * is looked up but not written during binding.
	 */
	class ViewHolder {
		RelativeLayout itemLayout;
		ImageView itemImgIcon;
		TextView itemTxtMessageNikename;
		TextView itemTxtMessageFenceNikename;
		TextView itemTxtMessageTime;
		TextView itemTxtMessageContent;
		TextView itemTxtMessageAddress;
	}
}
