/*
 * Splash screen that settles shared configuration before any other screen runs. It fixes the
 * server address, SI code and IMEI in preferences and copies the address and IMEI into the
 * LocationApplication singleton. A two-second fade-in then routes to LoginWaitActivity when auto
 * login is set and the saved member nicknames and head images agree, and to LoginActivity
 * otherwise, finishing itself in both cases.
 */
package com.brivono.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.util.LogClass;
import com.brivono.util.PhoneUtil;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.PropertiesUtil;
import com.brivono.util.Utils;

public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";
	private static final String CURRENTVERSION = "2.5.0";
	private PropertiesUtil pro;
	private PreferenceUtil pre;
		private ProgressBar waitBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LogClass.WriteLogToSdCard(TAG, "onCreate");
		setContentView(R.layout.activity_welcome);
		waitBar = (ProgressBar) findViewById(R.id.id_welcom_ads_bar);
		// 从配置文件中获取服务器地址
		// 保存的版本与当前版本不一致时，重新读取服务器地址
		pro = PropertiesUtil.getInstance(this);
		pre = PreferenceUtil.getInstance(this);
		String localServerIP = pre.getServerIP();
		// The server address is reloaded from the properties file whenever no address is stored,
		// no version is stored, or the stored version differs from CURRENTVERSION. For example, a
		// stored 2.4.0 triggers a reload, and each reload records 2.5.0.
		if (Utils.StringIsEmpty(localServerIP)) {
			localServerIP = pro.getAppServer();
			pre.setServerIP(localServerIP);
			pre.setCurrentVersion(CURRENTVERSION);
		} else {
			String saveVersion = pre.getCurrentVersion();
			if (Utils.StringIsEmpty(saveVersion)) {
				localServerIP = pro.getAppServer();
				pre.setServerIP(localServerIP);
				pre.setCurrentVersion(CURRENTVERSION);
			} else {
				if (!saveVersion.equalsIgnoreCase(CURRENTVERSION)) {
					localServerIP = pro.getAppServer();
					pre.setServerIP(localServerIP);
					pre.setCurrentVersion(CURRENTVERSION);
				}
			}
		}
		// Read again so that the global value matches what preferences now hold, whichever branch
		// ran.
		localServerIP = pre.getServerIP();
		// 全局保存服务器地址
		LocationApplication.getInstance().setSeverIP(localServerIP);
		// 保存SINCODE
		String siCode = pre.getSICode();
		if (Utils.StringIsEmpty(siCode)) {
			siCode = pro.getSICode();
			pre.setSICode(siCode);
		}
		// 获取IMEI号并保存之
		String imei = pre.getPhoneImei();
		// The IMEI is read from the phone only while none is stored, and is then reused from
		// preferences.
		if (Utils.StringIsEmpty(imei)) {
			imei = PhoneUtil.getImei(getApplicationContext());
			pre.setPhoneImei(imei);
		}
		LocationApplication.getInstance().setIMEI(imei);

		// Fades the welcome image from 20% to full opacity over 2000 ms and keeps the final state.
		// Navigation waits for the animation to end.
		Animation animBackgroud = new AlphaAnimation(0.2f, 1.0f);
		animBackgroud.setDuration(2000);
		animBackgroud.setFillAfter(true);
		AnimationListener animaLis = new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 动画结束后跳转至登陆页面
				waitBar.setVisibility(View.GONE);
				// 已经登陆过无需再登陆
				// 判断用户是否自动登陆过
				if (pre.getUserId().isAutoLogin() && isEmptylocShareXml()) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, LoginWaitActivity.class);
					startActivity(intent);
					finish();
				} else{
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();

				}
			}
		};
		animBackgroud.setAnimationListener(animaLis);
		ImageView imgWelcom = (ImageView) findViewById(R.id.id_welcom_img);
		imgWelcom.setAnimation(animBackgroud);
	}

	/**
	 * Returns true only when both saved lists are non-empty and equal in size. For example, 3
	 * nicknames and 3 heads pass, while 3 and 2, or 0 and 0, fail.
	 */
	private boolean isEmptylocShareXml() {
		LocationApplication locapplication = LocationApplication.getInstance();
		int headNum = locapplication.readAllHeadImg().size();
		int nikeNum = locapplication.readNikeName().size();
		if (nikeNum > 0 && headNum > 0 && nikeNum == headNum) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts two background services through implicit intents that are identified only by action
	 * string.
	 */
	private void startServiceAndMap() {
		// 启动后台服务
		Intent intentService = new Intent();
		intentService.setAction("com.RequestInfo.SERVICE");
		startService(intentService);

		Intent intentTimelyService = new Intent();
		intentTimelyService.setAction("com.RequestTimelyWarn.SERVICE");
		startService(intentTimelyService);

	}

}
