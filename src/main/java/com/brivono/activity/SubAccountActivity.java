/*
 * Shows the current user's sub-accounts in a list, loading them from the server when the screen is
 * created. onCreate binds an adapter to a list that this class owns, then calls getChildUser with
 * the logged-in user's id if one is cached in the application. getChildUser builds a query URL and
 * queues a Volley request on the application's shared queue. A success response replaces the
 * list's contents and posts a message to mHandler, which tells the adapter to redraw. Some status
 * codes instead send the user back to the login screen.
 */
package com.brivono.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.adapter.SubAccountListViewAdapter;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.process.NetSearchChildUserApp;
import com.brivono.process.ResponseSearchChildUserApp;
import com.brivono.util.LogClass;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 子账号管理界面，显示所有子账号信息
 */
public class SubAccountActivity extends Activity {
	private final static String TAG = "SubAccountActivity";
	private ListView subAccountList;
	private Button addSubAccount;
	private List<ResponseSearchChildUserApp.ChildUser> childUserList;
	private SubAccountListViewAdapter adapter;
	
	private LocationApplication locapplication;
	private final static int REFRESH_SUCCESS =  1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sub_account_manager);
		locapplication = LocationApplication.getInstance();
		
		subAccountList = (ListView)findViewById(R.id.id_account_sub_subaccount_listview);
		addSubAccount = (Button)findViewById(R.id.id_account_sub_add_sub_account);
		childUserList = new ArrayList<ResponseSearchChildUserApp.ChildUser>();
		// The adapter receives the same list instance that the response callback later clears and
		// refills, so the data must be changed in place and never replaced.
		adapter = new SubAccountListViewAdapter(SubAccountActivity.this, childUserList, subAccountList, true);
		subAccountList.setAdapter(adapter);
		TextView tView=new TextView(SubAccountActivity.this);
		tView.setText(R.string.account_sub_empty);
		subAccountList.setEmptyView(tView);
		LoginResponseUserInfo myUserInfo = locapplication.getResponseUserinfo();
		// With no cached login info, no request is sent and the list stays on its empty view.
		if (null != myUserInfo) {
			getChildUser(myUserInfo.getUserid());
		} else {
			LogClass.WriteLogToSdCard(TAG, "user info is null");
		}
	}

	private void getChildUser(String userid) {
		String serverIp = locapplication.getSeverIP();
		String strImeiNum = locapplication.getIMEI();
		// The server address and IMEI are read from the application first; when either is empty,
		// the stored preference is used and written back to the application for later calls.
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(SubAccountActivity.this).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		if (Utils.StringIsEmpty(strImeiNum)) {
			strImeiNum = PreferenceUtil.getInstance(SubAccountActivity.this).getPhoneImei();
			locapplication.setIMEI(strImeiNum);
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("imei", strImeiNum);

		StringBuffer url_buffer = new StringBuffer();
		// The query string from Map2String is appended directly after the action path.
		url_buffer.append(serverIp + "/selectChildUserApp.action");
		url_buffer.append(Utils.Map2String(map));
		String url = url_buffer.toString();
		NetSearchChildUserApp netSearchChildUserApp = new NetSearchChildUserApp(url, null,
				new Response.Listener<ResponseSearchChildUserApp>() {

					@Override
					public void onResponse(ResponseSearchChildUserApp response) {
						// Status "1" means success. The loop copies each child user into the
						// shared list, which drops any earlier entries.
						if ("1".equalsIgnoreCase(response.getStatus())) {
							List<ResponseSearchChildUserApp.ChildUser> childuserlist = response.getChildUserList();
							childUserList.clear();
							for(int i = 0; i < childuserlist.size(); i++){
								ResponseSearchChildUserApp.ChildUser childUser = childuserlist.get(i);
								childUserList.add(childUser);
							}
							Message m = new Message();
							m.what = REFRESH_SUCCESS;
							mHandler.sendMessage(m);
						} else if ("-1".equalsIgnoreCase(response.getStatus())) {
							Toast.makeText(SubAccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							PreferenceUtil.getInstance(getApplicationContext()).clearUserIdInfo();
							Intent intentLog = new Intent();
							intentLog.setClass(SubAccountActivity.this, LoginActivity.class);
							startActivity(intentLog);
							Intent service = new Intent();
							service.setAction("com.RequestInfo.SERVICE");
							stopService(service);
							finish();
						} else if ("11".equalsIgnoreCase(response.getStatus())) {
							Toast.makeText(SubAccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							Intent intentLog = new Intent();
							intentLog.setClass(SubAccountActivity.this, LoginActivity.class);
							startActivity(intentLog);
							finish();
						} else {
							Toast.makeText(SubAccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(SubAccountActivity.this, "获取所有子账号信息:" + getResources().getString(R.string.net_error),
								Toast.LENGTH_LONG).show();
					}
				});
		// With a 3000 ms initial timeout, 2 retries and a multiplier of 1.0, Volley allows up to
		// three attempts, each timeout growing by its own length: 3000, 6000 and 12000 ms.
		RetryPolicy mPolicy = new DefaultRetryPolicy(3000, 2, 1.0f);
		netSearchChildUserApp.setRetryPolicy(mPolicy);
		locapplication.reqQueue.add(netSearchChildUserApp);
	}
	
	/**
	 * Receives REFRESH_SUCCESS after the list has been refilled and redraws it; any other message
	 * is ignored.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_SUCCESS:
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
