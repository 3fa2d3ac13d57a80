/*
 * Renders each LocShareInfo as a row with its nickname and a checkbox bound to the item's checked
 * flag. The list is kept by reference, so ticking a box changes the caller's LocShareInfo objects
 * directly. Callers read the selection back from those objects.
 */
package com.brivono.adapter;

import java.util.List;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brivono.date.LocShareInfo;
import com.torrelia.location.R;

public class LocShareSubaccountListViewAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final List<LocShareInfo> mList;

	public LocShareSubaccountListViewAdapter(Activity activity, List<LocShareInfo> list,
			ListView listView) {
		mInflater = LayoutInflater.from(activity);
		mList = list;
	}

	@Override
	public int getCount() {
		// Reflects the current size of the shared list, so callers that add items must call
		// notifyDataSetChanged.
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// Row: LinearLayout > LinearLayout > (TextView, CheckBox); callers cast exactly this.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_loc_share_row, parent, false);
		}
		final LocShareInfo info = mList.get(position);
		TextView txt = (TextView) convertView.findViewById(R.id.id_list_item_txt_loc_share);
		CheckBox box = (CheckBox) convertView.findViewById(R.id.id_list_item_checkbox_loc_share);
		txt.setText(info.getNikename());
		// A recycled row still holds the listener of its previous item. It is removed before
		// setChecked, or setting the box would write this item's state into that other item.
		box.setOnCheckedChangeListener(null);
		box.setChecked(info.isChecked());
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				info.setChecked(isChecked);
			}
		});
		return convertView;
	}
}
