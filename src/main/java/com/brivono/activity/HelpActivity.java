/*
 * Shows the help centre screen: a header whose title comes from a string resource, a back arrow
 * that closes the screen, and a button that opens the phone dialer with the help number taken from
 * resources. The back key reuses the arrow's click handler.
 */
package com.brivono.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrelia.location.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助中心
 * 
 */
public class HelpActivity extends Activity {

    private TextView txtTitle;
    private ImageView btnBack;

    private ExpandableListView epListView;

    private ExpandableListAdapter epListAdapter;
    
    private Button btnTel;

    // 一级数据，group数据
    private static String[] strTit = new String[] { "爱家定位功能介绍", "如何创建和登录家庭群",
            "爱家定位精度怎么样", "点击拨打免费客服电话", };

    // 二级数据，child数据
    private List<String> strChild = new ArrayList<String>();

    // 扩展列表的项目数
    private int intExpandNum = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_menu_more_help);
        
        txtTitle = (TextView) findViewById(R.id.id_activity_title_header_title_txt);
        btnBack = (ImageView) findViewById(R.id.id_activity_title_header_back);
        
        txtTitle.setText(R.string.menu_more_help);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        
        btnTel = (Button) findViewById(R.id.id_help_location_tel_btn);
        
        btnTel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_DIAL only fills in the dialer and leaves placing the call to the user, so
                // this screen needs no call permission. The resource string must be a form that
                // both Uri.parse and the dialer accept.
                Uri uri = Uri.parse(getString(R.string.menu_more_help_tel));
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);

            }
        });
        
        
    }

    @Override
    public void onBackPressed() {
        // Sends the back key through the arrow's listener, so both ways out run the same finish
        // call.
        btnBack.performClick();
    }

}
