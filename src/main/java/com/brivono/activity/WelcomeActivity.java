/*
 * Shows the six guide pages in a WelcomeGallery, with a row of dots below it that marks the
 * current page. The dots are built in code, one per page. The gallery's selection listener calls
 * showPoint to light the dot at the selected position. The exit button just finishes the activity.
 */
package com.brivono.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrelia.location.R;
import com.brivono.widget.WelcomeGallery;

/**
 * 首次启动的引导页
 */
public class WelcomeActivity extends Activity {
	private static final int[] PAGES = { R.drawable.welcome_page_1,
			R.drawable.welcome_page_2, R.drawable.welcome_page_3,
			R.drawable.welcome_page_4, R.drawable.welcome_page_5,
			R.drawable.welcome_page_6 };
	/**
	 * One dot for each page, matched by index.
	 */
	private ImageView[] points = new ImageView[PAGES.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_menu_more_welcome);
		WelcomeGallery gallery = (WelcomeGallery) findViewById(R.id.id_menu_more_welcome_gallery);
		// 页码圆点放在画廊下方
		LinearLayout pointLL = new LinearLayout(this);
		pointLL.setGravity(Gravity.CENTER);
		for (int i = 0; i < PAGES.length; i++) {
			points[i] = new ImageView(this);
			// Padding in pixels around each dot.
			points[i].setPadding(6, 12, 6, 12);
			pointLL.addView(points[i]);
		}
		((ViewGroup) gallery.getParent()).addView(pointLL, 1);
		gallery.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public Object getItem(int position) {
				return PAGES[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled page views are reused, and only their image is changed.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.item_welcome_gallery, parent, false);
				}
				((ImageView) convertView.findViewById(R.id.id_single_img_detail))
						.setImageResource(PAGES[position]);
				return convertView;
			}
		});
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Swiping to a page selects it, and that page's dot is lit.
				showPoint(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Lights the first dot right away, so the row is never blank before the first selection.
		showPoint(0);
		findViewById(R.id.id_menu_more_welcome_exit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	private void showPoint(int position) {
		for (int i = 0; i < points.length; i++) {
			// Exactly one dot is white, and with a position outside the range all stay gray.
			points[i].setImageResource(i == position ? R.drawable.white_point
					: R.drawable.gray_point);
		}
	}
}
