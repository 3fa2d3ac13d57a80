/*
 * Lists child user accounts from the list passed in, reusing row views through a ViewHolder kept
 * as the view tag. The Boolean passed in picks the label style. Member mode shows "成员" plus the
 * last two characters of the user id. Device mode shows "设备" plus a two-digit, one-based position.
 * Both modes show the nickname beside the label.
 */
package com.brivono.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torrelia.location.R;
import com.brivono.process.ResponseSearchChildUserApp;

import java.util.List;

public class SubAccountListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * This list backs the count, item and label lookups. Changes to it show only after the adapter
	 * is told the data changed.
	 */
	private List<ResponseSearchChildUserApp.ChildUser> list;
	private ListView listView;
	private Activity activity;
	/**
	 * This is unboxed in getView, so a null value there throws. true selects member labels, and
	 * false selects device labels.
	 */
	private Boolean mType;

	public SubAccountListViewAdapter(Activity activity,
			List<ResponseSearchChildUserApp.ChildUser> list, ListView listView,Boolean btype) {
		super();
		this.activity = activity;
		this.list = list;
		this.listView = listView;
		mInflater = activity.getLayoutInflater();
		mType = btype;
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
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.list_item_sub_account_row,
					null);

			holder.itemLayout = (LinearLayout) convertView
					.findViewById(R.id.id_list_item_group_linearlayout);
			holder.itemTxtUserid = (TextView) convertView
					.findViewById(R.id.id_list_item_txt_sub_account_userid);
			holder.itemTxtNikename = (TextView) convertView
					.findViewById(R.id.id_list_item_txt_sub_account_nikename);

			// The holder is stored as the tag so recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (mType)
		{
			// For example, userid "u1007" gives "07", which is shown as "成员07". An id shorter than
			// two characters makes substring throw.
			String userExtra = list.get(position).getUserid().substring(list.get(position).getUserid().length() - 2);
			String userName = String.format("成员%s",userExtra);
			
			holder.itemTxtUserid.setText(userName);
			holder.itemTxtNikename.setText(list.get(position).getNikename());
		}
		else
		{
			// Position 0 shows "设备01" and position 11 shows "设备12". The label depends only on list
			// order, not on the user's data.
			String userName = String.format("设备%02d", position + 1);

			holder.itemTxtUserid.setText(userName);
			holder.itemTxtNikename.setText(list.get(position).getNikename());
		}

		return convertView;
	}

	class ViewHolder {
		LinearLayout itemLayout;
		TextView itemTxtUserid;
		TextView itemTxtNikename;
	}
}
