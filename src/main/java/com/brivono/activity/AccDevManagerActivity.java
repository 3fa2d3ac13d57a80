/*
 * Shows the signed-in account's bound devices in a grid, followed by two fixed tiles for adding a
 * device and buying hardware. Each onResume calls getDevBind, which sends a Volley request; its
 * response rebuilds accountDevaccountList and lstImageItem together and posts to mHandler, which
 * refreshes the adapter on the main thread. A long press opens a confirmation dialog that calls
 * delChildDev; on success it posts a message that runs getDevBind again, so the grid is reloaded
 * from the server rather than edited locally. devNum is shared by all of these and marks where the
 * device tiles end and the fixed tiles begin.
 */
package com.brivono.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.process.NetCommonResponse;
import com.brivono.process.ResponseCommon;
import com.brivono.process.ResponseSearchChildUserApp;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;
import com.brivono.widget.PopupDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccDevManagerActivity extends Activity {
	private static final String TAG = AccDevManagerActivity.class
			.getSimpleName();

	/**
	 * Message codes for mHandler; the failed code is what the getDevBind error listener sends.
	 */
	private static final int REFRESH_ACCOUNT_DEVACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL = 51;
	private static final int REFRESH_ACCOUNT_DEVACCOUNT_LISTVIEW_ADAPTER_FAILED = 61;

	private static final int REFRESH_DEL_CHILD_DEV_SUCCESSFUL = 21;

	private TextView txtTitle;
	private ImageView btnBack;

	private LocationApplication locapplication;
	private ProgressBar devAccountProgressBar;

	/**
	 * Holds the devices in grid order, so grid position i (below devNum) maps to index i here; the
	 * click and long-click listeners depend on this.
	 */
	private List<ResponseSearchChildUserApp.ChildUser> accountDevaccountList;

	// 底部按钮图标
	private static final int[] imagesEnd = { R.drawable.accmagadd,
			R.drawable.accmaghardware };

	/**
	 * Backing rows for gvsimpleAdapter; the keys itemImage and itemText match the from-array
	 * passed to the adapter. Device rows come first, then the two fixed tiles.
	 */
	private ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter gvsimpleAdapter;
	private GridView mGridView;
	/**
	 * Because this is 0, the first loop in onCreate adds no rows and the grid starts with only the
	 * two fixed tiles.
	 */
	private int mGridViewNum = 0;

	// 菜单图片名称
	private String[] texts = { "车载终端", "穿戴设备", "宠物设备" };
	// 底部按钮名称
	private String[] textsEnd = { "增加设备", "购买智能设备" };

	private PopupDialog popDelDialog;

	private String delChildUserid;
	private String delDevSN;
	/**
	 * Number of device tiles at the front of lstImageItem. With 3 devices, positions 0 to 2 are
	 * devices, 3 is add device and 4 is buy hardware.
	 */
	private int devNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_acc_dev_manager);

		locapplication = LocationApplication.getInstance();

		btnBack=(ImageView)findViewById(R.id.id_activity_title_header_back);
		txtTitle=(TextView)findViewById(R.id.id_activity_title_header_title_txt);
		
		txtTitle.setText(R.string.account_dev_list_title);
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Cancels every queued request tagged TAG, so no response reaches this screen
				// after it finishes.
				locapplication.reqQueue.cancelAll(TAG);
				finish();
			}
		});
		

		devAccountProgressBar = (ProgressBar) findViewById(R.id.id_acc_dev_manager_bar);
		mGridView = (GridView) findViewById(R.id.id_dev_content_modify_info_area_gridview);

		for (int i = 0; i < mGridViewNum; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", locapplication.getHeadImgmenuIndex(i));
			map.put("itemText", texts[i]);
			lstImageItem.add(map);
		}

		// Appends the two fixed tiles; the bound of 2 matches the lengths of imagesEnd and
		// textsEnd.
		for (int i = 0; i < 2; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imagesEnd[i]);
			map.put("itemText", textsEnd[i]);
			lstImageItem.add(map);
		}

		gvsimpleAdapter = new SimpleAdapter(
				locapplication.getApplicationContext(), lstImageItem,// 数据来源
				R.layout.list_item_gridview_row,// list item 内部控件布局
				new String[] { "itemImage", "itemText" }, new int[] {
						R.id.gridview_itemImage, R.id.gridview_itemText });

		// 添加并且显示
		mGridView.setAdapter(gvsimpleAdapter);
		// 添加消息处理
		mGridView.setOnItemClickListener(new gvItemClickListener());
		mGridView.setOnItemLongClickListener(new gvItemLongClickListtener());

	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * The list is reloaded each time the screen returns to the front, so devices added or changed
	 * in the activities this grid opens appear on return.
	 */
	protected void onResume() {
		devAccountProgressBar.setVisibility(View.VISIBLE);

		getDevBind(locapplication.getResponseUserinfo().getUserid());
		super.onResume();
	}

	@Override
	protected void onStart() {
		// onStart runs before onResume, so the list exists before getDevBind's response tries to
		// fill it. A restart keeps it, as the grid still shows its devices until the reload answers.
		if (accountDevaccountList == null) {
			accountDevaccountList = new ArrayList<ResponseSearchChildUserApp.ChildUser>();
		}
		super.onStart();
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Runs on the main thread, where the adapter may be notified. A delete success does not touch
	 * the lists; it triggers a full reload.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFRESH_ACCOUNT_DEVACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL:
				gvsimpleAdapter.notifyDataSetChanged();
				break;
			case REFRESH_DEL_CHILD_DEV_SUCCESSFUL:
				getDevBind(locapplication.getResponseUserinfo().getUserid());
				break;
			}

			super.handleMessage(msg);
		}
	};

	public void getDevBind(String userid) {

		// Server address and IMEI fall back to stored preferences when the application holds none,
		// and the fallback is cached back into the application for later calls.
		String serverIp = locapplication.getSeverIP();
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(getApplicationContext())
					.getServerIP();
			locapplication.setSeverIP(serverIp);
		}

		String imei = locapplication.getIMEI();
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(getApplicationContext())
					.getPhoneImei();
			locapplication.setIMEI(imei);
		}

		String projectId = "100";
		// The request code is the project id joined to a fixed suffix, giving "100TBD000" here.
		String code = projectId + "TBD000";
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("imei", imei);
		map.put("code", code);

		StringBuffer buffer = new StringBuffer();
		// The URL is the server address plus the action path plus the query string that
		// Utils.Map2String builds from the map.
		buffer.append(serverIp + "/publicApp.action");

		buffer.append(Utils.Map2String(map));
		String serverIP = buffer.toString();

		NetSerchChildDevApp request = new NetSerchChildDevApp(serverIP,
				null, new Response.Listener<ResponseSearchChildUserApp>() {
					public void onResponse(ResponseSearchChildUserApp response) {
						// The progress bar is hidden only on status "1"; the other branches leave
						// it as it is.
						if ("1".equalsIgnoreCase(response.getStatus())) {
							devAccountProgressBar.setVisibility(View.GONE);
							List<ResponseSearchChildUserApp.ChildUser> list = response.getChildUserList();
							if (list != null && accountDevaccountList != null) {
								// Both lists are cleared and refilled in the same loop, so they
								// stay index-aligned and devNum again equals the number of device
								// rows.
								accountDevaccountList.clear();
								if (lstImageItem != null) {
									lstImageItem.clear();
								}
								devNum = list.size();
								
								for (int i = 0; i < list.size(); i++) {
									ResponseSearchChildUserApp.ChildUser user = list.get(i);
									accountDevaccountList.add(user);
									// 添加item里面的数据
									HashMap<String, Object> map = new HashMap<String, Object>();
									// The head image is stored as a numeric index string, and an
									// empty value falls back to index 0. A non-numeric value makes
									// Integer.valueOf throw NumberFormatException.
									int indexhead=0;
									String headString=user.getHeadImg();
									if(!Utils.StringIsEmpty(headString)){
										indexhead=Integer.valueOf(headString);
									}
									map.put("itemImage",locapplication.getHeadImgmenuIndex(indexhead));
									map.put("itemText", user.getNikename());
									lstImageItem.add(map);
								}

								// The fixed tiles are added again after the devices, so they
								// always sit at positions devNum and devNum + 1.
								for (int i = 0; i < 2; i++) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("itemImage", imagesEnd[i]);
									map.put("itemText", textsEnd[i]);
									lstImageItem.add(map);
								}
								Message m = new Message();
								m.what = REFRESH_ACCOUNT_DEVACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL;
								mHandler.sendMessage(m);
							}
						} else if ("-1".equalsIgnoreCase(response.getStatus())) {
							if (locapplication != null) {
								Toast.makeText(
										locapplication.getApplicationContext(),
										"获取所有设备信息:"
												+ response.getDescribe(),
										Toast.LENGTH_LONG).show();
							}
							PreferenceUtil.getInstance(getApplicationContext())
									.clearUserIdInfo();
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(),
									LoginActivity.class);
							startActivity(intent);

							Intent intentService = new Intent();
							intentService
									.setAction("com.RequestInfo.SERVICE");
							getApplicationContext().stopService(intentService);

						} else if ("11".equalsIgnoreCase(response.getStatus())) {
							if (locapplication != null) {
								Toast.makeText(
										locapplication.getApplicationContext(),
										"获取所有设备信息:"
												+ response.getDescribe(),
										Toast.LENGTH_LONG).show();
							}
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(),
									LoginActivity.class);
							startActivity(intent);
						} else {
							// Any other status removes only the first devNum rows, keeping the
							// fixed tiles. With devNum 3 and 5 rows, indices 0 to 2 go and the two
							// fixed tiles remain.
							if (accountDevaccountList != null) {
								accountDevaccountList.clear();
								lstImageItem.subList(0, devNum).clear();
								devNum = 0;
								Message m = new Message();
								m.what = REFRESH_ACCOUNT_DEVACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL;
								mHandler.sendMessage(m);
								if (locapplication != null) {
									Toast.makeText(
											locapplication
													.getApplicationContext(),
											"获取所有设备信息:"
													+ response.getDescribe(),
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}

				}, new Response.ErrorListener() {
					// A network error keeps the current lists and the progress bar unchanged and
					// only reports the failure.
					public void onErrorResponse(VolleyError error) {
						if (locapplication != null) {
							Toast.makeText(
									locapplication.getApplicationContext(),
									"获取所有设备信息:"
											+ getResources().getString(
													R.string.net_error), Toast.LENGTH_LONG)
									.show();
						}
						Message m = new Message();
						m.what = REFRESH_ACCOUNT_DEVACCOUNT_LISTVIEW_ADAPTER_FAILED;
						mHandler.sendMessage(m);
					}
				});

		// Each attempt times out after 3000 ms, with up to 2 retries; Volley grows the timeout by
		// the default backoff multiplier before each retry.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(3000,
				2,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		request.setTag(TAG);
		locapplication.reqQueue.add(request);

	}

	private void delChildDev(String userid, String userarray, String devSN) {
		String serverIp = locapplication.getSeverIP();
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(getApplicationContext())
					.getServerIP();
			locapplication.setSeverIP(serverIp);
		}

		String imei = locapplication.getIMEI();
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(getApplicationContext())
					.getPhoneImei();
			locapplication.setIMEI(imei);
		}

		String projectId = "100";
		// Same request shape as getDevBind, with the delete code "100TBD003" and the device serial
		// added.
		String code = projectId + "TBD003";
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("imei", imei);
		map.put("code", code);
		// The serial is URL-encoded because it is placed directly into the query string.
		map.put("sn", URLEncoder.encode(devSN));

		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp + "/publicApp.action");

		buffer.append(Utils.Map2String(map));
		String serverIP = buffer.toString();

		NetCommonResponse request = new NetCommonResponse(
				serverIP, null, new Response.Listener<ResponseCommon>() {

					@Override
					public void onResponse(ResponseCommon response) {
						// On success the grid is not edited here; the posted message makes
						// mHandler reload the whole list from the server.
						if ("1".equalsIgnoreCase(response.getStatus())) {
							Message m = Message.obtain();
							m.what = REFRESH_DEL_CHILD_DEV_SUCCESSFUL;
							mHandler.sendMessage(m);
							Toast.makeText(
									locapplication.getApplicationContext(),
									response.getDescribe(), Toast.LENGTH_LONG)
									.show();
						} else if ("-1".equalsIgnoreCase(response.getStatus())) {
							if (locapplication != null) {
								Toast.makeText(
										locapplication.getApplicationContext(),
										"删除成员信息:" + response.getDescribe(),
										Toast.LENGTH_LONG).show();
							}
							PreferenceUtil.getInstance(getApplicationContext())
									.clearUserIdInfo();
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(),
									LoginActivity.class);
							startActivity(intent);

							Intent intentService = new Intent();
							intentService
									.setAction("com.RequestInfo.SERVICE");
							getApplicationContext().stopService(intentService);

						} else if ("11".equalsIgnoreCase(response.getStatus())) {
							if (locapplication != null) {
								Toast.makeText(
										locapplication.getApplicationContext(),
										"删除成员信息:" + response.getDescribe(),
										Toast.LENGTH_LONG).show();
							}
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(),
									LoginActivity.class);
							startActivity(intent);
						} else {
							if (locapplication != null) {
								Toast.makeText(
										locapplication.getApplicationContext(),
										"删除成员信息:" + response.getDescribe(),
										Toast.LENGTH_LONG).show();
							}
						}

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (locapplication != null) {
							Toast.makeText(
									locapplication.getApplicationContext(),
									"删除成员信息:"
											+ getResources().getString(
													R.string.net_error), Toast.LENGTH_LONG)
									.show();
						}

					}
				});

		// No retry policy is set here, so the request keeps the default Volley gives each request.
		// It shares TAG, so the back arrow cancels it too.
		request.setTag(TAG);
		locapplication.reqQueue.add(request);

	}

	/**
	 * 
	 * @名称：class gvItemClickListener
	 * @描述：设备选择按钮及底部添加设备按钮
	 */
	class gvItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * Positions are interpreted through devNum: devNum opens the add screen, devNum + 1 opens
		 * the hardware screen, and lower positions open the selected device's edit screen.
		 */
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			Intent intent = new Intent();
			if (arg2 == devNum) {
				intent.setClass(getApplicationContext(),
						AccountAddDevActivity.class);
				startActivity(intent);
			} else if (arg2 == devNum + 1) {
				intent.setClass(getApplicationContext(), HardWareActivity.class);
				startActivity(intent);
			} else {
				intent.setClass(getApplicationContext(),
						AccountModifyDevActivity.class);
				intent.putExtra("devuserid", accountDevaccountList.get(arg2)
						.getUserid());
				// The device number passed on is the 1-based position padded to two digits, so
				// position 0 becomes "01" and position 11 becomes "12".
				intent.putExtra("devid", String.format("%02d", arg2 + 1));
				intent.putExtra("devsn", accountDevaccountList.get(arg2)
						.getDevSN());
				intent.putExtra("devphone", accountDevaccountList.get(arg2)
						.getTelephone());
				intent.putExtra("devtype", accountDevaccountList.get(arg2)
						.getDevType());
				intent.putExtra("devnikename", accountDevaccountList.get(arg2)
						.getNikename());
				intent.putExtra("headimg", accountDevaccountList.get(arg2)
						.getHeadImg());
				startActivity(intent);
			}
		}
	}

	/**
	 * 
	 * @名称：class gvItemLongClickListtener
	 * @描述：设备选择按钮长按删除
	 */
	public class gvItemLongClickListtener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			// 底部按钮没有对应的设备，不能删除
			if (arg2 >= accountDevaccountList.size()) {
				// Returning false leaves the long press unhandled for the fixed tiles.
				return false;
			}
			// The serial and user id are kept in fields because the dialog's OK button reads them
			// later, after this method has returned.
			delDevSN = accountDevaccountList.get(arg2).getDevSN();
			delChildUserid = accountDevaccountList.get(arg2).getUserid();

			// A new dialog and layout are built on every long press.
			popDelDialog = new PopupDialog(AccDevManagerActivity.this);
			RelativeLayout layout = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.popup_view_message_two_button, null);
			popDelDialog.setDialogView(layout);
			popDelDialog.setDialogTitle(R.string.dialog_title_hint);

			TextView textViewMessage = (TextView) layout
					.findViewById(R.id.id_account_del_childuser_message);
			textViewMessage.setText(R.string.account_del_childdev_dia_message);

			TextView btnDelOk = (TextView) layout
					.findViewById(R.id.id_account_del_childuser_ok);
			TextView btnDelCancel = (TextView) layout
					.findViewById(R.id.id_account_del_childuser_cancel);

			btnDelOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popDelDialog.dismiss();
					// Sends the signed-in account's id along with the selected device's user id
					// and serial.
					delChildDev(
							locapplication.getResponseUserinfo().getUserid(),
							delChildUserid, delDevSN);
				}
			});
			btnDelCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popDelDialog.dismiss();
				}
			});

			popDelDialog.show();

			// Returning true marks the long press as handled.
			return true;
		}

	}

}
