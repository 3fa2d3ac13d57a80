/*
 * Reports the phone's own GPS fixes and, when a user is stored, keeps the family chat connection
 * open. Each fix from the location listener first updates the shared static fields of
 * UpGpsDataInfoData. It is then sent by upGpsData to the server, and sendLocation broadcasts it
 * whether the upload succeeds or fails. The interval comes from the login's upmodeltime, and
 * onDestroy undoes every step onCreate started.
 */
package com.brivono.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivono.LocationApplication;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.date.UpGpsDataInfo;
import com.brivono.date.UpGpsDataInfoData;
import com.brivono.process.NetCommonResponse;
import com.brivono.process.ResponseCommon;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;
import com.brivono.xmpp.MyXmppManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 定位服务：按上报间隔(upmodeltime, 秒)取手机位置，上报平台，并广播 "com.brivono.activity.LocService"。
 */
public class LocService extends Service {
	private final static String TAG = "LocService";
	private LocationManager locationManager;
	private LocationApplication locapplication;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locapplication = LocationApplication.getInstance();
		// Default interval in seconds. For example, an upmodeltime of "30" gives 30 * 1000 = 30000
		// ms between updates.
		long gap = 60;
		LoginResponseUserInfo userInfo = locapplication.getResponseUserinfo();
		if (userInfo != null && Utils.StringIsNotEmpty(userInfo.getUpmodeltime())) {
			gap = Long.parseLong(userInfo.getUpmodeltime());
		}
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A minimum distance of 0 makes the time interval the only filter on updates.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gap * 1000, 0, listener);
		// the family chat of the stored login: connecting goes on to log in, join the family's room and listen
		if (Utils.StringIsNotEmpty(PreferenceUtil.getInstance(this).getUserId().getUserid())) {
			locapplication.xmppManager = new MyXmppManager(this);
			// getConnection runs on its own thread so that the network work stays off the main
			// thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					locapplication.xmppManager.getConnection();
				}
			}).start();
		}
	}

	@Override
	public void onDestroy() {
		// Stops the fixes, drops uploads still queued under TAG, and closes the chat connection
		// opened in onCreate.
		locationManager.removeUpdates(listener);
		locapplication.reqQueue.cancelAll(TAG);
		if (locapplication.xmppManager != null) {
			locapplication.xmppManager.closeConnection();
		}
		super.onDestroy();
	}

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// The previous fix is copied into the last* fields before the current ones are
			// overwritten, so readers can compare the two.
			UpGpsDataInfoData.lastgpslat = UpGpsDataInfoData.gpslat;
			UpGpsDataInfoData.lastgpslng = UpGpsDataInfoData.gpslng;
			UpGpsDataInfoData.lasttime = UpGpsDataInfoData.curtime;
			UpGpsDataInfoData.gpslat = location.getLatitude();
			UpGpsDataInfoData.gpslng = location.getLongitude();
			UpGpsDataInfoData.gpsacc = location.getAccuracy();
			UpGpsDataInfoData.curtime = location.getTime();
			UpGpsDataInfo info = new UpGpsDataInfo();
			info.setGpslat(String.valueOf(location.getLatitude()));
			info.setGpslng(String.valueOf(location.getLongitude()));
			// Accuracy is sent as a whole number of metres, so 12.6 becomes "13".
			info.setAccuracy(String.valueOf(Math.round(location.getAccuracy())));
			upGpsData(info);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * 上报位置，应答后(成功与否)广播给地图
	 */
	private void upGpsData(final UpGpsDataInfo info) {
		LoginResponseUserInfo userInfo = locapplication.getResponseUserinfo();
		// With no logged-in user there is nothing to upload to, so the fix is only broadcast.
		if (userInfo == null || Utils.StringIsEmpty(userInfo.getUserid())) {
			sendLocation(info);
			return;
		}
		// Server address and IMEI fall back to the preferences and are cached back in the
		// application for later calls.
		String serverIp = locapplication.getSeverIP();
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		String imei = locapplication.getIMEI();
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userInfo.getUserid());
		map.put("lat", info.getGpslat());
		map.put("lng", info.getGpslng());
		map.put("accuracy", info.getAccuracy());
		map.put("imei", imei);
		// The parameters from Map2String are appended straight onto the action URL.
		NetCommonResponse request = new NetCommonResponse(serverIp + "/upGpsDataApp.action" + Utils.Map2String(map),
				null, new Response.Listener<ResponseCommon>() {
					@Override
					public void onResponse(ResponseCommon response) {
						// Both the success and the error callback broadcast, so the map gets every
						// fix even when the server is unreachable.
						sendLocation(info);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						sendLocation(info);
					}
				});
		// The tag lets onDestroy cancel uploads still pending.
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
	}

	private void sendLocation(UpGpsDataInfo info) {
		Intent intent = new Intent("com.brivono.activity.LocService");
		intent.putExtra("location", info);
		sendBroadcast(intent);
	}
}
