/*
 * Shows a static about screen under a title header whose back arrow, and the system back key,
 * close the activity.
 */
package com.brivono.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrelia.location.R;

public class AboutActivity extends Activity{
	
	private TextView txtTitle;
	private ImageView btnBack;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_menu_more_about);
		
		txtTitle=(TextView)findViewById(R.id.id_activity_title_header_title_txt);
		btnBack=(ImageView)findViewById(R.id.id_activity_title_header_back);
		
		txtTitle.setText(R.string.menu_more_about);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
    /**
     * Routes the back key through the header arrow's click listener, so both exits end in the same
     * finish() call.
     */
    public void onBackPressed() 
    {
        btnBack.performClick();
    }

}
