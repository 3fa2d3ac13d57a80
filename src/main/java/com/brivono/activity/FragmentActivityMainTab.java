/*
 * Hosts the main screen as four top tabs plus a row of three headers under the family tab. Each
 * tab or header swaps a new fragment into the realtabcontent container and marks which tab is
 * selected. onCreate restores the logged-in user info and sends the user to LoginWaitActivity
 * unless the role is "1" or "2". It then opens the last-location tab, fires the expiry-tip and
 * version-check requests, and follows intent extras that open the leave-message, warning or
 * system-message view. onResume refreshes the monitored-member list in LocationApplication, which
 * onclick(int) later reads to gate sharing and to open the history-path or rail-setting screens.
 */
package com.brivono.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.activity.FragmentLastLocation.MyLocListener;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.db.SysMsgProvider;
import com.brivono.process.NetExpReminderApp;
import com.brivono.process.NetMonitorUserApp;
import com.brivono.process.NetVersionCheckResponse;
import com.brivono.process.ResponseExpReminder;
import com.brivono.process.ResponseMonitorUserApp;
import com.brivono.process.ResponseMonitorUserApp.MonitorUser;
import com.brivono.process.ResponseSearchChildUserApp.ChildUser;
import com.brivono.process.ResponseVersionCheckApp;
import com.brivono.util.LogClass;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;
import com.brivono.widget.PopupDialog;
import com.brivono.xmpp.MyXmppManager;

import hy.moremenu.view.OnItemClickListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Besides Activity lifecycle work, the overrides onclick(int) and showAccMange serve the
 * implemented interfaces. The class's own View.OnClickListener onClick is empty, because every
 * view gets an anonymous listener instead.
 */
public class FragmentActivityMainTab extends FragmentActivity implements
		MyLocListener, OnItemClickListener,OnClickListener {

	/**
	 * Also used as the Volley request tag, so onDestroy can cancel the requests that carry it.
	 */
	private static final String TAG = "FragmentActivityMainTab";
	private LocationApplication locapplication;

	private FragmentLastLocation lastLocfragment;
	private FragmentFamilyLeaveMsg familyLeaveMsgfragment;
	private FragmentSysMsg sysMsgfragment;
	private FragmentWarnInfo warnfragment;
	private FragmentAccountManager accountfragment;
	private FragmentMoreMenu moreMenufragment;
	private FragmentManager fragmentManager;
	private LinearLayout familyLL;

	private ImageButton topLeaveMsg;
	private ImageButton topSysMsg;
	private ImageButton topWarnMsg;
	private LinearLayout topLeaveMsg_LL;
	private LinearLayout topSysMsg_LL;
	private LinearLayout topWarnMsg_LL;

	private LinearLayout topMenuLastLoc; // 上面菜单中的最后定位按钮
	private LinearLayout topMenuFamilyZone; // 上面菜单中的亲情圈按钮
	private LinearLayout topMenuAccountManager; // 上面菜单中的账号管理按钮
	private LinearLayout topMenuMore; // 上面菜单中的更多按钮

	/**
	 * Gap in milliseconds, 150000 by default. onCreate replaces it with the user's upmodeltime
	 * seconds times 1000, so "60" gives 60000. In this class it is only written to the log in
	 * onDestroy.
	 */
	private int UP_MODEL_GAP = 150000;

	private ContentResolver sysMsgResolver;

	public MyXmppManager xmppManager=null;
	/**
	 * Kept as a field because the upgrade dialog's OK listener reads getUploadUrl from it after
	 * onResponse has returned.
	 */
	private ResponseVersionCheckApp versionResponse;
	private PopupDialog popVersionUpgrade;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogClass.WriteLogToSdCard(TAG, "onCreate");
		locapplication = LocationApplication.getInstance();
		// remove title bar!
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_tab);

		// Resolver handed to the AsyncQueryHandler that writes a pushed system message further
		// down.
		sysMsgResolver = getContentResolver();

		familyLL = (LinearLayout) findViewById(R.id.id_family_tab_ll);

		topLeaveMsg_LL = (LinearLayout) findViewById(R.id.id_familyleavemsg_title);
		topSysMsg_LL = (LinearLayout) findViewById(R.id.id_familysysmsg_title);
		topWarnMsg_LL = (LinearLayout) findViewById(R.id.id_familywarnmsg_title);

		topLeaveMsg = (ImageButton) findViewById(R.id.id_familyleavemsg_title_ib);
		topSysMsg = (ImageButton) findViewById(R.id.id_familysysmsg_title_ib);
		topWarnMsg = (ImageButton) findViewById(R.id.id_familywarnmsg_title_ib);

		// Must run after the three header views are found and before the performClick calls on
		// them below, or those clicks would reach no listener.
		initTopListener();
		fragmentManager = getSupportFragmentManager();
		topMenuLastLoc = (LinearLayout) findViewById(R.id.id_map_buttom_last_location);
		topMenuFamilyZone = (LinearLayout) findViewById(R.id.id_map_buttom_warn_info);
		topMenuAccountManager = (LinearLayout) findViewById(R.id.id_map_buttom_account_manager);
		topMenuMore = (LinearLayout) findViewById(R.id.id_map_buttom_more);

		// Registers the four tab listeners; the topMenuLastLoc.performClick further down depends
		// on this having run first.
		setListeners();

		// 设置上报时间
		LoginResponseUserInfo uInfo = locapplication.getResponseUserinfo();
		// When the application holds no user info, it is reloaded from preferences and stored
		// back, so later calls such as getResponseUserinfo() in onResume see it.
		if (uInfo == null) {
			uInfo = PreferenceUtil.getInstance(this).getUpModelInfo();
			locapplication.setResponseUserinfo(uInfo);
		}

		// upmodeltime is read as whole seconds, so "60" becomes 60000 ms. An empty value keeps the
		// 150000 default, and a non-numeric one makes Integer.valueOf throw NumberFormatException.
		String szupmodel = uInfo.getUpmodeltime();
		if (Utils.StringIsNotEmpty(szupmodel)) {
			UP_MODEL_GAP = Integer.valueOf(szupmodel) * 1000;
		}

		// Only role types "1" and "2" stay on this screen, and only "1" sees the account-manager
		// tab. Any other role starts LoginWaitActivity and calls finish(), which does not return,
		// so the rest of onCreate still runs.
		if (uInfo != null
				&& ("1".equalsIgnoreCase(uInfo.getRoletype()) || "2"
						.equalsIgnoreCase(uInfo.getRoletype()))) {
			if ("1".equalsIgnoreCase(locapplication.getResponseUserinfo()
					.getRoletype())) {
				topMenuAccountManager.setVisibility(View.VISIBLE);
			} else {
				topMenuAccountManager.setVisibility(View.GONE);
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(this, LoginWaitActivity.class);
			startActivity(intent);
			finish();
		}

		if (topMenuLastLoc != null) {
			// Opens the last-location tab as the default. The tab is not yet selected, so its
			// listener puts FragmentLastLocation in the container and hides the header row.
			topMenuLastLoc.performClick();
		}
		
		// The expiry reply also sets chargeTip and the tip text, which onclick uses for members
		// outside the monitored list.
		getAppExpireTip(uInfo.getUserid());

		// 检查最新的版本
		String szCurVersionName = "2.5.0";
		// The version is sent to the server for comparison; the upgrade dialog appears only when
		// the reply status is "1".
		checkLastVersion(uInfo.getUserid(), szCurVersionName);

		// 判断是否要显示亲情留言
		String szClassActivity = getIntent().getStringExtra(
				"FragmentActivityMainTab");
		// The extra "familyLeaveMsg" repeats what the leave-message header listener does, and
		// "displayWarn" clicks the warning header. A missing extra is null and matches neither
		// branch, because the second test calls equalsIgnoreCase on the literal.
		if (szClassActivity != null
				&& szClassActivity.equalsIgnoreCase("familyLeaveMsg")) {
			familyLeaveMsgfragment = new FragmentFamilyLeaveMsg();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.realtabcontent,
					familyLeaveMsgfragment);
			fragmentTransaction.commit();
			setTabMenuSelected(topMenuFamilyZone);
			familyLL.setVisibility(View.VISIBLE);

			topLeaveMsg.setImageResource(R.drawable.titleline);
			topSysMsg.setImageResource(R.drawable.titllelinebg);
			topWarnMsg.setImageResource(R.drawable.titllelinebg);
		} else if ("displayWarn".equalsIgnoreCase(szClassActivity)) {
			topWarnMsg_LL.performClick();
		}
		
		//检查系统通知
		String sysmsg = getIntent().getStringExtra("sysmsg");
		// The system message is written through AsyncQueryHandler so the insert runs off the main
		// thread; then the system messages are shown.
		if(Utils.StringIsNotEmpty(sysmsg)){

			ContentValues values = new ContentValues();
			// Columns of the SysMsgProvider row: send time in epoch milliseconds, then the message
			// text.
			values.put("timesend", System.currentTimeMillis());
			values.put("content", sysmsg);
			
			
			AsyncQueryHandler asyncQuery = new AsyncQueryHandler(sysMsgResolver) {
				@Override
				protected void onInsertComplete(int token, Object cookie,
						Uri uri) {
					Log.d("FragmentActivityMainTab", "sysmsgwrite");
					super.onInsertComplete(token, cookie, uri);
				}
				
			};
			asyncQuery.startInsert(0,
					null, SysMsgProvider.CONTENT_URI,values);
			// Clicked straight after startInsert, without waiting for onInsertComplete.
			topSysMsg_LL.performClick();
		}
	}

	/**
	 * Wires the three headers under the family tab. Unlike the top tabs, these listeners have no
	 * isSelected guard, so every click builds a new fragment even when that view is already
	 * showing. Each one keeps the family tab selected, gives the clicked header the titleline
	 * image and gives the other two titllelinebg.
	 */
	private void initTopListener(){
		topLeaveMsg_LL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				familyLeaveMsgfragment = new FragmentFamilyLeaveMsg();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.replace(R.id.realtabcontent,
						familyLeaveMsgfragment);
				fragmentTransaction.commit();
				setTabMenuSelected(topMenuFamilyZone);
				familyLL.setVisibility(View.VISIBLE);

				topLeaveMsg.setImageResource(R.drawable.titleline);
				topSysMsg.setImageResource(R.drawable.titllelinebg);
				topWarnMsg.setImageResource(R.drawable.titllelinebg);
			}
		});

		topSysMsg_LL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sysMsgfragment = new FragmentSysMsg();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.replace(R.id.realtabcontent, sysMsgfragment);
				fragmentTransaction.commit();
				setTabMenuSelected(topMenuFamilyZone);
				familyLL.setVisibility(View.VISIBLE);

				topLeaveMsg.setImageResource(R.drawable.titllelinebg);
				topSysMsg.setImageResource(R.drawable.titleline);
				topWarnMsg.setImageResource(R.drawable.titllelinebg);
			}
		});

		topWarnMsg_LL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				warnfragment = new FragmentWarnInfo();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.replace(R.id.realtabcontent, warnfragment);
				fragmentTransaction.commit();
				setTabMenuSelected(topMenuFamilyZone);
				familyLL.setVisibility(View.VISIBLE);

				topLeaveMsg.setImageResource(R.drawable.titllelinebg);
				topSysMsg.setImageResource(R.drawable.titllelinebg);
				topWarnMsg.setImageResource(R.drawable.titleline);
			}
		});
	}
	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		// Refreshes the monitored members on every return to the screen. getResponseUserinfo()
		// must be non-null here, which onCreate ensures by reloading it from preferences.
		getMonitorUserLocation(locapplication.getResponseUserinfo().getUserid());
		super.onResume();
	}

	@Override
	protected void onResumeFragments() {
		Log.i(TAG, "onResumeFragments");
		super.onResumeFragments();
	}

	@Override
	protected void onDestroy() {
		Log.i(
				TAG,
				"窗口关闭，转向后台运行"
						+ UP_MODEL_GAP);
		// Cancels pending requests tagged with TAG, which checkLastVersion and
		// getMonitorUserLocation set. getAppExpireTip does not call setTag on its request.
		locapplication.reqQueue.cancelAll(TAG);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	//
	// 设置上面四个主按钮的显示
	//
	private void setTabMenuSelected(View v) {
		// For each of the four known ids, leaves exactly one tab selected; the setListeners
		// handlers read isSelected to ignore clicks on the active tab. An unknown id changes
		// nothing.
		switch (v.getId()) {
		case R.id.id_map_buttom_last_location:
			topMenuLastLoc.setSelected(true);
			topMenuFamilyZone.setSelected(false);
			topMenuAccountManager.setSelected(false);
			topMenuMore.setSelected(false);
			break;
		case R.id.id_map_buttom_warn_info:
			topMenuLastLoc.setSelected(false);
			topMenuFamilyZone.setSelected(true);
			topMenuAccountManager.setSelected(false);
			topMenuMore.setSelected(false);
			break;
		case R.id.id_map_buttom_account_manager:
			topMenuLastLoc.setSelected(false);
			topMenuFamilyZone.setSelected(false);
			topMenuAccountManager.setSelected(true);
			topMenuMore.setSelected(false);
			break;
		case R.id.id_map_buttom_more:
			topMenuLastLoc.setSelected(false);
			topMenuFamilyZone.setSelected(false);
			topMenuAccountManager.setSelected(false);
			topMenuMore.setSelected(true);
			break;
		default:
			break;
		}

	}

	//
	// 对上方的四个主按钮设置事件监听
	//
	private void setListeners() {
		// Each tab listener acts only when its tab is not selected, so a repeated click keeps the
		// current fragment.
		topMenuLastLoc.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if (!topMenuLastLoc.isSelected()) {
					lastLocfragment = new FragmentLastLocation();
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					fragmentTransaction.replace(R.id.realtabcontent,
							lastLocfragment);
					fragmentTransaction.commit();
					setTabMenuSelected(topMenuLastLoc);
					familyLL.setVisibility(View.GONE);
				}
			}
		});
		// Enters the family tab at the warning view, showing the header row with the warning
		// header marked.
		topMenuFamilyZone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!topMenuFamilyZone.isSelected()) {
					warnfragment = new FragmentWarnInfo();
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					fragmentTransaction.replace(R.id.realtabcontent,
							warnfragment);
					fragmentTransaction.commit();
					setTabMenuSelected(topMenuFamilyZone);
					familyLL.setVisibility(View.VISIBLE);

					topLeaveMsg.setImageResource(R.drawable.titllelinebg);
					topSysMsg.setImageResource(R.drawable.titllelinebg);
					topWarnMsg.setImageResource(R.drawable.titleline);
				}
			}
		});
		topMenuAccountManager.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!topMenuAccountManager.isSelected()) {
					accountfragment = new FragmentAccountManager();
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					fragmentTransaction.replace(R.id.realtabcontent,
							accountfragment);
					fragmentTransaction.commit();
					setTabMenuSelected(topMenuAccountManager);
					familyLL.setVisibility(View.GONE);
				}
			}
		});
		topMenuMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!topMenuMore.isSelected()) {
					moreMenufragment = new FragmentMoreMenu();
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					fragmentTransaction.replace(R.id.realtabcontent,
							moreMenufragment);
					fragmentTransaction.commit();
					setTabMenuSelected(topMenuMore);
					familyLL.setVisibility(View.GONE);
				}
			}
		});
	}

	//
	// 检查最新版本信息
	//
	private void checkLastVersion(String userId, final String currentVersion) {
		String serverIP = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		if (Utils.StringIsEmpty(serverIP)) {
			//
			// 从本地获取服务器IP地址，防止系统被杀掉后没有获取到服务器IP信息
			//
			serverIP = PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(serverIP);
		}
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);
		}

		// Query parameters appended by Utils.Map2String after the proUpgradeApp.action path, which
		// follows the server address filled in above.
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userId);
		map.put("version", currentVersion);
		map.put("system", "android");
		map.put("imei", imei);

		StringBuffer szbServer = new StringBuffer();
		szbServer.append(serverIP).append("/proUpgradeApp.action");
		szbServer.append(Utils.Map2String(map));

		String szServer = szbServer.toString();
		NetVersionCheckResponse netVersionCheckResponse = new NetVersionCheckResponse(
				szServer, null,
				new Response.Listener<ResponseVersionCheckApp>() {
					@Override
					public void onResponse(ResponseVersionCheckApp response) {
						versionResponse = response;
						// Only status "1" shows the two-button upgrade dialog. Any other status,
						// and any network error, leaves the screen unchanged.
						if ("1".equalsIgnoreCase(versionResponse.getStatus())) {

							popVersionUpgrade = new PopupDialog(
									FragmentActivityMainTab.this);
							RelativeLayout layout = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
									.inflate(
											R.layout.popup_view_message_two_button,
											null);

							popVersionUpgrade.setDialogView(layout);
							popVersionUpgrade.setDialogTitle(R.string.dialog_title_hint);

							final TextView message = (TextView) layout
									.findViewById(R.id.id_account_del_childuser_message);
							final TextView btnDelOk = (TextView) layout
									.findViewById(R.id.id_account_del_childuser_ok);
							final TextView btnDelCancel = (TextView) layout
									.findViewById(R.id.id_account_del_childuser_cancel);

							// The message body is the reply's describe and content joined by a
							// CRLF.
							message.setText(versionResponse.getDescribe()+"\r\n"+versionResponse.getContent());

							btnDelOk.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									popVersionUpgrade.dismiss();

									// After closing the dialog, OK sends the upload url to the
									// service that answers the action com.Version.UpGrade.
									Intent intentServices = new Intent();
									intentServices
											.setAction("com.Version.UpGrade");
									intentServices.putExtra("url",
											versionResponse.getUploadUrl());
									startService(intentServices); // 激活一个服务
								}
							});

							btnDelCancel
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
												popVersionUpgrade.dismiss();
											
										}
									});

							popVersionUpgrade.show();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});

		// Volley policy: 3000 ms first timeout, at most 2 retries, backoff multiplier 1. Each
		// retry adds the current timeout to itself, so the attempts wait 3000, 6000, then 12000
		// ms.
		RetryPolicy policy = new DefaultRetryPolicy(3000, 2, 1);
		netVersionCheckResponse.setRetryPolicy(policy);
		netVersionCheckResponse.setTag(TAG);
		locapplication.reqQueue.add(netVersionCheckResponse);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home and back are only logged; returning super's result keeps the default key handling.
		if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("FragmentActivityMainTab", "home,back");
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
	}
	
	//
	// 获取要监控得到家庭成员列表
	//
	private void getMonitorUserLocation(String userid) {
		String serverIP = locapplication.getSeverIP();
		if (Utils.StringIsEmpty(serverIP)) {
			//
			// 从本地获取服务器IP地址，防止系统被杀掉后没有获取到服务器IP信息
			//
			serverIP = PreferenceUtil.getInstance(getApplicationContext())
					.getServerIP();
			locapplication.setSeverIP(serverIP);
		}

		String imei = locapplication.getIMEI();
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(getApplicationContext())
					.getPhoneImei();
			locapplication.setIMEI(imei);
		}

		// The request carries userid and imei only; the reply status selects one of four branches
		// below.
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("imei", imei);

		StringBuffer szbServer = new StringBuffer();
		szbServer.append(serverIP).append("/monitorUserApp.action");
		szbServer.append(Utils.Map2String(map));
		String szServer = szbServer.toString();
		NetMonitorUserApp netMonitorUserApp = new NetMonitorUserApp(szServer,
				null, new Response.Listener<ResponseMonitorUserApp>() {
					@Override
					public void onResponse(ResponseMonitorUserApp response) {
						ResponseMonitorUserApp rspMonitorUserApp = (ResponseMonitorUserApp) response;
						// Status "1": the list replaces the application's monitored members, and
						// moniNum becomes its size, so three members give 3.
						if ("1".equalsIgnoreCase(rspMonitorUserApp.getStatus())) {
							List<MonitorUser> lastMonitorUserList = rspMonitorUserApp
									.getMonitorUserList();

							if (locapplication == null) {
								locapplication = LocationApplication
										.getInstance();
							}
							locapplication
									.setMonitorUserInfo(lastMonitorUserList);
							locapplication.moniNum = lastMonitorUserList.size();
						} else if ("-1".equalsIgnoreCase(rspMonitorUserApp
								.getStatus())) {
							// Status "-1" clears the stored user id and returns to LoginActivity
							// with FLAG_ACTIVITY_CLEAR_TOP. It also stops the service answering
							// com.RequestInfo.SERVICE and finishes this activity.
							if (locapplication != null) {
								Toast.makeText(
										locapplication
												.getApplicationContext(),
										rspMonitorUserApp.getDescribe(),
										Toast.LENGTH_LONG).show();
							} else {
								LogClass.WriteLogToSdCard(TAG,
										"locapplication is null");
							}

							PreferenceUtil.getInstance(
									getApplicationContext()).clearUserIdInfo();

							Intent intent = new Intent();
							intent.setClass(getApplicationContext(),
									LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);

							// 退出时，停掉后台的定时获取定位请求包
							Intent intentServices = new Intent();
							intentServices
									.setAction("com.RequestInfo.SERVICE");
							getApplicationContext().stopService(intentServices); // 关闭一个服务

							finish();

							return;
						} else if ("11".equalsIgnoreCase(rspMonitorUserApp
								.getStatus())) {
							// Status "11" also goes back to LoginActivity and finishes, but keeps
							// the stored user id and the background service.
							if (locapplication != null) {
								Toast.makeText(
										locapplication
												.getApplicationContext(),
										rspMonitorUserApp.getDescribe(),
										Toast.LENGTH_LONG).show();
							} else {
								LogClass.WriteLogToSdCard(TAG,
										"locapplication is null");
							}

							Intent intent = new Intent();
							intent.setClass(getApplicationContext(),
									LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);

							finish();
						} else {
							// Any other status only shows the server's describe text.
							if (locapplication != null) {
								Toast.makeText(
										locapplication
												.getApplicationContext(),
										rspMonitorUserApp.getDescribe(),
										Toast.LENGTH_LONG).show();
							}
						}
						return;
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network failure, after the retries set by the policy below, shows the
						// net_error string and leaves the monitored list unchanged.
						if (locapplication != null) {
							Toast.makeText(
									locapplication.getApplicationContext(),
									getResources().getString(R.string.net_error),
									Toast.LENGTH_LONG).show();
						} else {
							LogClass.WriteLogToSdCard(TAG,
									"locapplication is null");
						}
					}
				});

		RetryPolicy policy = new DefaultRetryPolicy(3000, 2, 1);
		netMonitorUserApp.setRetryPolicy(policy);
		netMonitorUserApp.setTag(TAG);
		locapplication.reqQueue.add(netMonitorUserApp);
	}

	/**
	 * Public entry for other screens to return to the last-location tab; nothing happens if that
	 * tab is already selected.
	 */
	public void locMenuClick() {
		if (topMenuLastLoc != null) {
			topMenuLastLoc.performClick();
		}
	}
	
	//
	// 判定是否为监控用户列表中的用户
	//
	private int isMonitorUser(String selectUserId) {
		// Returns the position of the first monitored member whose userid matches, ignoring case,
		// or -1. A null list or empty id also gives -1, and with members [u1, U2], "u2" returns 1.
		List<MonitorUser> lastMonitorUserList = locapplication
				.getMonitorUsersInfo();
		if (lastMonitorUserList != null) {
			if (Utils.StringIsNotEmpty(selectUserId)) {
				for (int i = 0; i < lastMonitorUserList.size(); i++) {
					MonitorUser lastMonUser = lastMonitorUserList.get(i);
					if (selectUserId.equalsIgnoreCase(lastMonUser.getUserid())) {
						return i;
					}
				}
			}
		}
		return -1;
	}
	
	//
	// 进行分享处理
	//
	@Override
	public void onclick(int item) {
		// While the stored share tag is false: if bShare is false, it is set true and the click
		// carries on. If bShare is already true, the share dialog shows, the tag is stored as true
		// and the method returns without navigating. Once the tag is true, this block is skipped.
		boolean bTag = PreferenceUtil.getInstance(this).getShareTag(); //是否已经分享到微信朋友圈
		if (!bTag){ // 标志是第一次点进来
			if( locapplication.bShare ){
				dlgShareWx(); //进行微信分享
				
				bTag = true;	
				PreferenceUtil.getInstance(this).setShareTag(bTag);		
				return;
			}else{
				locapplication.bShare = true;
			}
		}
		
		// 从ID，找到成员索引
		List<MonitorUser> lastMonitorUserList = locapplication
				.getMonitorUsersInfo();
		// item indexes allMemberList, but indexMoni indexes the monitored list, and the next
		// screens receive indexMoni. With members [A, B, C] and monitored [C, A], item 2 gives C
		// and index 0.
		List<ChildUser> allMemberList = locapplication.getAllMemberNum();
		if (lastMonitorUserList == null || allMemberList == null)
			return;

		String userId = (allMemberList.get(item)).getUserid();

		int indexMoni = isMonitorUser(userId);
		// A member outside the monitored list gets the expiry dialog when chargeTip is "1" and tip
		// text exists, otherwise a toast. In both cases no screen opens.
		if (indexMoni < 0) { // 不在监控用户列表中
			if ("1".equalsIgnoreCase(locapplication.chargeTip)) {
				if (Utils.StringIsNotEmpty(locapplication.getExpTipContent())) {
					dlgShowExpTip(locapplication.getExpTipContent());
				}
			} else {
				Toast.makeText(FragmentActivityMainTab.this, "亲，需要管理员先设置您能看到该成员的位置，才能进行操作哟！", Toast.LENGTH_LONG).show();
			}
			return;
		}

		//
		// 离线的不让进入
		//
		if (locapplication.getPathRailTag()) {
			// An empty gpslat stops here only in path mode; the rail-setting screen opens even for
			// members with no reported position.
			if (Utils.StringIsEmpty(lastMonitorUserList.get(indexMoni)
					.getGpslat())) {
				Toast.makeText(FragmentActivityMainTab.this, "该成员未上报位置信息！",
						Toast.LENGTH_LONG).show();
				return;
			}
		}

		// getPathRailTag picks the target. True opens HistoryPathActivity with the index and head
		// image; false opens SetModifyRailActivity with the index only.
		if (locapplication.getPathRailTag()) {
			Intent intent = new Intent();
			intent.setClass(this, HistoryPathActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("item", indexMoni); // 把索引传送至下一个Activity
			bundle.putString("headimg", lastMonitorUserList.get(indexMoni)
					.getHeadImg()); // 把头像传送至下一个Activity
			intent.putExtras(bundle);
			startActivity(intent);
		} else { //安全设置
			Intent intent = new Intent();
			intent.setClass(this, SetModifyRailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("item", indexMoni); // 把索引传送至下一个Activity
			intent.putExtras(bundle);
			startActivity(intent);
		}

	}
	
	//
	// 分享到微信
	//
	private void dlgShareWx (){
		// The dialog is not cancelable, so only its button closes it; the button then starts the
		// WeChat Moments share.
		final Dialog popDia = new Dialog(FragmentActivityMainTab.this);
		popDia.setContentView(R.layout.popup_dialog_one_button);
		popDia.setTitle("提示");

		Window dialogWindow = popDia.getWindow();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高
		WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
		// For example, a screen 1080 pixels wide gives a dialog 972 pixels wide.
		lp.width = (int) (d.getWidth() * 0.9); // 宽度为屏幕宽度的0.9
		lp.alpha = 0.7f; // 设置透明度
		dialogWindow.setAttributes(lp); // 设置生效

		popDia.setCancelable(false);
		popDia.show();

		// Views are looked up after show(); setContentView has already put them into the dialog
		// window.
		TextView tView = (TextView) dialogWindow.findViewById(R.id.dialog_title);
		tView.setText(getString(R.string.share_txt_content_onetime));
		
		Button btOk = (Button) dialogWindow.findViewById(R.id.id_hint_msg_btn);
		btOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popDia.dismiss();

				shareWechat();
			}
		});
				
	}
	
	private void shareWechat(){
		// Shares the share_short_txt_content text and the image at the application's TEST_IMAGE
		// path to WeChat Moments through ShareSDK.
		WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
		sp.setText(getApplicationContext().getString(R.string.share_short_txt_content));
		sp.setImagePath(locapplication.TEST_IMAGE);
		
		Platform plat = ShareSDK.getPlatform(getApplicationContext(), WechatMoments.NAME);
		// 设置分享事件回调
		plat.setPlatformActionListener(new PlatformActionListener() {
			// The callbacks are empty, so success, failure and cancel all go unreported.
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> res) {
			}
		
			public void onError(Platform platform, int action, Throwable t) {
			}
			
			public void onCancel(Platform platform, int action) {
			}
			});
		
		plat.share(sp);
	}
	
	private void shareQZone(){
	}

	@Override
	public void showAccMange() {
		// Interface callback that opens the account-manager tab. It lacks the isSelected check
		// used by the tab listener, so it replaces the fragment even when that tab is active.
		accountfragment = new FragmentAccountManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.realtabcontent, accountfragment);
		fragmentTransaction.commit();
		setTabMenuSelected(topMenuAccountManager);
		familyLL.setVisibility(View.GONE);
	}
	
	/**
	 * Shows msg in a non-cancelable two-button dialog sized like the share dialog. OK opens
	 * VipServiceActivity and dismisses; cancel only dismisses.
	 */
	private void dlgShowExpTip(String msg) {
		final Dialog popDia = new Dialog(FragmentActivityMainTab.this);
		popDia.setContentView(R.layout.popup_dialog_two_button);
		popDia.setTitle("提示");

		Window dialogWindow = popDia.getWindow();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高
		WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
		lp.width = (int) (d.getWidth() * 0.9); // 宽度为屏幕宽度的0.9
		lp.alpha = 0.7f; // 设置透明度
		dialogWindow.setAttributes(lp); // 设置生效

		popDia.setCancelable(false);
		popDia.show();

		TextView tView = (TextView) dialogWindow
				.findViewById(R.id.dialog_two_title);
		tView.setText(msg);

		Button btOk = (Button) dialogWindow.findViewById(R.id.id_pop_two_btn_ok);
		Button btCancel = (Button) dialogWindow
				.findViewById(R.id.id_pop_two_btn_cancel);
		btOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 实现跳转到VIP页面
				Intent vipIntent = new Intent();
				vipIntent.setClass(FragmentActivityMainTab.this,
						VipServiceActivity.class);
				startActivity(vipIntent);

				popDia.dismiss();
			}
		});
		btCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popDia.dismiss();
			}
		});
	}
	
	private void getAppExpireTip(String userid) {
		// Uses the same server-address and IMEI fallback to preferences as the other two requests.
		String serverIP = locapplication.getSeverIP();
		if (Utils.StringIsEmpty(serverIP)) {
			serverIP = PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(serverIP);
		}
		
		String imei = locapplication.getIMEI();
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("imei", imei);
		
		StringBuffer szbServer = new StringBuffer();
		szbServer.append(serverIP).append("/expirationReminderApp.action");
		szbServer.append(Utils.Map2String(map));
		String szServer = szbServer.toString();
		// No retry policy or tag is set here, so onDestroy's cancelAll(TAG) does not match this
		// request.
		NetExpReminderApp request = new NetExpReminderApp(szServer, null,
				new Response.Listener<ResponseExpReminder>() {
					@Override
					public void onResponse(ResponseExpReminder response) {
						if (response != null) {
							// describe and expired are stored for any non-null reply, whatever its
							// status, so onclick can show the tip later; only status "1" shows it
							// now.
							locapplication.setExpTipContent(response.getDescribe());
							locapplication.chargeTip = response.getExpired();
							
							if ("1".equalsIgnoreCase(response.getStatus())) {
								locapplication.setExpTipContent(response.getDescribe());
								dlgShowExpTip(response.getDescribe());
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Failures are only logged, leaving the earlier tip text and chargeTip
						// values in place.
						Log.d("FragmentActivityMainTab", "error");
					}
				});
		
		locapplication.reqQueue.add(request);
	}
}
