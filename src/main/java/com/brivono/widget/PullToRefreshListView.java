/*
 * Supplies a ListView with the platform list id as the refreshable view of PullToRefreshBase, and
 * decides from the list's scroll position whether a pull counts as ready.
 */
package com.brivono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new ListView(context);
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView lv = getRefreshableView();
		// A hidden or empty list has nothing scrolled away, so a pull is allowed at once.
		if (lv.getVisibility() != View.VISIBLE || lv.getChildCount() == 0) {
			return true;
		}
		// Otherwise the first row must be showing and its top not above the top padding: with
		// padding 0, top 0 is ready and top -5 is not.
		return lv.getFirstVisiblePosition() == 0
				&& lv.getChildAt(0).getTop() >= lv.getPaddingTop();
	}
}

