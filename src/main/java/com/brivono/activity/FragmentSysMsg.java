/*
 * Lists the stored system messages, newest first, in a list that shows a tip view when it has no
 * rows. The rows are loaded through an AsyncQueryHandler on SysMsgProvider, and the returned
 * cursor is handed to SysMsgListViewAdapter. The adapter owns that cursor until onDestroyView
 * swaps in null.
 */
package com.brivono.activity;

import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.torrelia.location.R;
import com.brivono.adapter.SysMsgListViewAdapter;
import com.brivono.db.SysMsgProvider;

/**
 * 系统消息
 */
public class FragmentSysMsg extends Fragment {
	/**
	 * The same three columns are both queried and passed to the adapter, so the two must stay in
	 * step.
	 */
	private static final String[] PROJECTION_FROM = new String[] { "_id", "timesend", "content" };
	private ListView sysMsgLV;

	public FragmentSysMsg() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_map_family_sysmsg, container,
				false);
		sysMsgLV = (ListView) view.findViewById(R.id.id_family_sysmsg_listview);
		sysMsgLV.setEmptyView(view.findViewById(R.id.id_family_sysmsg_listview_tip));
		// The insert of a just pushed message runs on the same worker thread, so it is listed.
		new AsyncQueryHandler(getActivity().getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				// The fragment may have been detached while the query ran. No adapter will then
				// take the cursor, so it is closed here.
				if (getActivity() == null) {
					cursor.close();
					return;
				}
				sysMsgLV.setAdapter(new SysMsgListViewAdapter(getActivity(), cursor, PROJECTION_FROM));
			}
		}.startQuery(0, null, SysMsgProvider.CONTENT_URI, PROJECTION_FROM, null, null, "_id DESC");
		return view;
	}

	@Override
	public void onDestroyView() {
		// changeCursor(null) closes the adapter's cursor. The check skips views destroyed before
		// the query returned.
		if (sysMsgLV.getAdapter() != null) {
			((CursorAdapter) sysMsgLV.getAdapter()).changeCursor(null);
		}
		super.onDestroyView();
	}
}
