/*
 * A dialog that lists LoginGetUserInfo entries as single-choice rows, each with a checkbox.
 * mSelected holds the chosen position and starts from the constructor's value. onCreate builds the
 * layout and an inner adapter that reads mList and mSelected. A row tap stores its position and
 * redraws the rows. The end-title view calls the OK listener with BUTTON_POSITIVE and then
 * dismisses, and callers read the choice through getSelectItem.
 */
package com.brivono.widget;

import java.util.List;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brivono.date.LoginGetUserInfo;
import com.torrelia.location.R;

public class SingleChoicePopup extends Dialog {
	/**
	 * Rows whose nickname equals this value are reported as disabled and cannot be chosen.
	 */
	private static final String NOT_CREATED = "未创建";
	private final List<LoginGetUserInfo> mList;
	/**
	 * Position of the checked row; a value outside the list leaves no box checked.
	 */
	private int mSelected;
	private CharSequence mTitle;
	private DialogInterface.OnClickListener mOkListener;
	private ChoiceAdapter mAdapter;
	private TextView mTitleView;

	public SingleChoicePopup(Context context, List<LoginGetUserInfo> list, int selected) {
		super(context);
		mList = list;
		mSelected = selected;
	}

	@Override
	public void setTitle(CharSequence title) {
		// Kept so that onCreate can apply a title set before the view exists; once the view
		// exists, it is updated directly.
		mTitle = title;
		if (mTitleView != null) {
			mTitleView.setText(title);
		}
	}

	public void setOnOKButtonListener(DialogInterface.OnClickListener listener) {
		mOkListener = listener;
	}

	public int getSelectItem() {
		return mSelected;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout brings its own title view, so the window title is dropped; the request must
		// come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_login_extra_info_listview);
		super.onCreate(savedInstanceState);
		mTitleView = (TextView) findViewById(R.id.id_login_extra_info_dialog_title);
		mTitleView.setText(mTitle);
		ListView lv = (ListView) findViewById(R.id.id_login_extra_info_dialog_listView);
		mAdapter = new ChoiceAdapter();
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows the adapter reports as disabled do not take taps, so only selectable
				// positions land here.
				mSelected = position;
				mAdapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.id_login_extra_info_dialog_end_title).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener is optional; without one, the button only closes the
						// dialog.
						if (mOkListener != null) {
							mOkListener.onClick(SingleChoicePopup.this, DialogInterface.BUTTON_POSITIVE);
						}
						dismiss();
					}
				});
	}

	private class ChoiceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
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

		@Override
		public boolean areAllItemsEnabled() {
			// Makes the list ask isEnabled for each row instead of treating every row as
			// selectable.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return !NOT_CREATED.equals(mList.get(position).getNikename());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_item_login_extra_info_choice_row, parent, false);
			}
			LoginGetUserInfo user = mList.get(position);
			// Row views are recycled, so the enabled and checked states are set on every call, not
			// only on inflation.
			boolean enabled = isEnabled(position);
			TextView name = (TextView) convertView.findViewById(R.id.id_login_extra_item_textView);
			TextView desc = (TextView) convertView.findViewById(
					R.id.id_login_extra_item_description_textView);
			CheckBox box = (CheckBox) convertView.findViewById(R.id.id_login_extra_item_checkBox);
			name.setText(user.getNikename());
			desc.setText(user.getUserid());
			name.setEnabled(enabled);
			desc.setEnabled(enabled);
			box.setEnabled(enabled);
			box.setChecked(position == mSelected);
			return convertView;
		}
	}
}
