/*
 * Stacks every row an adapter gives in a vertical layout, with no scrolling and no view recycling.
 * It does not observe the adapter, so callers must call notifyLayoutView after the data changes.
 */
package com.brivono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class LinearLayoutForListView extends LinearLayout {
	private BaseAdapter mAdapter;
	private OnClickListener mOnClickListener;

	public LinearLayoutForListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(BaseAdapter adapter) {
		mAdapter = adapter;
		notifyLayoutView();
	}

	public void setOnclickLinstener(OnClickListener listener) {
		mOnClickListener = listener;
		notifyLayoutView();
	}

	// Child i is always the row of adapter item i.
	public void notifyLayoutView() {
		removeAllViews();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// convertView is null, so each rebuild inflates fresh rows; removeAllViews above keeps
			// old rows from piling up.
			View v = mAdapter.getView(i, null, this);
			if (mOnClickListener != null) {
				// All rows share one listener, which has to tell rows apart from the clicked view.
				v.setOnClickListener(mOnClickListener);
			}
			addView(v, i);
		}
	}
}
