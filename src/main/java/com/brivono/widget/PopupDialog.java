/*
 * A styled dialog whose title and content view are collected through chained setters and applied
 * once, when the dialog is created. Set them before the first show.
 */
package com.brivono.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torrelia.location.R;

public class PopupDialog extends Dialog {
	private String mTitle;
	private View mContentView;

	public PopupDialog(Context context) {
		super(context, R.style.PopupDialog);
	}

	public PopupDialog setDialogTitle(String title) {
		mTitle = title;
		return this;
	}

	public PopupDialog setDialogTitle(int id) {
		mTitle = getContext().getResources().getString(id);
		return this;
	}

	public PopupDialog setDialogView(View view) {
		mContentView = view;
		return this;
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.popup_dialog_view);
		super.onCreate(savedInstanceState);
		TextView tv = (TextView) findViewById(R.id.dialog_title);
		if (tv != null) {
			// A null title leaves the title view empty.
			tv.setText(mTitle);
		}
		if (mContentView != null) {
			FrameLayout v = (FrameLayout) findViewById(R.id.dialog_content_area);
			// Clearing the content area first leaves the supplied view as its only child.
			v.removeAllViews();
			v.addView(mContentView);
		}
	}

}
