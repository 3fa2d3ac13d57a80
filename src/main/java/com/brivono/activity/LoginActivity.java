/*
 * Collects a phone number and password, asks the server for the family members on that account,
 * and lets the user pick one before logging in. While no member is chosen, a press on the login
 * button runs showDialog. That validates the input and calls loginQueryNikeName, whose Volley
 * response fills mSingNameList and opens a SingleChoicePopup. The popup's OK handler stores the
 * choice in usernameCurrentPosition. A second press joins the phone with the chosen member's
 * two-character suffix, saves it with the password through PreferenceUtil and moves to
 * LoginWaitActivity. A TextWatcher keeps the login button enabled only while both fields hold
 * text.
 */
package com.brivono.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.date.LoginGetUserInfo;
import com.brivono.date.UserIdAndPasswordInfo;
import com.brivono.process.NetSearchChildUserApp;
import com.brivono.process.ResponseSearchChildUserApp;
import com.brivono.util.MD5;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;
import com.brivono.widget.SingleChoicePopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登陆页面：输入帐号和密码，选择家庭成员后登陆
 */
public class LoginActivity extends Activity {
	private PreferenceUtil preference;
	private static final String TAG = "LoginActivity";
	// 登陆帐号
	private EditText loginPhone;
	// 密码
	private EditText loginPassWord;
	// 登陆按钮
	private Button loginBtn;
	// 进度条
	private ProgressBar waitBar;
	private TextView registerBtn;
	private TextView forgetBtn;
	private String[] usernameExtraArray;
	/**
	 * Index into mSingNameList of the member picked in the popup. A value of -1 means none is
	 * picked yet, which makes the login button query the server instead of logging in.
	 */
	private int usernameCurrentPosition;
	/**
	 * Popup rows: one per member returned by the server, then placeholder rows up to six entries
	 * in all.
	 */
	private List<LoginGetUserInfo> mSingNameList;
	private LocationApplication locapplication;
	private ImageView ivWelcomTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		locapplication = LocationApplication.getInstance();
		preference = PreferenceUtil.getInstance(this);
		// Read before the flag is cleared below. On a launch where it is set, the tip is shown and
		// WelcomeActivity is started, and then the flag is turned off.
		boolean isFirst = preference.getFirstLaunch();

		ivWelcomTip = (ImageView) findViewById(R.id.id_welcom_login_tip_img);
		ivWelcomTip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivWelcomTip.setVisibility(View.GONE);
			}
		});
		if (isFirst) {
			ivWelcomTip.setVisibility(View.VISIBLE);
			preference.setFirstLaunch(false);
			Intent intent = new Intent();
			intent.setClass(this, WelcomeActivity.class);
			// WelcomeActivity starts over this screen without finishing it, so the user comes back
			// here afterwards.
			startActivity(intent);
		}

		usernameExtraArray = getResources().getStringArray(R.array.login_extra);
		usernameCurrentPosition = -1;

		waitBar = (ProgressBar) findViewById(R.id.id_login_get_nikename_bar);
		loginBtn = (Button) findViewById(R.id.id_login_btn);
		loginPhone = (EditText) findViewById(R.id.id_login_phone);
		loginPassWord = (EditText) findViewById(R.id.id_login_password);
		registerBtn = (TextView) findViewById(R.id.id_txt_register);
		forgetBtn = (TextView) findViewById(R.id.id_txt_forget_password);
		// The watchers are attached before the saved credentials are filled in below. The setText
		// calls therefore trigger them and enable the login button for prefilled fields.
		loginPhone.addTextChangedListener(mPhonePWDTextWatcher);
		loginPassWord.addTextChangedListener(mPhonePWDTextWatcher);
		// Fields are prefilled from preferences only when the activity was started with extra
		// FragmentMoreMenu equal to SaveUserInfo, ignoring case.
		String userInfo = getIntent().getStringExtra("FragmentMoreMenu");
		if (Utils.StringIsNotEmpty(userInfo)
				&& userInfo.equalsIgnoreCase("SaveUserInfo")) {
			UserIdAndPasswordInfo userinfo = preference.getUserId();
			loginPhone.setText(userinfo.getUserid());
			loginPassWord.setText(userinfo.getUserPassword());
		}
		loginBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a member chosen, log in directly; otherwise go to showDialog to fetch the
				// members and pick one.
				if (usernameCurrentPosition != -1) {
					String uidString = mSingNameList.get(
							usernameCurrentPosition).getUserid();
					// Takes the last two characters of the row's userid. A server row stored as
					// 成员01 yields 01, and a placeholder row 成员04 yields 04.
					String loginUsernameExtra = uidString.substring(uidString
							.length() - 2);
					String userPhone = loginPhone.getText().toString();
					String passWord = loginPassWord.getText().toString();
					// 帐号和密码都不为空
					if (Utils.StringIsNotEmpty(userPhone)
							&& Utils.StringIsNotEmpty(passWord)) {
						if (!Utils.isPhone(userPhone)) {
							Toast.makeText(getApplicationContext(),
									R.string.login_userphone_incorrect,
									Toast.LENGTH_SHORT).show();
						} else {
							// 保存用户帐号和密码
							if (usernameCurrentPosition != -1
									&& Utils.StringIsNotEmpty(loginUsernameExtra)) {
								UserIdAndPasswordInfo userinfo = preference
										.getUserId();
								// The account id is the phone plus the member suffix, e.g. phone
								// 13800000000 with suffix 01 gives 1380000000001. The password is
								// saved as typed.
								userinfo.setUserid(userPhone + loginUsernameExtra);
								userinfo.setUserPassword(passWord);
								preference.setUserId(userinfo);
								Intent intent = new Intent();
								intent.setClass(LoginActivity.this,
										LoginWaitActivity.class);
								startActivity(intent);
								// Finishing removes the login screen, so pressing back in
								// LoginWaitActivity does not return here.
								finish();
							} else {
								showDialog();
							}
						}
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.login_userphone_or_password_empty,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					showDialog();
				}
			}
		});
		registerBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
				finish();
			}
		});
		forgetBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, ForgetPwdActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	private SingleChoicePopup mSingleChoiceDialog = null;

	/**
	 * Validates the input again and starts the member query. When either field is empty it returns
	 * without any message, and the popup itself is opened only from the network response.
	 */
	private void showDialog() {
		String userPhone = loginPhone.getText().toString();
		String passWord = loginPassWord.getText().toString();

		if (Utils.StringIsNotEmpty(userPhone) && Utils.StringIsNotEmpty(passWord)) {

			if (!Utils.isPhone(userPhone)) {
				Toast.makeText(getApplicationContext(),
						R.string.login_userphone_incorrect, Toast.LENGTH_SHORT)
						.show();
				return;
			} else {
				// The query is sent with the phone plus 00 as userid, e.g. 13800000000 becomes
				// 1380000000000.
				userPhone += "00";
				// 显示进度条
				waitBar.setVisibility(View.VISIBLE);
				// 向服务器查询所有家庭成员的昵称，结果返回后弹出选择对话框
				loginQueryNikeName(userPhone, passWord);
			}
		}
	}

	/**
	 * The server address and IMEI come from the application singleton; when empty, they fall back
	 * to preferences and are cached back. The password travels only as its MD5 digest in the
	 * request body. The output, userid, imei and issecurity values are appended to the URL through
	 * Utils.Map2String.
	 */
	private void loginQueryNikeName(String userid, String password) {
		Map<String, String> paramsMap = null;
		String url = null;
		NetSearchChildUserApp serchChildUser = null;

		String severIp = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		if (Utils.StringIsEmpty(severIp)) {
			severIp = PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(severIp);
		}
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		String md5Str = MD5.getMD5Str(password);
		paramsMap = new HashMap<String, String>();
		paramsMap.put("output", "xml");
		paramsMap.put("userid", userid);
		paramsMap.put("imei", imei);
		paramsMap.put("issecurity", "1");

		StringBuffer sb = new StringBuffer();
		sb.append(severIp + "/getUserNickNameApp.action");
		sb.append(Utils.Map2String(paramsMap));
		url = sb.toString();
		Map<String, String> body = new HashMap<String, String>();
		body.put("pwd", md5Str);
		serchChildUser = new NetSearchChildUserApp(url, body,
				new Response.Listener<ResponseSearchChildUserApp>() {
					@Override
					public void onResponse(
							ResponseSearchChildUserApp response) {
						// 隐藏进度条
						waitBar.setVisibility(View.GONE);
						// Status 1 means success; any other status shows the server's describe
						// text as a long toast.
						if ("1".equalsIgnoreCase(response.getStatus())) {
							List<ResponseSearchChildUserApp.ChildUser> list = response.getChildUserList();
							// The list is rebuilt on every response, so members from an earlier
							// query are discarded.
							mSingNameList = new ArrayList<LoginGetUserInfo>();
							if (list != null && mSingNameList != null) {
								mSingNameList.clear();
								// 将获取到的所有用户昵称存入mSingNameList结构
								List<String> nikeList = new ArrayList<String>();
								List<String> headList = new ArrayList<String>();
								// memberNum counts only the real members, not the placeholders
								// added later.
								locapplication.memberNum = list.size();
								for (int i = 0; i < list.size(); i++) {
									LoginGetUserInfo user = new LoginGetUserInfo();
									// Keeps the last two characters of the server userid as the
									// member suffix. The row's userid becomes 成员 plus that suffix,
									// which the login button later strips back off.
									String userExtra = list
											.get(i)
											.getUserid()
											.substring(
													list.get(i).getUserid()
															.length() - 2);
									user.setUserid(String.format("成员%s",
											userExtra));
									user.setNikename(list.get(i).getNikename());
									user.setChecked(false);
									user.setUserHead(list.get(i).getHeadImg());
									mSingNameList.add(user);
									// Empty nicknames are replaced only in the server list that is
									// saved to the application. The first member becomes 管理员 and
									// member i becomes 成员%02d, e.g. i = 3 gives 成员03. The popup
									// row keeps the empty value because it was copied above. Empty
									// head images likewise become 0.
									if (Utils.StringIsEmpty(list.get(i).getNikename())) {
										String nikeName;
										if (i == 0) {
											nikeName = "管理员";
										} else {
											nikeName = String.format("成员%02d", i);
										}
										list.get(i).setNikename(nikeName);
									}
									if (Utils.StringIsEmpty(list.get(i).getHeadImg())) {
										list.get(i).setHeadImg("0");
									}
									nikeList.add(list.get(i).getNikename());
									headList.add(list.get(i).getHeadImg());
								}
								// The nickname and head lists are saved in the same order and with
								// equal length. MainActivity later requires their sizes to match
								// and be non-zero before it logs in automatically.
								locapplication.saveNikeName(nikeList);
								locapplication.saveHeadImg(headList);
								// Pads the popup to six rows, e.g. 2 members add placeholders 成员02
								// through 成员05 marked 未创建. With six or more members, no
								// placeholders are added.
								for (int j = list.size(); j < 6; j++) {
									LoginGetUserInfo user = new LoginGetUserInfo();
									user.setUserid(String.format("成员%02d", j));
									user.setNikename("未创建");
									user.setChecked(false);
									mSingNameList.add(user);
								}
								// 弹出账号选择对话框
								mSingleChoiceDialog = new SingleChoicePopup(
										LoginActivity.this, mSingNameList,
										usernameCurrentPosition);
								mSingleChoiceDialog.setTitle("请选择家庭成员");
								// 当用户选择完之后，保存用户选择的位置为usernameCurrentPosition
								mSingleChoiceDialog
										.setOnOKButtonListener(new DialogInterface.OnClickListener() {
											// 当用户点击确定后，确定当前用户的ID
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												usernameCurrentPosition = mSingleChoiceDialog
														.getSelectItem();
											}
										});
								mSingleChoiceDialog.show();
								return;
							}
						} else {
							waitBar.setVisibility(View.GONE);
							Toast.makeText(getApplicationContext(),
									response.getDescribe(), Toast.LENGTH_LONG)
									.show();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						waitBar.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(),
								R.string.net_error, Toast.LENGTH_SHORT).show();
					}
				});
		// The request uses a 3000 ms initial timeout, up to 2 retries and a multiplier of 1.0.
		// Volley grows the timeout by itself times the multiplier on each retry, giving attempts
		// of 3 s, 6 s and 12 s.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(3000, 2, 1.0f);
		serchChildUser.setRetryPolicy(retryPolicy);
		locapplication.reqQueue.add(serchChildUser);
	}

	private TextWatcher mPhonePWDTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only emptiness is checked here; the phone format is validated when the button is
			// clicked.
			if (loginPhone.length() > 0 && loginPassWord.length() > 0) {
				loginBtn.setEnabled(true);
			} else {
				loginBtn.setEnabled(false);
			}
		}
	};
}
