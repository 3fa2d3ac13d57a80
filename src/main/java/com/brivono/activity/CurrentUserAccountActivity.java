/*
 * Builds a read-only account summary from the logged-in user held by the application object and
 * shows it as five expandable groups, each a label with a single value. With no user it opens
 * LoginWaitActivity and stops. The user id is split so that all but its last two characters give
 * the group number and the last two give the role: "00" is the administrator, any other pair a
 * numbered member. Expanding one group collapses the others, so at most one stays open.
 */
package com.brivono.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.adapter.MoreInfoExpandListViewAdapter;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class CurrentUserAccountActivity extends Activity {
		
	private ExpandableListView epListView;
	
	private ExpandableListAdapter epListAdapter;
	
	//标题内容
	private static String[] strTit={"家庭群号","成员身份","昵称","家庭群类型","会员有效期"};
	//儿子内容
	private List<String> strChild=new ArrayList<String>();
	//可以展开的个数
	private int intExpandNum=5;
	
	private ImageView headImgView;
	
	private LocationApplication locapplication;
	private TextView  txtTitle;
	private ImageView btnBack;
	private LoginResponseUserInfo userInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_more_info);
		
		locapplication=LocationApplication.getInstance();
		
		txtTitle=(TextView)findViewById(R.id.id_activity_title_header_title_txt);
		btnBack=(ImageView)findViewById(R.id.id_activity_title_header_back);
		
		txtTitle.setText(R.string.menu_more_current_user_info);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});	
		headImgView=(ImageView)this.findViewById(R.id.id_moreinfo_expand_image);
		//显示通用信息
		userInfo=LocationApplication.getInstance().getResponseUserinfo();
		// finish and return keep the rest of onCreate from running with a null user.
		if(userInfo==null){
			Intent intent =new Intent(); 
			intent.setClass(this, LoginWaitActivity.class);
			this.startActivity(intent); // 此处是跳转
			finish();
			return;
		}
		//首先显示头像
		String userHead=userInfo.getHeadImg();
		int indexHead=0;
		if(Utils.StringIsNotEmpty(userHead)){ //如果头像不为空
			// The head image is stored as a numeric index; an empty value falls back to index 0.
			indexHead=Integer.valueOf(userHead);
		}
		headImgView.setImageResource(locapplication.getHeadImgIndex(indexHead));
		String userId=userInfo.getUserid();
		// For the id "12345603", userSet is "123456" and userExtra is "03", which gives the role
		// "成员3" (member 3); the id needs at least two characters.
		String userExtra=userId.substring(userId.length()-2);
		String userSet=userId.substring(0, userId.length()-2);
		strChild.add(userSet);
		if("00".equalsIgnoreCase(userExtra)){
			strChild.add("管理员");
		}else{
			strChild.add(String.format("成员%d", Integer.valueOf(userExtra)));
		}
		strChild.add(userInfo.getNikename());		
		
		String dateType=userInfo.getDatatype();
		// A datatype of "0" is free and "1" is VIP; any other value adds an empty string so the
		// five positions stay aligned.
		if("0".equalsIgnoreCase(dateType)){
			strChild.add(getString(R.string.menu_more_current_user_account_free_type));
		} else if("1".equalsIgnoreCase(dateType)){
			strChild.add(getString(R.string.menu_more_current_user_account_vip_type));
		}else{
			strChild.add("");
		}	

		//添加有效期天数
		String validDateNum=userInfo.getValiddate();
		if(Utils.StringIsEmpty(validDateNum)){
			strChild.add("");
		}else if(Integer.parseInt(validDateNum)<1){
			strChild.add(getString(R.string.menu_more_current_user_vip_description_over));
		}else{
			strChild.add(String.format(getString(R.string.menu_more_current_user_vip_description_content), validDateNum));
		}
		
		String[] strTemp=strChild.toArray(new String[intExpandNum]);

		// Each value is wrapped as a one-child group so the adapter can pair it with the matching
		// label in strTit.
		String[][] res={{strTemp[0]},{strTemp[1]},{strTemp[2]},{strTemp[3]},{strTemp[4]}};
		
		epListView=(ExpandableListView)findViewById(R.id.id_moreinfo_expand_listview);
		
		// Passing null hides the default expand arrow.
		epListView.setGroupIndicator(null);
		epListAdapter=new MoreInfoExpandListViewAdapter(this, strTit, res,true);
		epListView.setAdapter(epListAdapter);
		//展开时收起其他分组
		epListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Collapsing every other index after an expand keeps a single group open.
				for(int i=0;i<epListAdapter.getGroupCount();i++){  
		            if(groupPosition!=i){  
		            	epListView.collapseGroup(i);  
                    }  
                } 
				
			}
		});

	}
	

	@Override
	public void onBackPressed() {
		// Back behaves the same as the header's back button.
		btnBack.performClick();
	}
}
