/*
 * Polls the server for alerts every 30 seconds while the stored login has auto-login on and a user
 * id. It posts one notification for each alert not seen before. The askWarns runnable reposts
 * itself on the main-thread Handler and calls getHistoryWarnInfo. The response goes on to
 * notifyNewWarns, which keeps the keys of shown alerts in private SharedPreferences so that
 * restarts do not repeat them. The service stops itself when the login is gone or the server
 * answers -1 or 11, and onDestroy then removes the pending run and the queued request.
 */
package com.brivono.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.date.UserIdAndPasswordInfo;
import com.brivono.process.NetHistoryWarnUserApp;
import com.brivono.process.ResponseHistoryWarnUserApp;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * com.RequestTimelyWarn.SERVICE: while the user stays logged in, asks for the alerts every WARN_GAP and posts a
 * notification for each alert not shown before (remembered across restarts).
 */
public class TimelyWarnService extends Service {
	private static final String TAG = "TimelyWarnService";
	/**
	 * Milliseconds, so 30,000 is 30 seconds.
	 */
	private static final int WARN_GAP = 30 * 1000;

	private LocationApplication locapplication;
	private SharedPreferences shown;
	private final Handler mHandler = new Handler();

	private final Runnable askWarns = new Runnable() {
		@Override
		public void run() {
			UserIdAndPasswordInfo user = PreferenceUtil.getInstance(TimelyWarnService.this).getUserId();
			// The check runs on every tick, so logging out or turning off auto-login ends polling
			// at the next run.
			if (!user.isAutoLogin() || Utils.StringIsEmpty(user.getUserid())) {
				stopSelf();
				return;
			}
			getHistoryWarnInfo(user.getUserid());
			// The next run is scheduled after the request is only queued, not answered, so
			// intervals do not wait on slow responses.
			mHandler.postDelayed(this, WARN_GAP);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		locapplication = LocationApplication.getInstance();
		shown = getSharedPreferences(TAG, MODE_PRIVATE);
		// The first poll runs at once rather than after one interval.
		mHandler.post(askWarns);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(askWarns);
		locapplication.reqQueue.cancelAll(TAG);
		super.onDestroy();
	}

	private void getHistoryWarnInfo(String userid) {
		String serverIp = locapplication.getSeverIP();
		// Unlike LocService, the fallback values are not written back to the application.
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(this).getServerIP();
		}
		String imei = locapplication.getIMEI();
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("imei", imei);

		NetHistoryWarnUserApp request = new NetHistoryWarnUserApp(serverIp + "/alertHistoryUserApp.action"
				+ Utils.Map2String(map), null, new Response.Listener<ResponseHistoryWarnUserApp>() {
			@Override
			public void onResponse(ResponseHistoryWarnUserApp response) {
				// Status 1 carries the alert list. Statuses -1 and 11 end the service, and any
				// other status is ignored until the next poll.
				if ("1".equals(response.getStatus())) {
					notifyNewWarns(response);
				} else if ("-1".equals(response.getStatus()) || "11".equals(response.getStatus())) {
					stopSelf();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Asked again at the next interval.
			}
		});
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
	}

	private void notifyNewWarns(ResponseHistoryWarnUserApp response) {
		// The set is copied because the one returned by getStringSet must not be changed in place.
		Set<String> keys = new HashSet<String>(shown.getStringSet("keys", new HashSet<String>()));
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		for (ResponseHistoryWarnUserApp.HistoryWarn warn : response.getHistoryWarnList()) {
			// An alert is identified by time, nickname, fence name and content joined together.
			// Two alerts matching in all four count as one.
			String key = warn.getTime() + warn.getNikename() + warn.getFenceNikename() + warn.getAlertcentent();
			// add returns false for a key already present, which skips alerts shown in an earlier
			// poll or earlier in this list.
			if (!keys.add(key)) {
				continue;
			}
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_item_warn_info_row);
			views.setTextViewText(R.id.id_notification_list_item_txt_warn_info_message_nikename, warn.getNikename());
			views.setTextViewText(R.id.id_notification_list_item_txt_warn_info_message_fencenikename, warn.getFenceNikename());
			views.setTextViewText(R.id.id_notification_list_item_txt_warn_info_message_time, warn.getTime());
			views.setTextViewText(R.id.id_notification_list_item_txt_warn_info_message_content, warn.getAlertcentent());
			views.setTextViewText(R.id.id_notification_list_item_txt_warn_info_message_address, warn.getAddress());

			Intent intent = new Intent(this, FragmentActivityMainTab.class).putExtra("FragmentActivityMainTab", "displayWarn");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The key's hash serves as both the request code and the notification id. Each alert
			// then gets its own PendingIntent and its own notification, instead of replacing the
			// last one.
			PendingIntent pi = PendingIntent.getActivity(this, key.hashCode(), intent, 0);
			Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.icon_warn_info_highlight)
					.setTicker(warn.getAlertcentent()).setContentTitle(getString(R.string.app_name))
					.setContentText(warn.getAlertcentent()).setContent(views).setContentIntent(pi)
					.setAutoCancel(true).setDefaults(Notification.DEFAULT_VIBRATE).build();
			manager.notify(key.hashCode(), notification);
		}
		// The set is saved only after the loop, so it covers every alert just posted.
		shown.edit().putStringSet("keys", keys).commit();
	}
}
