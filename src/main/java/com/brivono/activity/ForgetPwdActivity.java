/*
 * Lets a user request a password reset by phone number and then returns them to the login screen.
 * The button is enabled only while the phone field has text. A click checks the input with
 * Utils.isPhone and, if it passes, calls getPwd, which builds a URL from the stored server address
 * and queues a Volley request on the application's shared queue. Status 1 opens a modal message
 * dialog whose OK leads to login, any other status shows the server's describe text inline, and a
 * network error shows a toast and goes to login.
 */
package com.brivono.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.process.NetCommonResponse;
import com.brivono.process.ResponseCommon;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;
import com.brivono.widget.PopupDialog;
import com.brivono.widget.SingleChoicePopup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：忘记密码界面
 */

public class ForgetPwdActivity extends Activity{
	private ImageView btnBack;
	private TextView txtTitle;
	private EditText editPhone;
	private Button btnGetPwd;
	private TextView txtGetPwdInfo;
	private LocationApplication locapplication;
	private int usernameCurrentPosition;
	private String[] usernameExtraArray;
	private PopupDialog popPwdOkDia;
	private TextView userNameExtraSpinner;
	private List<String> mSingleDataList;
	private SingleChoicePopup mSingleChoiceDialog = null;
	private static final String TAG = "ForgetPwdActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget_password);
		locapplication = LocationApplication.getInstance();
		txtTitle = (TextView)findViewById(R.id.id_activity_title_header_title_txt);
		btnBack = (ImageView)findViewById(R.id.id_activity_title_header_back);
		txtTitle.setText(R.string.login_forget_password);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts LoginActivity explicitly before finishing, so the back arrow lands on
				// login even if this screen was not opened from it.
				Intent intent = new Intent();
				intent.setClass(ForgetPwdActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();// 跳到登录界面
			}
		});
		editPhone =(EditText)findViewById(R.id.id_forget_password_phone);
		btnGetPwd = (Button)findViewById(R.id.id_forget_password_btn);
		txtGetPwdInfo = (TextView)findViewById(R.id.id_forget_info);
		editPhone.addTextChangedListener(mPhonePWDTextWatcher);

		usernameExtraArray = getResources().getStringArray(R.array.login_extra);
		usernameCurrentPosition = -1;
		// Arrays.asList gives a fixed-size list backed by usernameExtraArray: adding or removing
		// throws, and element changes show in both.
		mSingleDataList = Arrays.asList(usernameExtraArray);		
		

		btnGetPwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String m_PhoneOrEmail="";
				m_PhoneOrEmail = editPhone.getText().toString();
				// The number is sent with the two characters 00 appended; input that fails
				// Utils.isPhone never reaches the server and only shows a long toast.
				if(Utils.isPhone(m_PhoneOrEmail))
				{					
					getPwd(m_PhoneOrEmail+"00");
				}
				else
				{
				Toast.makeText(ForgetPwdActivity.this, R.string.register_phone_or_email_incorrect, Toast.LENGTH_LONG).show();						
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Starts login before super.onBackPressed finishes this activity, matching the header back
		// arrow.
		Intent intent = new Intent();
		intent.setClass(ForgetPwdActivity.this, LoginActivity.class);
		startActivity(intent);			
		super.onBackPressed();
	}
	/**
	 * 描述：监听手机号输入框，有内容时才可点击获取密码按钮
	 */
	private TextWatcher mPhonePWDTextWatcher=new TextWatcher(){
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			
		}
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		
		}
		@Override
		public void afterTextChanged(Editable s) {
			// Zero characters disables the button and any text enables it; the format itself is
			// checked only on click.
			if(editPhone.length()>0){
				btnGetPwd.setEnabled(true);
			}
			else{
				btnGetPwd.setEnabled(false);
			}
			
		}
	
	};
	
	/**
	 * 描述：根据手机号向服务器请求重置密码
	 */
	private void getPwd(String userid) {
		String url = "";
		String serverIP = "";
		String imei = "";
		// An empty server address or IMEI in the application object is read from preferences and
		// cached back for later calls.
		serverIP = locapplication.getSeverIP();
		imei = locapplication.getIMEI();
		if(Utils.StringIsEmpty(serverIP))
		{
			serverIP = PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(serverIP);
		}
		if(Utils.StringIsEmpty(imei))
		{
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);			
		}
		Map<String, String> m_Params = new HashMap<String, String>();		

		m_Params.put("output", "xml");//手机APP连接服务器的数据返回格式
		m_Params.put("userid", userid);//手机账号
		m_Params.put("imei", imei);//IMEI手机的唯一标识号
		
		// The output of Utils.Map2String for the three parameters is appended straight after the
		// action path, so they travel in the URL; the second request argument is null.
		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIP+"/forgetPasswordApp.action");
		buffer.append(Utils.Map2String(m_Params));
		url = buffer.toString();
		NetCommonResponse request = new NetCommonResponse(url,null,new Response.Listener<ResponseCommon>(){

			@Override
			public void onResponse(ResponseCommon response) {
				
				// equalsIgnoreCase on the literal returns false for a null status, so a reply
				// without a status counts as failure.
				if(("1").equalsIgnoreCase(response.getStatus())){
					
					// A new dialog is built on each success. Because it cannot be cancelled, its
					// OK text is the only way out: it dismisses the dialog, opens login and
					// finishes this screen.
					popPwdOkDia = new PopupDialog(ForgetPwdActivity.this);
        			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        			RelativeLayout popupView = (RelativeLayout) inflater.inflate(R.layout.popup_view_message_one_button, null);
        			popPwdOkDia.setDialogView(popupView);
        			popPwdOkDia.setDialogTitle(R.string.dialog_title_hint);//设置窗口弹出框的标题
        			popPwdOkDia.setCancelable(false);//设置为false,不能响应Back按键
        			TextView txtDelChildUserOK;
        			TextView txtDelChildUser;
        			txtDelChildUser = (TextView)popupView.findViewById(R.id.id_account_del_childuser_message);
        			txtDelChildUserOK = (TextView)popupView.findViewById(R.id.id_account_del_childuser_ok);
        			txtDelChildUser.setText(response.getDescribe());
        			txtDelChildUserOK.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							popPwdOkDia.dismiss();
							Intent intent = new Intent();
							intent.setClass(ForgetPwdActivity.this, LoginActivity.class);
							startActivity(intent);
							finish();// 跳到登录界面
						}
					});
        			popPwdOkDia.show();
					
				}
				else{
					// On any other status the user stays here with the server's describe text in
					// the info line, so the number can be corrected and sent again.
					txtGetPwdInfo.setText(response.getDescribe());
				}
			}
			
			
		}, new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				// Any Volley error, timeouts included, abandons the reset: after the toast the
				// user goes back to login and this screen finishes.
				Toast.makeText(ForgetPwdActivity.this, "进行重置密码信息:"+getResources().getString(R.string.net_error),Toast.LENGTH_LONG).show();
				Intent intentMap = new Intent();				
				intentMap.setClass(ForgetPwdActivity.this, LoginActivity.class);
				startActivity(intentMap);	
				finish();
			}
		});
		// Adding to the application's shared queue sends the request; getPwd returns at once and
		// the listeners above handle the reply later.
		locapplication.reqQueue.add(request);
	}

}
