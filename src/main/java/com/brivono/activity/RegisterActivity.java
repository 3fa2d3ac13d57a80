/*
 * Registers a new account by phone number in two server round trips. A valid number sends
 * getVerificationCodeApp.action with the phone and IMEI; on status "1" the phone field locks and a
 * 300-second countdown runs on the get-code button. The check button sends registUserApp.action
 * with the code, phone, stored SI code and IMEI, then a short countdown holds that button. On
 * success a dialog shows the server's text: confirming saves the returned user id and password to
 * preferences and opens LoginWaitActivity, while cancelling returns to LoginActivity. Both
 * countdowns share one Handler and are removed in onDestroy.
 */
package com.brivono.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.date.UserIdAndPasswordInfo;
import com.brivono.process.NetGetSMSCheckResponse;
import com.brivono.process.NetRegisterUserApp;
import com.brivono.process.ResponseGetSMSCheck;
import com.brivono.process.ResponseRegisterUserApp;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;
import com.brivono.widget.PopupDialog;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends Activity
{

	private static final String TAG = "RegisterActivity";
	private LocationApplication locapplication;
	
	private EditText editPhone;
	private EditText editSmsCheckNum;
	
	private Button btnGetSMSCheckNum;
	private Button btnCheckSMSNum;
	
	
	private TextView txtTitle;
	private ImageView btnBack;
	private ProgressBar waitBar;
	private PopupDialog popDia;
	private LayoutInflater layoutInflater;
	
	/**
	 * Seconds left before a new code may be requested; set to 300 on a successful code request and
	 * decremented by countSecondeRunnable.
	 */
	private int countMaxSeconde;
	/**
	 * Seconds left before the check button is re-enabled; set to 3 after every registration reply
	 * or error.
	 */
	private int countCheckMaxSeconde;

	/**
	 * Re-posts itself every second while the count is non-negative. Starting from 300, the label
	 * shows 300, 299 … 0; on the next run the count is -1, so the normal label is restored in that
	 * same run and the button and phone field are enabled again, about 301 seconds after the first
	 * post.
	 */
	Runnable countSecondeRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			btnGetSMSCheckNum.setText(String.format(getString(R.string.register_btn_get_smschecknum_timeout),countMaxSeconde));
			if(countMaxSeconde>=0)
			{
				countMaxSeconde--;
				handler.postDelayed(countSecondeRunnable, 1000);
			}else
			{
				btnGetSMSCheckNum.setText(R.string.register_btn_get_smschecknum);
				btnGetSMSCheckNum.setEnabled(true);
				btnGetSMSCheckNum.requestFocus();
				
				editPhone.setEnabled(true);
			}
		}
	};
	
	/**
	 * Same pattern for the check button, which is disabled on every tick. From 3 the label shows
	 * 3, 2, 1, 0, and on the fifth run, about four seconds after the first, the OK label returns
	 * and the button is enabled.
	 */
	Runnable checkCountSecondeRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			btnCheckSMSNum.setEnabled(false);
			btnCheckSMSNum.setText(String.format(getString(R.string.register_btn_checknum_timeout),countCheckMaxSeconde));
			if(countCheckMaxSeconde>=0)
			{
				countCheckMaxSeconde--;
				handler.postDelayed(checkCountSecondeRunnable, 1000);
			}else
			{
				btnCheckSMSNum.setText(R.string.dialog_btn_ok);
				btnCheckSMSNum.setEnabled(true);
			}
		}
	};
	
	
	/**
	 * Created with the activity on the main thread, so both countdown runnables run on the UI
	 * thread and can touch views directly.
	 */
	Handler handler = new Handler();

	// 输入类控件输入内容改变回调接口
	private TextWatcher mPhoneEmailTextWatcher = new TextWatcher()
	{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Only checks for non-empty text; the number format is validated by Utils.isPhone when
			// the button is pressed.
			if (editPhone.length() > 0)
			{
				btnGetSMSCheckNum.setEnabled(true);
			} else
			{
				btnGetSMSCheckNum.setEnabled(false);
			}
		}
	};
	
	private TextWatcher mSMSCheckNumTextWatcher =new TextWatcher()
	{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			if (editSmsCheckNum.length() > 0)
			{
				btnCheckSMSNum.setEnabled(true);
			} else
			{
				btnCheckSMSNum.setEnabled(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register_smschecknum);
		
		locapplication = LocationApplication.getInstance();
		
		layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 	
		txtTitle = (TextView)findViewById(R.id.id_activity_title_header_title_txt);
		btnBack = (ImageView)findViewById(R.id.id_activity_title_header_back);
		
		txtTitle.setText(R.string.login_register);
		btnBack.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Returns to the login screen by starting it explicitly instead of relying on the
				// back stack.
				Intent intent = new Intent();
				intent.setClass(RegisterActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		waitBar = (ProgressBar) findViewById(R.id.id_register_sms_progressbar);
		editPhone = (EditText) findViewById(R.id.id_register_phone);
		
		btnGetSMSCheckNum = (Button) findViewById(R.id.id_register_btn_get_smschecknum);
		
		editSmsCheckNum = (EditText) findViewById(R.id.id_register_check_sms);
		btnCheckSMSNum = (Button) findViewById(R.id.id_register_btn_check_sms);
		
		editPhone.addTextChangedListener(mPhoneEmailTextWatcher);
		editSmsCheckNum.addTextChangedListener(mSMSCheckNumTextWatcher);
		
		
		btnGetSMSCheckNum.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The spinner shows at once and is hidden again on an invalid number, a server
				// reply or a network error.
				waitBar.setVisibility(View.VISIBLE);
				String phone = editPhone.getText().toString();
				if(!Utils.isPhone(phone))
				{
					waitBar.setVisibility(View.GONE);
					Toast.makeText(RegisterActivity.this, R.string.register_phone_or_email_incorrect, Toast.LENGTH_LONG).show();
				}else
				{
					// Disabled before the request is queued so repeated taps cannot send a second
					// code request while this one is pending.
					btnGetSMSCheckNum.setEnabled(false);
					
					String severIP = locapplication.getSeverIP();
					String imei = locapplication.getIMEI();
					// The values cached on the application may be empty; the fallback reads them
					// from preferences and writes them back so later requests reuse them.
					if(Utils.StringIsEmpty(severIP))
					{//异常处理
						severIP=PreferenceUtil.getInstance(RegisterActivity.this).getServerIP();
						locapplication.setSeverIP(severIP);
					}
					if(Utils.StringIsEmpty(imei))
					{//异常处理
						imei = PreferenceUtil.getInstance(RegisterActivity.this).getPhoneImei();
						locapplication.setIMEI(imei);
					}
					
					Map<String, String> mgetCodeMap = new HashMap<String, String>();
					mgetCodeMap.put("output", "xml");
					mgetCodeMap.put("telephone", phone);
					mgetCodeMap.put("imei", imei);
					StringBuffer urlBuf = new StringBuffer();
					urlBuf.append(severIP+"/getVerificationCodeApp.action");
					urlBuf.append(Utils.Map2String(mgetCodeMap));
					String featchmsgurlString = urlBuf.toString();
					// The URL is the server address, the endpoint, and the parameters appended by
					// Utils.Map2String; NetGetSMSCheckResponse parses the reply into a
					// ResponseGetSMSCheck.
					NetGetSMSCheckResponse mRequest = new NetGetSMSCheckResponse(featchmsgurlString, null, new Listener<ResponseGetSMSCheck>()
					{
						@Override
						public void onResponse(ResponseGetSMSCheck response)
						{
							Log.d(TAG,response.toString());
							waitBar.setVisibility(View.GONE);
							// Status "1", compared ignoring case, counts as success; any other
							// value shows the server's describe text and lets the user request a
							// code again.
							if ("1".equalsIgnoreCase(response.getStatus()))
							{
								//获取成功
								countMaxSeconde = 300;//五分钟后重新获取
								btnGetSMSCheckNum.setEnabled(false);
								// Locking the phone field keeps the number sent later with
								// registUserApp equal to the one the code was sent to.
								editPhone.setEnabled(false);
								editSmsCheckNum.requestFocus();
								handler.post(countSecondeRunnable);
							}else
							{
								btnGetSMSCheckNum.setEnabled(true);
								Toast.makeText(RegisterActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							}
						}

					}, new Response.ErrorListener()
					{
						@Override
						public void onErrorResponse(VolleyError error)
						{
							waitBar.setVisibility(View.GONE);
							btnGetSMSCheckNum.setEnabled(true);
							Log.d(TAG, error.toString());
							Toast.makeText(RegisterActivity.this, "获取校验码信息:"+getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
						}
					});

					// In Volley's DefaultRetryPolicy the timeout grows by itself times the
					// multiplier on each retry, so the three attempts wait 3 s, 6 s and 12 s
					// before the error listener runs.
					RetryPolicy retryPolicy = new DefaultRetryPolicy(3 * 1000, 2, 1.0f);
					mRequest.setRetryPolicy(retryPolicy);
					locapplication.reqQueue.add(mRequest);
				}
				
			}
		});
		btnCheckSMSNum.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				waitBar.setVisibility(View.VISIBLE);
				// Stays disabled until the reply or error arrives, after which
				// checkCountSecondeRunnable keeps it disabled for the countdown.
				btnCheckSMSNum.setEnabled(false);
				String severIP = locapplication.getSeverIP();
				String imei = locapplication.getIMEI();
				if(Utils.StringIsEmpty(severIP))
				{//异常处理
					severIP=PreferenceUtil.getInstance(RegisterActivity.this).getServerIP();
					locapplication.setSeverIP(severIP);
				}
				if(Utils.StringIsEmpty(imei))
				{//异常处理
					imei = PreferenceUtil.getInstance(RegisterActivity.this).getPhoneImei();
					locapplication.setIMEI(imei);
				}
				Map<String, String> mgetUserIdMap = new HashMap<String, String>();
				mgetUserIdMap.put("output", "xml");
				mgetUserIdMap.put("smschecknum", editSmsCheckNum.getText().toString());
				mgetUserIdMap.put("telephone", editPhone.getText().toString());
				// Unlike the server address and IMEI, the SI code is read only from preferences,
				// with no fallback.
				mgetUserIdMap.put("sicode",PreferenceUtil.getInstance(RegisterActivity.this).getSICode());
				mgetUserIdMap.put("imei", imei);
				StringBuffer urlBuf = new StringBuffer();
				urlBuf.append(severIP+"/registUserApp.action");
				urlBuf.append(Utils.Map2String(mgetUserIdMap));
				String featchmsgurlString = urlBuf.toString();
				NetRegisterUserApp mRequest = new NetRegisterUserApp(featchmsgurlString, null, new Listener<ResponseRegisterUserApp>()
				{
					@Override
					public void onResponse(ResponseRegisterUserApp response)
					{
						waitBar.setVisibility(View.GONE);
						// The countdown starts whether or not registration succeeded, so the check
						// button comes back after a few seconds either way.
						countCheckMaxSeconde = 3;//三秒后可重新校验
						handler.post(checkCountSecondeRunnable);
						if ("1".equalsIgnoreCase(response.getStatus()))
						{//注册成功
							// Final copies for the dialog's OK listener, which saves them only if
							// the user confirms.
							final String userid = response.getUserid();
							final String userpassword = response.getPassword();
							
							final View RegSuccView = layoutInflater.inflate(R.layout.activity_register_succesful, null);
							String info = response.getDescribe();
							TextView txInfo = (TextView)RegSuccView.findViewById(R.id.id_register_success_txt);
							txInfo.setText(info);
							
							popDia = new PopupDialog(RegisterActivity.this);
							popDia.setDialogView(RegSuccView);
							popDia.setDialogTitle(R.string.register_response_successful);
							
							TextView btnOk = (TextView)RegSuccView.findViewById(R.id.id_register_btn_ok);
							TextView btnCancel = (TextView)RegSuccView.findViewById(R.id.id_register_btn_cancel);
							btnOk.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									popDia.dismiss();
									PreferenceUtil preference = PreferenceUtil.getInstance(RegisterActivity.this);
									// The stored UserIdAndPasswordInfo is loaded, given the new id
									// and password, and saved back as the same object.
									UserIdAndPasswordInfo userinfo = preference.getUserId();
									userinfo.setUserid(userid);
									userinfo.setUserPassword(userpassword);
									preference.setUserId(userinfo);
									
									Intent intent = new Intent();
									intent.setClass(RegisterActivity.this,LoginWaitActivity.class);
									startActivity(intent);
									finish();
								}
							});
							
							btnCancel.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									popDia.dismiss();
									
									Intent intent = new Intent();
									intent.setClass(RegisterActivity.this,LoginActivity.class);
									startActivity(intent);
									finish();
								}
							});
							popDia.show();
						}else
						{
							Toast.makeText(RegisterActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
						}
					}

				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						waitBar.setVisibility(View.GONE);
						countCheckMaxSeconde = 3;//三秒后可重新校验
						// Matches the reply path, so the code can be checked again about four
						// seconds after a network failure.
						handler.post(checkCountSecondeRunnable);
						Toast.makeText(RegisterActivity.this, "进行家庭群创建:"+getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
					}
				});

				RetryPolicy retryPolicy = new DefaultRetryPolicy(3 * 1000, 2, 1.0f);
				mRequest.setRetryPolicy(retryPolicy);
				locapplication.reqQueue.add(mRequest);
			}
		});
		
	}

	@Override
	public void onBackPressed()
	{
		// Opens the login screen before the default back handling finishes this activity, matching
		// the header arrow.
		Intent intent = new Intent();
		intent.setClass(RegisterActivity.this, LoginActivity.class);
		startActivity(intent);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// Pending countdown ticks are removed so they cannot update the views of a destroyed
		// activity.
		handler.removeCallbacks(countSecondeRunnable);
		handler.removeCallbacks(checkCountSecondeRunnable);
		super.onDestroy();
	}

}
