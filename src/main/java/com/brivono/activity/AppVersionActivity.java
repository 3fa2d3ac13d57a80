/*
 * Shows the app's version string and a code stored in preferences, and on request asks the server
 * whether a newer build exists. The check button reads the logged-in user id, and checkLastVersion
 * fills in the server address and IMEI from preferences when the application object holds none,
 * builds a query URL and queues a Volley request tagged with TAG. A reply status of "1" opens a
 * two-button dialog whose confirm button starts a service with the download URL; any other status
 * shows the reply's description in a toast. Pressing back cancels every request carrying TAG
 * before finishing.
 */
package com.brivono.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.process.NetVersionCheckResponse;
import com.brivono.process.ResponseVersionCheckApp;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;
import com.brivono.widget.PopupDialog;

import java.util.HashMap;
import java.util.Map;

public class AppVersionActivity  extends Activity{
	
	/**
	 * Tagging requests with this name lets the back button cancel exactly the requests this screen
	 * queued.
	 */
	private static final String TAG = "AppVersionActivity";
	
	private ImageView btnBack;
	private TextView  txtTitle;
	private Button checkVersion;
	private LocationApplication locapplication;
	
	
	/**
	 * The confirm listener reads the download URL from this field after onResponse has returned,
	 * so the reply must outlive the callback.
	 */
	private ResponseVersionCheckApp versionResponse;
	private PopupDialog popVersionUpgrade;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_menu_more_version);
		
		locapplication=LocationApplication.getInstance();
		
		txtTitle=(TextView)findViewById(R.id.id_activity_title_header_title_txt);
		btnBack=(ImageView)findViewById(R.id.id_activity_title_header_back);
		
		txtTitle.setText(R.string.menu_more_version);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling before finish stops a late reply from building a dialog or toast for
				// a screen that is already closed.
				locapplication.reqQueue.cancelAll(TAG);
				finish();
			}
			
		});	
		
		//显示当前版本号
		final String versionCount="2.5.0";
		TextView versionCountTxt=(TextView)findViewById(R.id.id_version_count);
		// versionCount is final so the click listener can capture it; the same string that is
		// displayed is sent to the server as the version parameter.
		versionCountTxt.setText(versionCount);
		
		PreferenceUtil preUtil=PreferenceUtil.getInstance(this);
		TextView versionSICount=(TextView)findViewById(R.id.id_version_cv_count);
		versionSICount.setText(preUtil.getSICode());
		
		//版本检查
		checkVersion=(Button)findViewById(R.id.id_version_app_check);
		checkVersion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user id is read from the application's session at tap time, not when the
				// screen opens.
				String userid=locapplication.getResponseUserinfo().getUserid();
				checkLastVersion(userid,versionCount);
			}
		});
	}
	
	
	@Override
	public void onBackPressed() {
		// Routing back through the header button gives both exits the same request cancel.
		btnBack.performClick();
	}	
	
	private void checkLastVersion(String userid,String version){
		String serverIP=locapplication.getSeverIP();
		String imei=locapplication.getIMEI();
		//如果为空，重新从配置文件中获取
		if(Utils.StringIsEmpty(serverIP)){
			serverIP=PreferenceUtil.getInstance(this).getServerIP();
			// Writing the preference value back to the application object lets later calls skip
			// the preference read; the IMEI below is handled the same way.
			locapplication.setSeverIP(serverIP);
		}
		if(Utils.StringIsEmpty(imei)){
			imei=PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		
		Map<String, String> requestMap=new HashMap<String, String>();		
		requestMap.put("output", "xml");
		requestMap.put("userid", userid);
		requestMap.put("version", version);
		requestMap.put("system", "android");
		requestMap.put("imei", imei);			
		//获取地址
		StringBuffer requestString=new StringBuffer();		
		// The path is joined to serverIP directly, so serverIP must already hold the scheme and
		// host without a trailing slash.
		requestString.append(serverIP + "/proUpgradeApp.action");
		requestString.append(Utils.Map2String(requestMap));
		
		String url=requestString.toString();
		NetVersionCheckResponse request = new NetVersionCheckResponse(
				url,
				null,
				new Response.Listener<ResponseVersionCheckApp>() {
					@Override
					public void onResponse(ResponseVersionCheckApp response) {
						versionResponse=response;
						// Only a status of "1", in any letter case, means an upgrade exists; every
						// other value, null included, falls to the toast branch.
						if("1".equalsIgnoreCase(versionResponse.getStatus())){
							// A new dialog is built on each positive reply, so repeated taps
							// create separate dialogs.
							popVersionUpgrade=new PopupDialog(AppVersionActivity.this);
			
							LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							RelativeLayout layout = (RelativeLayout) inflater.inflate(	
									R.layout.popup_view_message_two_button, null);
							popVersionUpgrade.setDialogView(layout);
							popVersionUpgrade.setDialogTitle(R.string.dialog_title_hint);	
											
							// In this layout the message view shows the server's description, the
							// ok view starts the upgrade and the cancel view only closes the
							// dialog.
							TextView message=(TextView)layout.findViewById(R.id.id_account_del_childuser_message);
							TextView btnDelOk=(TextView)layout.findViewById(R.id.id_account_del_childuser_ok);
							TextView btnDelCancel=(TextView)layout.findViewById(R.id.id_account_del_childuser_cancel);			
							message.setText(versionResponse.getDescribe());
							
							btnDelOk.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									popVersionUpgrade.dismiss();
									Intent intent=new Intent();  
									// The service is found by action string alone and receives the
									// download URL under the extra "url".
									intent.setAction("com.Version.UpGrade");						
									intent.putExtra("url", versionResponse.getUploadUrl());					
									startService(intent);					
								}							
							});			
							//取消监听（关闭popwindow）
							btnDelCancel.setOnClickListener(new View.OnClickListener() {					
								@Override
								public void onClick(View v) {	
									popVersionUpgrade.dismiss();
								}
							});		
							popVersionUpgrade.show();			
						}else{
							Toast.makeText(AppVersionActivity.this, versionResponse.getDescribe(), Toast.LENGTH_LONG).show();
						}
					}
				},new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Reached on a network error or after all retries time out.
						Toast.makeText(AppVersionActivity.this, 
								"获取版本更新信息:"+getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
					}
				});
		// Volley starts with a 3000 ms timeout and allows 2 retries; with multiplier 1 each retry
		// doubles the timeout, so tries wait 3 s, 6 s and 12 s before the error listener runs.
		RetryPolicy policy=new DefaultRetryPolicy(3000,2 ,1f); 
		request.setRetryPolicy(policy);
		request.setTag(TAG);
		
		locapplication.reqQueue.add(request);
	}
}
