/*
 * The same row rendering as LocShareSubaccountListViewAdapter, built from a
 * LinearLayoutForListView. The layout argument is dropped and the parent gets null.
 */
package com.brivono.adapter;

import java.util.List;

import android.app.Activity;

import com.brivono.date.LocShareInfo;
import com.brivono.widget.LinearLayoutForListView;

public class LocShareSubaccountLinearViewAdapter extends LocShareSubaccountListViewAdapter {

	public LocShareSubaccountLinearViewAdapter(Activity activity, List<LocShareInfo> list,
			LinearLayoutForListView layout) {
		super(activity, list, null);
	}
}
