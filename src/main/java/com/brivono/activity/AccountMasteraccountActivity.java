/*
 * Screen where the signed-in main account edits its own profile: a four-cell grid opens dialogs to
 * change the nickname, change the password, choose which child accounts may see its location, and
 * pick a built-in head image. onCreate shows the cached name and image and starts loading child
 * accounts into accountSubaccountList, which the sharing dialog later renders and checks against
 * the server's monitor list. Each network method resolves server address and IMEI, builds a query
 * URL, queues a Volley request tagged TAG and branches on the status string; statuses "-1" and
 * "11" close the screen.
 */
package com.brivono.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.adapter.LocShareSubaccountLinearViewAdapter;
import com.brivono.date.LocShareInfo;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.date.UserIdAndPasswordInfo;
import com.brivono.process.NetCommonResponse;
import com.brivono.process.NetMonitorUserApp;
import com.brivono.process.NetSearchChildUserApp;
import com.brivono.process.ResponseCommon;
import com.brivono.process.ResponseMonitorUserApp;
import com.brivono.process.ResponseMonitorUserApp.MonitorUser;
import com.brivono.process.ResponseSearchChildUserApp;
import com.brivono.process.ResponseSearchChildUserApp.ChildUser;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;
import com.brivono.widget.LinearLayoutForListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主账号管理界面 修改主帐号信息
 */
@SuppressLint("HandlerLeak")
public class AccountMasteraccountActivity extends Activity {

	private ImageView btnBack;
	private ImageView headImg;
	private TextView txtTitle;
	private TextView txtMasterAccount;
	private TextView txtNike;
	private EditText editNikename;
	private EditText editModifyPwdOldPwd;
	private EditText editModifyPwdNewPwd;
	private EditText editModifyPwdConfirmNewPwd;
	/**
	 * Shared by the nickname, password and location-sharing dialogs; each opening replaces it, and
	 * the success callbacks dismiss whichever dialog it holds at that moment.
	 */
	private Dialog popDia;
	private Dialog popHeadImgDia;
	private LocationApplication locapplication;
	/**
	 * Tag on every queued request, so the back path can cancel all of this screen's pending
	 * requests with one reqQueue.cancelAll(TAG) call.
	 */
	private static final String TAG = "AccountMasteraccountActivity";
	/**
	 * Filled by getChildUser with one entry per child account, read by the sharing adapter and
	 * flagged by getMonitedUserLocation; all three work on this same instance, which is cleared
	 * and refilled rather than replaced.
	 */
	private List<LocShareInfo> accountSubaccountList = new ArrayList<LocShareInfo>();
	private LocShareSubaccountLinearViewAdapter accountSubaccountAdapter;
	private LinearLayoutForListView locShareListView;
	private GridView gvHeadImg;

	/**
	 * Set from the dialog when OK is tapped and read again in the success callback, which updates
	 * the cached user info and label from it.
	 */
	private String newNikename;
	/**
	 * Carried from the OK tap to modifyPwd's success callback, where it is written into the stored
	 * login credentials.
	 */
	private String newPassword;

	private GridView mGridView;
	/**
	 * Icons for the grid; index i pairs with texts[i] and with case i in gvItemClickListener, so
	 * the three must stay in the same order.
	 */
	private static final int[] images = { R.drawable.accdevinfo,R.drawable.accinfopwd,R.drawable.accdevshare,R.drawable.accheadimg};
	private String[] texts = {"修改信息", "修改密码", "谁能看到Ta位置", "更换照片" };
	/**
	 * Number of grid cells built in onCreate; it must not exceed the length of images or texts or
	 * the loop indexes past their end.
	 */
	private int mGridViewNum = 4;

	/**
	 * Number of head images offered in the picker; onCreate replaces this default with the
	 * application's headImgNum.
	 */
	private int gvNum = 18;
	/**
	 * Index of the head image shown: starts from the server's value, follows taps in the picker as
	 * a preview, and is what modifyHeadImg sends and stores on success.
	 */
	private int curHeadImg = 0;

	/**
	 * Codes 5 to 7 come from getChildUser and 8 to 10 from getMonitedUserLocation; the handler
	 * refreshes views for 5 to 8 and does nothing for 9 and 10.
	 */
	private static final int REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL = 5;
	private static final int REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_FAILED = 6;
	private static final int REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_STATUS_ERROR = 7;
	private static final int REFRESH_ACCOUNT_MONITED_SUBACCOUNT_SUCCESSFUL = 8;
	private static final int REFRESH_ACCOUNT_MONITED_SUBACCOUNT_FAILED = 9;
	private static final int REFRESH_ACCOUNT_MONITED_SUBACCOUNT_STATUS_ERROR = 10;
	/**
	 * Created by a field initializer on the UI thread, so handleMessage runs there and may touch
	 * views; the network callbacks post here to refresh the sharing list.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL:
			case REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_STATUS_ERROR:
			case REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_FAILED:
				// The adapter exists only once the visibility dialog has opened.
				if (accountSubaccountAdapter != null) {
					accountSubaccountAdapter.notifyDataSetChanged();
				}
				break;
			case REFRESH_ACCOUNT_MONITED_SUBACCOUNT_SUCCESSFUL:
				// No null check is needed here because only getMonitedUserLocation sends this
				// code, and dlgModifyLocShare creates the adapter and list view before calling it.
				accountSubaccountAdapter.notifyDataSetChanged();
				// The custom linear list view is refreshed as well as the adapter so that rows
				// show the newly checked states.
				locShareListView.notifyLayoutView();
				break;
			case REFRESH_ACCOUNT_MONITED_SUBACCOUNT_STATUS_ERROR:
				break;
			case REFRESH_ACCOUNT_MONITED_SUBACCOUNT_FAILED:
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; Android throws if a window feature is requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_master_account_manager);
		locapplication = LocationApplication.getInstance();
		gvNum = locapplication.headImgNum;
		txtTitle = (TextView) findViewById(R.id.id_activity_title_header_title_txt);
		btnBack = (ImageView) findViewById(R.id.id_activity_title_header_back);

		txtTitle.setText(R.string.account_modify_master_account);

		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling by tag first means Volley delivers no later callbacks for this
				// screen, so none of them touch dialogs or views of a finished activity.
				locapplication.reqQueue.cancelAll(TAG);
				finish();
			}
		});
		headImg = (ImageView) findViewById(R.id.id_account_icon_imageview_small);
		txtMasterAccount = (TextView) findViewById(R.id.id_account_icon_imageview_text_type);
		txtNike = (TextView) findViewById(R.id.id_account_icon_imageview_text_nike);

		mGridView = (GridView) findViewById(R.id.id_account_comtent_modify_info_area_gridview);

		
		// The server keeps the head image as a numeric string: "5" selects image 5, while an empty
		// value leaves curHeadImg at 0.
		String headString = locapplication.getResponseUserinfo().getHeadImg();
		if(Utils.StringIsNotEmpty(headString)){
			curHeadImg = Integer.valueOf(headString);
		}
		headImg.setImageResource(locapplication.getHeadImgIndex(curHeadImg));
		// Each map feeds one grid cell; SimpleAdapter binds the itemImage key to
		// gridview_itemImage and itemText to gridview_itemText, in the order of the from and to
		// arrays.
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < mGridViewNum; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", images[i]);
			map.put("itemText", texts[i]);
			lstImageItem.add(map);
		}
		SimpleAdapter gvsimpleAdapter = new SimpleAdapter(
				locapplication.getApplicationContext(),

				lstImageItem, R.layout.list_item_gridview_row, new String[] {
						"itemImage", "itemText" }, new int[] {
						R.id.gridview_itemImage, R.id.gridview_itemText });
		mGridView.setAdapter(gvsimpleAdapter);
		mGridView.setOnItemClickListener(new gvItemClickListener());

		LoginResponseUserInfo info = locapplication.getResponseUserinfo();
		// 跳转到登录界面 需重新登录
		if (info == null) {
			Intent intent = new Intent();
			intent.setClass(AccountMasteraccountActivity.this,
					LoginWaitActivity.class);
			startActivity(intent);
			finish();
		}

		// The label is always the fixed master-account string, since this screen only edits the
		// main account.
		txtMasterAccount.setText(getString(R.string.account_master_account));
		txtNike.setText(info.getNikename());

		// Loads the child accounts at start so the list is filled by the time the user opens the
		// location-sharing dialog.
		getChildUser(locapplication.getResponseUserinfo().getUserid());
	}

	/**
	 * Opens a centred head-image picker at 90% of screen width and 80% opacity; on a
	 * 1080-pixel-wide screen that is (int)(1080 * 0.9) = 972 pixels. Tapping a cell only previews
	 * it, OK sends curHeadImg through modifyHeadImg, and Cancel restores the value the server
	 * holds.
	 */
	protected void dlgselectHeadImg() {
		popHeadImgDia = new Dialog(this);
		popHeadImgDia.setContentView(R.layout.pop_view_headimg_two_button);
		popHeadImgDia.setTitle("选择头像");

		Window dialogWindow = popHeadImgDia.getWindow();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高度
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
		lp.width = (int) (d.getWidth() * 0.9); // 宽度为屏幕宽度的0.9

		//透明度
		lp.alpha = 0.8f;
		dialogWindow.setAttributes(lp);
		popHeadImgDia.show();

		View gvImageItemView = dialogWindow.getLayoutInflater().inflate(
				R.layout.list_item_gridview_row, null);

		View textItem = gvImageItemView
				.findViewById(R.id.gridview_itemText);
		textItem.setVisibility(View.GONE);

		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		// One cell per image from 0 to gvNum - 1, built in index order so that a grid position
		// equals a head image index.
		for (int i = 0; i < gvNum; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", locapplication.getHeadImgIndex(i));
			lstImageItem.add(map);
		}
		gvHeadImg = (GridView) dialogWindow
				.findViewById(R.id.id_pop_acc_head_img_lsit);
		SimpleAdapter gvHeadImgAdapter = new SimpleAdapter(this,

		lstImageItem, R.layout.list_item_gridview_row, new String[] {
				"itemImage" }, new int[] { R.id.gridview_itemImage });

		gvHeadImg.setAdapter(gvHeadImgAdapter);
		gvHeadImg.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The preview changes at once, but nothing is saved until OK succeeds; the server
				// value stays in the cached user info until then.
				curHeadImg = position;
				headImg.setImageResource(locapplication.getHeadImgIndex(position));
			}
		});
		Button btnAccInfoCancel = (Button) dialogWindow
				.findViewById(R.id.id_pop_acc_headimg_pwd_btn_cancel);
		Button btnAccInfoOk = (Button) dialogWindow
				.findViewById(R.id.id_pop_acc_headimg_pwd_btn_ok);
		btnAccInfoCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popHeadImgDia.cancel();
				// Back to the head image the server holds.
				String headString = locapplication.getResponseUserinfo().getHeadImg();
				curHeadImg = Utils.StringIsNotEmpty(headString) ? Integer.valueOf(headString) : 0;
				headImg.setImageResource(locapplication.getHeadImgIndex(curHeadImg));
			}
		});
		btnAccInfoOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The same id goes in as userid and cuserid because the main account is changing
				// its own image.
				modifyHeadImg(locapplication.getResponseUserinfo().getUserid(),locapplication.getResponseUserinfo().getUserid(),String.valueOf(curHeadImg));
			}
		});

	}

	/**
	 * Dispatches a grid tap by position in the order of texts: 0 opens the nickname dialog, 1 the
	 * password dialog, 2 location sharing, 3 the head-image picker; any other position does
	 * nothing.
	 */
	class gvItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, final long id) {
			// Read at tap time from the application's cached user info, so each dialog gets the id
			// of the account currently signed in.
			final String useridString = locapplication.getResponseUserinfo()
					.getUserid();

			switch (position) {
			case 0:

				dlgModifyNikeShow(useridString);
				break;
			case 1:
				dlgModifyPwdShow(useridString);

				break;
			case 2:
				dlgModifyLocShare();

				break;
			case 3:

				dlgselectHeadImg();

				break;

			default:
				break;
			}
		}
	}

	/**
	 * Sends the new nickname to updateUserApp.action as a URL query parameter. The one-argument
	 * URLEncoder.encode escapes it with the platform default charset first, so spaces and
	 * non-ASCII characters reach the server intact.
	 */
	private void netModifyNikename(final String userid, String cuserid,
			String nikename) {

		String name = URLEncoder.encode(nikename);
		String serverIp = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		// If the application holds no server address or IMEI, the persisted preference value is
		// read and cached back into the application, so later calls skip the lookup.
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(AccountMasteraccountActivity.this).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(AccountMasteraccountActivity.this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("cuserid", cuserid);
		map.put("nikename", name);
		map.put("imei", imei);
		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp + "/updateUserApp.action");
		buffer.append(Utils.Map2String(map));
		String url = buffer.toString();
		NetCommonResponse request = new NetCommonResponse(url, null,
				new Response.Listener<ResponseCommon>() {
					@Override
					public void onResponse(ResponseCommon response) {
						// Status "1" is success: the cached user info, the application's own copy
						// and the on-screen label all take newNikename so they agree with the
						// server.
						if ("1".equalsIgnoreCase(response.getStatus())) {
							popDia.dismiss();
							// 更新用户昵称
							locapplication.getResponseUserinfo().setNikename(newNikename);
							locapplication.updateNikeName(0, newNikename);
							txtNike.setText(newNikename);
							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();

						} else if ("-1".equalsIgnoreCase(response.getStatus())) {
							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						} else if ("11".equalsIgnoreCase(response.getStatus())) {
							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						} else {

							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network failures leave the dialog open; the prefix tells the user which
						// operation failed.
						Toast.makeText(AccountMasteraccountActivity.this,
								"修改管理员昵称:" + getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
					}
				});
		request.setTag(TAG);
		locapplication.reqQueue.add(request);

	}

	/**
	 * Sends a password change to updatePasswordUserApp.action; ids and IMEI go in the URL query,
	 * while the old and new passwords travel in the body map instead of the URL.
	 */
	private void modifyPwd(String userid, String cuserid, String oldPwd,
			String newPwd) {

		// Same fallback as the other requests: preferences fill in a missing server address or
		// IMEI and are cached back into the application.
		String serverIp = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(AccountMasteraccountActivity.this).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(AccountMasteraccountActivity.this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("cuserid", cuserid);
		map.put("imei", imei);
		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp + "/updatePasswordUserApp.action");
		buffer.append(Utils.Map2String(map));
		String url = buffer.toString();
		Map<String, String> body = new HashMap<String, String>();
		body.put("oldpwd", oldPwd);
		body.put("newpwd", newPwd);
		NetCommonResponse request = new NetCommonResponse(url, body,
				new Response.Listener<ResponseCommon>() {
					@Override
					public void onResponse(ResponseCommon response) {
						if ("1".equalsIgnoreCase(response.getStatus())) {
							// On success the stored credentials are rewritten with newPassword, so
							// a later saved login uses the changed password.
							popDia.dismiss();
							PreferenceUtil pre = PreferenceUtil.getInstance(AccountMasteraccountActivity.this);
							UserIdAndPasswordInfo info = pre.getUserId();
							info.setUserPassword(newPassword);
							pre.setUserId(info);
							Toast.makeText(AccountMasteraccountActivity.this,  response.getDescribe(), Toast.LENGTH_LONG).show();
						} else if ("-1".equalsIgnoreCase(response.getStatus())) {
							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						} else if ("11".equalsIgnoreCase(response.getStatus())) {
							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						} else {

							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(AccountMasteraccountActivity.this,
								"修改管理员密码:" + getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
					}
				});
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
	}

	/**
	 * 获取主账号所有子账号信息
	 * 
	 * @param userid
	 *            主账号ID
	 */
	private void getChildUser(String userid) {
		// Each successful call rebuilds accountSubaccountList from scratch, so calling it again
		// never duplicates entries; only id and nickname are copied, and every new entry starts
		// unchecked.
		String serverIp = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(AccountMasteraccountActivity.this).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(AccountMasteraccountActivity.this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("imei", imei);
		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp + "/selectChildUserApp.action");
		buffer.append(Utils.Map2String(map));
		String url = buffer.toString();

		NetSearchChildUserApp request = new NetSearchChildUserApp(url,
				null, new Response.Listener<ResponseSearchChildUserApp>() {
					@Override
					public void onResponse(ResponseSearchChildUserApp response) {
						if ("1".equalsIgnoreCase(response.getStatus())) {
							List<ChildUser> list = response.getChildUserList();
							// Cleared before adding so the list matches the server's response
							// exactly, including when it returns no children.
							accountSubaccountList.clear();
							for (int i = 0; i < list.size(); i++) {
								LocShareInfo user = new LocShareInfo();
								user.setUserid(list.get(i).getUserid());
								user.setNikename(list.get(i).getNikename());
								accountSubaccountList.add(user);
							}
							// The refresh goes through mHandler, which updates the adapter only if
							// the sharing dialog has already created it.
							Message m = new Message();
							m.what = REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL;
							mHandler.sendMessage(m);

						} else if ("-1".equalsIgnoreCase(response.getStatus())) {
							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						} else if ("11".equalsIgnoreCase(response.getStatus())) {
							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						} else {
							// On any unexpected status the list is emptied, so an open sharing
							// dialog shows no stale children.
							accountSubaccountList.clear();
							Message m = new Message();
							m.what = REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_STATUS_ERROR;
							mHandler.sendMessage(m);
							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(AccountMasteraccountActivity.this,
								"获取所有成员信息:" + getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
						// A network failure leaves the list as it was and only posts a refresh.
						Message m = new Message();
						m.what = REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_FAILED;
						mHandler.sendMessage(m);
					}
				});

		// Per Volley's DefaultRetryPolicy, 3000 ms is the first timeout, 2 is the retry count, and
		// a multiplier of 1.0 doubles the timeout each retry, so the up to three attempts wait
		// 3000, 6000 and 12000 ms.
		RetryPolicy mRetryPolicy = new DefaultRetryPolicy(3000, 2, 1.0f);
		request.setRetryPolicy(mRetryPolicy);
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
	}

	/**
	 * 
	 * 获取已设置位置分享的用户，并勾选对应的子账号
	 * 
	 * @param userid
	 *            用户ID
	 * @param monuserid
	 *            被监控人ID
	 */
	private void getMonitedUserLocation(String userid, String monuserid) {
		// Only ever sets flags to true: children missing from the server's list keep whatever flag
		// they had, and it can only mark children that getChildUser has already loaded.
		String serverIp = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(AccountMasteraccountActivity.this).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(AccountMasteraccountActivity.this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("monuserid", monuserid);
		map.put("imei", imei);
		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp + "/monitorUserApp.action");
		buffer.append(Utils.Map2String(map));
		String url = buffer.toString();

		NetMonitorUserApp request = new NetMonitorUserApp(url, null,
				new Response.Listener<ResponseMonitorUserApp>() {
					@Override
					public void onResponse(ResponseMonitorUserApp response) {
						if ("1".equalsIgnoreCase(response.getStatus())) {

							List<MonitorUser> list = response
									.getMonitorUserList();
							LocShareInfo shareInfo;
							// For each monitored user the inner loop checks the first child whose
							// id matches ignoring case and stops; with children [A, B, C] and
							// monitored [c], only C is checked, and monitored ids with no matching
							// child are skipped.
							for (int i = 0; i < list.size(); i++) {
								MonitorUser user = list.get(i);
								for (int j = 0; j < accountSubaccountList
										.size(); j++) {
									shareInfo = accountSubaccountList.get(j);
									if (user.getUserid().equalsIgnoreCase(
											shareInfo.getUserid())) {
										shareInfo.setChecked(true);
										break;
									}
								}
							}
							// Message.obtain takes a message from the shared pool instead of
							// allocating one; the handler receives it the same way as the new
							// Message used in getChildUser.
							Message m = Message.obtain();
							m.what = REFRESH_ACCOUNT_MONITED_SUBACCOUNT_SUCCESSFUL;
							mHandler.sendMessage(m);

						} else if ("-1".equalsIgnoreCase(response.getStatus())) {

							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();

						} else if ("11".equalsIgnoreCase(response.getStatus())) {
							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						} else {
							Message m = Message.obtain();
							m.what = REFRESH_ACCOUNT_MONITED_SUBACCOUNT_STATUS_ERROR;
							mHandler.sendMessage(m);
							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Only posts a code the handler ignores, so the list keeps its current
						// checked states.
						Message m = Message.obtain();
						m.what = REFRESH_ACCOUNT_MONITED_SUBACCOUNT_FAILED;
						mHandler.sendMessage(m);

						Toast.makeText(AccountMasteraccountActivity.this,
								"获取已设置的位置分享信息:" + getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
					}
				});
		// Same retry settings as getChildUser: three attempts at most, with the timeout doubling
		// from 3000 ms.
		RetryPolicy mRetryPolicy = new DefaultRetryPolicy(3000, 2, 1.0f);
		request.setRetryPolicy(mRetryPolicy);
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
	}

	/**
	 * Saves who may see the main account's location by sending the comma-separated id list from
	 * the sharing dialog as userarray to shareGpsUserApp.action; only status "1" closes the
	 * dialog.
	 */
	private void setModifyLocShare(String userid, String cuserid, String userarray) {

		String serverIp = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(AccountMasteraccountActivity.this).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(AccountMasteraccountActivity.this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("cuserid", cuserid);
		map.put("userarray", userarray);
		map.put("imei", imei);
		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp + "/shareGpsUserApp.action");
		buffer.append(Utils.Map2String(map));
		String url = buffer.toString();
		NetCommonResponse request = new NetCommonResponse(url, null,
				new Response.Listener<ResponseCommon>() {
					@Override
					public void onResponse(ResponseCommon response) {
						if ("1".equalsIgnoreCase(response.getStatus())) {

							popDia.dismiss();
							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();

						} else if ("-1".equalsIgnoreCase(response.getStatus())) {
							Toast.makeText(AccountMasteraccountActivity.this,response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						} else if ("11".equalsIgnoreCase(response.getStatus())) {
							Toast.makeText(AccountMasteraccountActivity.this,response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						} else {
							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(AccountMasteraccountActivity.this,
								"设置分享位置信息:" + getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
					}
				});
		request.setTag(TAG);
		locapplication.reqQueue.add(request);

	}

	@Override
	public void onBackPressed() {
		// Routes the system back key through the title-bar arrow's listener, so both paths cancel
		// pending requests before finishing.
		btnBack.performClick();
	}

 

	/**
	 * Opens a single-field dialog at 90% width and half opacity; OK trims the text and sends it
	 * for the user's own id, while input that is empty after trimming, such as only spaces, gets a
	 * toast and no request.
	 */
	private void dlgModifyNikeShow(final String useridString) {

		popDia = new Dialog(this);
		popDia.setContentView(R.layout.pop_view_acc_edit_two_button);
		popDia.setTitle("修改信息");

		Window dialogWindow = popDia.getWindow();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高度
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
		lp.width = (int) (d.getWidth() * 0.9); // 宽度为屏幕宽度的0.9

		//透明度
		lp.alpha = 0.5f;
		dialogWindow.setAttributes(lp);
		popDia.show();

		editNikename = (EditText) popDia
				.findViewById(R.id.id_pop_acc_modify_content_edit);
		TextView tvConNike = (TextView) popDia
				.findViewById(R.id.id_pop_acc_modify_content);
		Button btnAccInfoCancel = (Button) popDia
				.findViewById(R.id.id_pop_acc_modify_btn_cancel);
		Button btnAccInfoOk = (Button) popDia
				.findViewById(R.id.id_pop_acc_modify_btn_ok);
		tvConNike.setText("昵称：");
		btnAccInfoCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popDia.cancel();
			}
		});
		btnAccInfoOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Stored in the field before validation so the success callback in
				// netModifyNikename can read the same trimmed value.
				newNikename = editNikename.getText().toString().trim();
				if (Utils.StringIsEmpty(newNikename)) {
					Toast.makeText(getApplicationContext(), "输入错误，请重新输入！",
							Toast.LENGTH_SHORT).show();
				} else {
					netModifyNikename(useridString, useridString, newNikename);
				}
			}
		});
	}

	/**
	 * Opens a dialog with fields for old password, new password and confirmation; all three are
	 * trimmed, and a request is sent only after the checks below pass.
	 */
	private void dlgModifyPwdShow(final String userid) {
		popDia = new Dialog(this);
		popDia.setContentView(R.layout.pop_view_acc_pwd_two_button);
		popDia.setTitle("修改密码");
		Window dialogWindow = popDia.getWindow();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高度
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);

		lp.width = (int) (d.getWidth() * 0.9); // 宽度为屏幕宽度的0.9

		//透明度
		lp.alpha = 0.5f;
		dialogWindow.setAttributes(lp);
		popDia.show();

		editModifyPwdOldPwd = (EditText) dialogWindow
				.findViewById(R.id.id_pop_acc_modify_content_edit_oldpwd);
		editModifyPwdNewPwd = (EditText) dialogWindow
				.findViewById(R.id.id_pop_acc_modify_content_edit_newpwd);
		editModifyPwdConfirmNewPwd = (EditText) dialogWindow
				.findViewById(R.id.id_pop_acc_modify_content_edit_newpwd_ok);
		Button btnAccInfoCancel = (Button) dialogWindow
				.findViewById(R.id.id_pop_acc_modify_pwd_btn_cancel);
		Button btnAccInfoOk = (Button) dialogWindow
				.findViewById(R.id.id_pop_acc_modify_pwd_btn_ok);
		btnAccInfoCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popDia.cancel();
			}
		});
		btnAccInfoOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldpwd = editModifyPwdOldPwd.getText().toString().trim();
				// Written to the shared field even if validation then fails; only a successful
				// request reads it.
				newPassword = editModifyPwdNewPwd.getText().toString().trim();
				String newpwdok = editModifyPwdConfirmNewPwd.getText()
						.toString().trim();

				if (Utils.StringIsEmpty(oldpwd) ) {
					Toast.makeText(getApplicationContext(), "旧密码输入为空，请重新输入！",
							Toast.LENGTH_SHORT).show();

				} else if (Utils.StringIsEmpty(newPassword)
						&& Utils.StringIsEmpty(newpwdok)) {
					Toast.makeText(getApplicationContext(), "新密码为空，请重新输入！",
							Toast.LENGTH_SHORT).show();

				} else {

					// The comparison is exact and case-sensitive: "abc" and "ABC" count as
					// different and produce the mismatch toast.
					if (newPassword.equals(newpwdok)) {
						modifyPwd(userid, userid, oldpwd, newPassword);
					} else {
						Toast.makeText(getApplicationContext(),
								"两次密码不一致，请重新输入！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Builds the sharing list over accountSubaccountList with unchecked rows, then asks the server
	 * which children already share so their boxes get checked when the handler refreshes the list.
	 */
	private void dlgModifyLocShare() {
		popDia = new Dialog(this);
		popDia.setContentView(R.layout.pop_view_acc_locshare_two_button);
		popDia.setTitle("谁能看到我的位置");

		Window dialogWindow = popDia.getWindow();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高度
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
		lp.width = (int) (d.getWidth() * 0.9); // 宽度为屏幕宽度的0.9

		//透明度
		lp.alpha = 0.5f;
		dialogWindow.setAttributes(lp);
		locShareListView = (LinearLayoutForListView) dialogWindow
				.findViewById(R.id.id_master_account_modify_location_share_listview);
		// The adapter wraps the shared list rather than a copy, so later changes from getChildUser
		// and getMonitedUserLocation show after a refresh.
		accountSubaccountAdapter = new LocShareSubaccountLinearViewAdapter(
				AccountMasteraccountActivity.this, accountSubaccountList,
				locShareListView);
		locShareListView.setAdapter(accountSubaccountAdapter);
		// Called after the adapter and list view exist, which is what allows the success branch of
		// mHandler to skip its null check.
		getMonitedUserLocation(
				locapplication.getResponseUserinfo().getUserid(),
				locapplication.getResponseUserinfo().getUserid());
		popDia.show();

		Button btnAccInfoCancel = (Button) dialogWindow
				.findViewById(R.id.id_pop_acc_modify_locshare_btn_cancel);
		Button btnAccInfoOk = (Button) dialogWindow
				.findViewById(R.id.id_pop_acc_modify_locshare_btn_ok);
		btnAccInfoCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popDia.cancel();

			}
		});
		btnAccInfoOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				String locShare;
				StringBuffer locShareArray = new StringBuffer();
				// Reads checkboxes from the rendered rows: each row's first child is a
				// LinearLayout whose second child is the CheckBox, and row i is taken to stand for
				// entry i of accountSubaccountList.
				for (int i = 0; i < locShareListView.getChildCount(); i++) {
					LinearLayout viewGroup = (LinearLayout) locShareListView
							.getChildAt(i);

					LinearLayout layoutChild = (LinearLayout) viewGroup
							.getChildAt(0);

					CheckBox checkBox = (CheckBox) layoutChild.getChildAt(1);

					if (checkBox.isChecked()) {

						// A comma goes before every id: children [A, B, C] with B checked and
						// master M build ",B,M", which becomes "B,M" once the leading comma is
						// cut.
						locShareArray.append(",");
						locShareArray.append(accountSubaccountList.get(i)
								.getUserid());
					}

				}
				// 主账号自身总是包含在分享列表中
				locShareArray.append(",");
				locShareArray.append(locapplication.getResponseUserinfo()
						.getUserid());
				// 去掉开头的逗号
				if (locShareArray.length() > 0) {
					locShare = locShareArray.substring(1);
				} else {
					locShare = "";
				}
				// The main account's id fills userid, cuserid and the last element of the list,
				// because it is both the sender and a member of the sharing list.
				setModifyLocShare(locapplication.getResponseUserinfo()
						.getUserid(),
						locapplication.getResponseUserinfo().getUserid(),
						locShare);

			}
		});

	}

	/**
	 * Sends the chosen head image index as head to the shared publicApp.action endpoint together
	 * with the fixed operation code. The cached user info and the application's copy take
	 * curHeadImg only on success, using its value when the response arrives.
	 */
	private void modifyHeadImg(String userid, String cuserid, String head) {
		String serverIp = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(AccountMasteraccountActivity.this).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(AccountMasteraccountActivity.this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		// 修改头像的接口代码
		String code = "100TUZ001";
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("cuserid", cuserid);
		map.put("imei", imei);
		map.put("code", code);
		map.put("head", head);

		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp + "/publicApp.action");
		buffer.append(Utils.Map2String(map));
		String url = buffer.toString();

		NetCommonResponse request = new NetCommonResponse(url, null,
				new Response.Listener<ResponseCommon>() {
					@Override
					public void onResponse(ResponseCommon response) {
						if ("1".equalsIgnoreCase(response.getStatus())) {
							// Only the picker is dismissed; headImg already shows the choice from
							// the preview tap, so no image update is needed here.
							popHeadImgDia.dismiss();
							locapplication.getResponseUserinfo().setHeadImg(String.valueOf(curHeadImg));
							locapplication.updateHeadImg(0, String.valueOf(curHeadImg));
							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							
						} else if ("-1".equalsIgnoreCase(response.getStatus())) {
							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						} else if ("11".equalsIgnoreCase(response.getStatus())) {
							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						} else {

							Toast.makeText(AccountMasteraccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network failure keeps the picker open and the previewed image on
						// screen while the cached user info keeps the server's value.
						Toast.makeText(AccountMasteraccountActivity.this,
								"添加新的子账号:" + getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
					}
				});
		request.setTag(TAG);
		locapplication.reqQueue.add(request);

	}

}
