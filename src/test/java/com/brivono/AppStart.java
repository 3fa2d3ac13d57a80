package com.brivono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.onekeyshare.OnekeyShare;
import server.Backend;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;

import com.brivono.activity.FragmentActivityMainTab;
import com.brivono.date.UserIdAndPasswordInfo;
import com.brivono.util.PreferenceUtil;

/** The host's part of starting the app: launches the manifest's launcher activity in Robolectric, runs the main
 * looper, brings up the activities and services the app starts, and shows each screen (its activity, its visible
 * texts and a PNG of its window in target/screens). Run with: mvn test -Dtest=AppStart; -Dapp.try="step; step"
 * then acts as the user: type ID TEXT, click ID-or-TEXT, item LIST POSITION, hold LIST POSITION (long press),
 * child GROUP INDEX... (taps a child, or a child's child: of the radial menu, a list row's box), back, show,
 * wait SECONDS, on a map view: press MAP LAT LNG (long press), marker MAP INDEX, markers MAP (prints them, a PNG of
 * each icon, and the info window), and sets the phone's position: location LAT LNG; push TEXT: the push service
 * delivers a message; camera: the camera answers the screen's capture with a picture; notification: taps the
 * newest notification; touch ID SECONDS: a finger held on the view that long; slide ID FRACTION: a finger put down
 * and lifted at that fraction of a bar; share: prints what the share panel was given, share ENTRY taps its custom
 * entry; launch: the launcher intent once more. A tap on a view that is not enabled does nothing. New notifications
 * are printed; a service the app stops is destroyed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	public final List<Activity> activities = new ArrayList<>();
	public final List<Service> services = new ArrayList<>();
	private final Map<Activity, ActivityController<? extends Activity>> live = new LinkedHashMap<>();
	private final Set<Activity> stopped = new HashSet<>();
	private final File screens = new File("target/screens");
	private int shot;
	private Dialog lastDialog;
	private CharSequence lastToast;
	private int notified;

	@Test
	public void start() {
		File[] old = screens.listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		launch();
		run(Duration.ofSeconds(Long.getLong("app.seconds", 8)));
		for (String step : System.getProperty("app.try", "").split(";")) {
			String[] w = step.trim().split(" ", 3);
			System.out.println("[try] " + step.trim());
			if (w[0].equals("type")) {
				type(w[1], w[2]);
			} else if (w[0].equals("click")) {
				click(w[1]);
				continue;
			} else if (w[0].equals("item")) {
				AdapterView<?> list = (AdapterView<?>) view(w[1]);
				int i = Integer.parseInt(w[2]);
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
			} else if (w[0].equals("hold")) {
				AdapterView<?> list = (AdapterView<?>) view(w[1]);
				int i = Integer.parseInt(w[2]);
				list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
			} else if (w[0].equals("back")) {
				top().onBackPressed();
			} else if (w[0].equals("show")) {
				show(top().getClass().getSimpleName(), top().getWindow().getDecorView());
			} else if (w[0].equals("child")) {
				View v = view(w[1]);
				for (String i : w[2].split(" ")) {
					v = ((ViewGroup) v).getChildAt(Integer.parseInt(i));
				}
				v.performClick();
			} else if (w[0].equals("press")) {
				String[] ll = w[2].split(" ");
				((MapView) view(w[1])).getMap().performMapLongClick(new LatLng(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])));
			} else if (w[0].equals("marker")) {
				BaiduMap map = ((MapView) view(w[1])).getMap();
				map.performMarkerClick(map.getMarkers().get(Integer.parseInt(w[2])));
			} else if (w[0].equals("markers")) {
				markers(((MapView) view(w[1])).getMap());
			} else if (w[0].equals("location")) {
				location(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
			} else if (w[0].equals("camera")) {
				camera(top());
			} else if (w[0].equals("notification")) {
				notification();
			} else if (w[0].equals("push")) {
				JPushInterface.deliver(RuntimeEnvironment.getApplication(), step.trim().substring(5));
			} else if (w[0].equals("touch")) {
				touch(view(w[1]), Duration.ofSeconds(Long.parseLong(w[2])));
			} else if (w[0].equals("slide")) {
				slide((SeekBar) view(w[1]), Float.parseFloat(w[2]));
			} else if (w[0].equals("share")) {
				share(w.length > 1 ? step.trim().substring(6) : null);
			} else if (w[0].equals("launch")) {
				launch();
			} else if (w[0].equals("wait")) {
				run(Duration.ofSeconds(Long.parseLong(w[1])));
				continue;
			} else if (!w[0].isEmpty()) {
				throw new IllegalArgumentException(step);
			}
			run(Duration.ofSeconds(1));
		}
	}

	/** The backend replacement, listening where the app's settings point. */
	public static Backend backend() throws IOException {
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream("src/main/assets/config.properties")) {
			settings.load(in);
		}
		return Backend.start(URI.create(settings.getProperty("appserver")).getPort());
	}

	/** Starts the app as a returning user (login saved, the family's member list cached by an earlier login: the
	 * auto-login path) and returns the main tabs once shown. */
	public FragmentActivityMainTab loginAs(String userid, String password) {
		LocationApplication.getInstance().saveNikeName(java.util.Arrays.asList("管理员"));
		LocationApplication.getInstance().saveHeadImg(java.util.Arrays.asList("0"));
		UserIdAndPasswordInfo user = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).getUserId();
		user.setUserid(userid);
		user.setUserPassword(password);
		user.setAutoLogin(true);
		PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setUserId(user);
		launch();
		until(() -> top() instanceof FragmentActivityMainTab);
		return (FragmentActivityMainTab) top();
	}

	/** Runs the looper and the app's threads until the condition holds (or ten seconds pass). */
	public boolean until(BooleanSupplier condition) {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			run(Duration.ofMillis(100));
		}
		return condition.getAsBoolean();
	}

	/** Types the text into the view with this id name (as view() finds it). */
	public void type(String id, String text) {
		((TextView) view(id)).setText(text);
	}

	/** Opens the map tab's bottom-left member menu and taps the head of the member at that place in the family. */
	public void tapMember(int item) {
		ViewGroup menu = (ViewGroup) view("id_last_location_myViewLB");
		if (menu.getChildCount() == 0) {
			view("id_last_location_relLayLB").performClick(); // the heads came after the map: this tap loads them
		}
		view("id_last_location_relLayLB").performClick();
		menu.getChildAt(item).performClick();
	}

	/** Taps the view with this id name or text (as view() finds it), unless it is not enabled, and lets a second pass. */
	public void click(String id) {
		View v = view(id);
		if (v.isEnabled()) {
			v.performClick();
		} else {
			System.out.println("[try] " + id + " is not enabled");
		}
		run(Duration.ofSeconds(1));
	}

	/** A finger put down on the view, held for the given (real) time with the looper and the app's threads running,
	 * then lifted. */
	public void touch(View v, Duration held) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		for (long end = System.currentTimeMillis() + held.toMillis(); System.currentTimeMillis() < end;) {
			run(Duration.ofMillis(100));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, v.getWidth() / 2f,
				v.getHeight() / 2f, 0));
	}

	/** A finger put down and lifted at the given fraction of the bar's width. */
	public static void slide(SeekBar bar, float at) {
		float x = bar.getPaddingLeft() + at * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
	}

	/** Prints what the share panel shown last was given; with an entry's label, taps that (custom) entry. */
	public void share(String entry) {
		OnekeyShare panel = OnekeyShare.lastShown;
		if (entry == null) {
			System.out.println("[share] title " + panel.title + "; text " + panel.text + "; url " + panel.url
					+ "; image " + panel.imagePath + "; entry " + panel.customerLabel);
		} else if (entry.equals(panel.customerLabel)) {
			panel.clickCustomerLogo();
		} else {
			throw new IllegalArgumentException("no share entry " + entry);
		}
	}

	/** The view with this id name (or, failing that, showing this text) in the showing popup window, else in the
	 * showing dialog or the top activity. */
	public View view(String name) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View v = popup != null && popup.isShowing() ? find(popup.getContentView(), name) : null;
		if (v == null) {
			v = find(lastDialog != null && lastDialog.isShowing() ? lastDialog.getWindow().getDecorView()
					: top().getWindow().getDecorView(), name);
		}
		if (v == null) {
			throw new IllegalArgumentException("no view " + name + " on " + top());
		}
		return v;
	}

	private static View find(View root, String name) {
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
				RuntimeEnvironment.getApplication().getPackageName());
		View v = id != 0 ? root.findViewById(id) : null;
		if (v == null) {
			ArrayList<View> found = new ArrayList<>();
			root.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
			v = found.isEmpty() ? null : found.get(0);
		}
		return v;
	}

	/** The phone's GPS gets a fix at this position (accuracy 20 m), as Robolectric's LocationManager delivers it. */
	public void location(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(l);
	}

	/** Prints the map's markers (a PNG of each icon) and its info window. */
	public void markers(BaiduMap map) {
		List<Marker> markers = map.getMarkers();
		for (int i = 0; i < markers.size(); i++) {
			Marker m = markers.get(i);
			String title = m.getTitle() == null ? "" : " " + m.getTitle().replace('\n', ' ');
			System.out.println("[marker] " + i + " at " + m.getPosition().latitude + "," + m.getPosition().longitude + title);
			png("marker" + i, m.getIcon().getBitmap());
		}
		if (map.getInfoWindow() != null && map.getInfoWindow().getView() instanceof TextView) {
			System.out.println("[info window] " + ((TextView) map.getInfoWindow().getView()).getText());
		}
	}

	/** The phone's camera app answers the activity's newest capture request: a picture in the file it names. */
	public void camera(Activity a) {
		Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF4682B4);
		try (FileOutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
	}

	/** The user taps the newest notification. */
	public void notification() {
		List<Notification> posted = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		try {
			posted.get(posted.size() - 1).contentIntent.send();
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Launches the activity that the manifest's MAIN/LAUNCHER intent resolves to. */
	public Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(app, found.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return open(main);
	}

	/** Lets the main looper and the app's threads run for the given (looper) time, bringing up what the app starts. */
	public void run(Duration time) {
		for (long ms = 0; ms < time.toMillis(); ms += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			follow();
		}
	}

	/** Brings up every activity and service started since the last call; shows new dialogs and toasts. */
	public void follow() {
		Application app = RuntimeEnvironment.getApplication();
		Intent next;
		Set<String> halted = new HashSet<>();
		while ((next = shadowOf(app).getNextStoppedService()) != null) {
			ResolveInfo ri = app.getPackageManager().resolveService(next, 0);
			if (ri != null) {
				halted.add(ri.serviceInfo.name);
			}
		}
		for (Service s : new ArrayList<>(services)) {
			if (halted.contains(s.getClass().getName()) || shadowOf(s).isStoppedBySelf()) {
				services.remove(s);
				s.onDestroy();
				System.out.println("[service] stopped " + s.getClass().getName());
			}
		}
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			ResolveInfo ri = app.getPackageManager().resolveService(next, 0);
			if (ri == null) {
				System.out.println("[service] nothing answers " + next);
				continue;
			}
			String name = ri.serviceInfo.name;
			Service running = services.stream().filter(s -> s.getClass().getName().equals(name)).findFirst().orElse(null);
			if (running != null) {
				running.onStartCommand(next, 0, services.size() + 1);
				continue;
			}
			try {
				Service s = Robolectric.buildService(Class.forName(ri.serviceInfo.name).asSubclass(Service.class), next)
						.create().startCommand(0, services.size() + 1).get();
				services.add(s);
				System.out.println("[service] " + ri.serviceInfo.name);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() == null && app.getPackageManager().resolveActivity(next, 0) == null) {
				System.out.println("[host] " + next + (next.getExtras() == null ? "" : " " + next.getExtras()));
				continue;
			}
			open(next);
		}
		for (Activity a : new ArrayList<>(live.keySet())) {
			if (a.isFinishing()) {
				ActivityController<? extends Activity> c = live.remove(a);
				(stopped.remove(a) ? c : c.pause().stop()).destroy();
			}
		}
		Activity t = top();
		if (t != null && stopped.remove(t)) {
			live.get(t).restart().resume();
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d != lastDialog && d.isShowing()) {
			lastDialog = d;
			show("dialog", d.getWindow().getDecorView());
		}
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		for (; notified < posted.size(); notified++) {
			System.out.println("[notification] " + posted.get(notified).tickerText);
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			lastToast = toast;
			System.out.println("[toast] " + toast);
		}
	}

	/** Brings up the activity the intent names, as the host does for the app's startActivity. */
	public Activity open(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		Activity prev = top();
		if (live.containsKey(prev) && stopped.add(prev)) {
			live.get(prev).pause().stop();
		}
		try {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					Class.forName(name).asSubclass(Activity.class), intent).setup();
			Activity a = c.get();
			live.put(a, c);
			activities.add(a);
			show(a.getClass().getSimpleName(), a.getWindow().getDecorView());
			return a;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The newest activity that is not finishing (the one resumed). */
	public Activity top() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).isFinishing()) {
				return activities.get(i);
			}
		}
		return null;
	}

	/** Prints the screen's visible texts and writes a PNG of its window. */
	public void show(String title, View root) {
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder texts = new StringBuilder();
		texts(root, texts);
		System.out.println("[screen] " + title + ":" + texts);
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			png(title, b);
		}
	}

	private void png(String title, Bitmap b) {
		screens.mkdirs();
		File f = new File(screens, String.format("%02d-%s.png", ++shot, title));
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void texts(View v, StringBuilder out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null && s.length() > 0) {
				out.append(" [").append(s).append(']');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), out);
			}
		}
	}

	/** The phone's media store as far as the app's capture intents need it (Robolectric has none): scanning a file
	 * gives back its URI. */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
