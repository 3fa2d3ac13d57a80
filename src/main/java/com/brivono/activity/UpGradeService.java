/*
 * Downloads the installer named by the url extra into the app's files directory, showing progress
 * in an ongoing notification. It then opens the file with the system package installer. It runs as
 * an IntentService, so each intent is handled on a worker thread, one at a time. On failure the
 * notification shows the failure text, becomes dismissable, and no install starts.
 */
package com.brivono.activity;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.torrelia.location.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包(action com.Version.UpGrade, extra url)，通知栏显示进度，下载完成后交给系统安装
 */
public class UpGradeService extends IntentService {
	public static final int NOTIFY_ID = R.layout.layout_notification_upgrade;

	public UpGradeService() {
		super("UpGradeService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("url");
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = getString(R.string.app_name);
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_notification_upgrade);
		notification.contentView = views;
		// External app storage may be unavailable, in which case internal storage is used.
		File dir = getExternalFilesDir(null);
		if (dir == null) {
			dir = getFilesDir();
		}
		File apk = new File(dir, "location.apk");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			// getContentLength returns -1 when the server sends no length, and progress then stays
			// at 0%.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			byte[] buf = new byte[8192];
			int n, done = 0, shown = -1;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				done += n;
				// The long arithmetic avoids int overflow past about 21 MB. For example, 1,500,000
				// of 6,000,000 bytes gives 25.
				int percent = total > 0 ? (int) (done * 100L / total) : 0;
				// The notification is updated only when the whole percent changes, at most 101
				// times.
				if (percent != shown) {
					shown = percent;
					views.setProgressBar(R.id.update_id_pbDownload, 100, percent, false);
					views.setTextViewText(R.id.update_id_tvProcess, "正在下载 " + percent + "%");
					nm.notify(NOTIFY_ID, notification);
				}
			}
			out.close();
			in.close();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			// Clearing the ongoing flag lets the user swipe the failure notice away.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			views.setTextViewText(R.id.update_id_tvProcess, getString(R.string.download_fail));
			nm.notify(NOTIFY_ID, notification);
			return;
		}
		// The finished notification also becomes dismissable before the installer opens.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		nm.notify(NOTIFY_ID, notification);
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(install);
	}
}
