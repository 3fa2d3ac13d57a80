/*
 * A row of an icon and a text label, inflated from a layout, where showing or hiding the icon also
 * enables or disables the whole row.
 */
package com.brivono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrelia.location.R;

public class ConfigureTextView extends LinearLayout {
	private ImageView configureImg;
	private TextView configureTxt;

	public ConfigureTextView(Context context) {
		super(context);

	}

	/**
	 * Only this constructor inflates the layout and binds the two child views that the setters and
	 * the getter use.
	 */
	public ConfigureTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.layout_configure_textview, this);
		configureImg = (ImageView) findViewById(R.id.id_configure_icon);
		configureTxt = (TextView) findViewById(R.id.id_configure_txt);
	}

	public void setShowConfigure(boolean isShow) {
		if (isShow) {
			configureImg.setVisibility(View.VISIBLE);
			setEnabled(true);
		} else {
			// INVISIBLE keeps the icon's space, so the label does not shift when it is hidden.
			configureImg.setVisibility(View.INVISIBLE);
			setEnabled(false);
		}
	}

	public void setShowText(String text) {
		configureTxt.setText(text);
	}

	public String getShowText() {
		return configureTxt.getText().toString();
	}
}
