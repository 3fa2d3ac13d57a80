// Stand-in for the Baidu map SDK's MKOfflineMap: a small built-in city list; a download only reports progress (nothing is fetched).
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 0;
	public static final int TYPE_VER_UPDATE = 4;
	public static final int TYPE_NEW_OFFLINE = 6;
	// Each progress step is posted this many ms after the previous one.
	public static final int STEP_MS = 200;

	private static final Object[][] CITIES = { { 131, "北京", 62914560 }, { 289, "上海", 47185920 },
			{ 257, "广州", 38797312 }, { 340, "深圳", 29360128 }, { 179, "杭州", 26214400 }, { 75, "成都", 31457280 },
			{ 332, "天津", 23068672 }, { 132, "重庆", 35651584 }, { 315, "南京", 22020096 }, { 218, "武汉", 24117248 },
			{ 233, "西安", 19922944 }, { 224, "苏州", 18874368 } };
	private static final int HOT_CITIES = 6;
	// Packages survive the MKOfflineMap object, as files on a phone would.
	private static final Map<Integer, MKOLUpdateElement> local = new LinkedHashMap<Integer, MKOLUpdateElement>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKOfflineMapListener listener;

	public boolean init(MKOfflineMapListener l) {
		listener = l;
		return true;
	}

	public void destroy() {
		listener = null;
	}

	private static ArrayList<MKOLSearchRecord> records(int from, int to, String name) {
		ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
		for (int i = from; i < to; i++) {
			if (name == null || name.equals(CITIES[i][1]) || name.equals(CITIES[i][1] + "市")) {
				MKOLSearchRecord r = new MKOLSearchRecord();
				r.cityID = (Integer) CITIES[i][0];
				r.cityName = (String) CITIES[i][1];
				r.size = (Integer) CITIES[i][2];
				list.add(r);
			}
		}
		return list;
	}

	/**
	 * Matches only the twelve built-in cities, by exact name or name plus 市, unlike Baidu's full
	 * city list; a null name matches nothing.
	 */
	public ArrayList<MKOLSearchRecord> searchCity(String name) {
		return records(0, CITIES.length, name == null ? "" : name);
	}

	public ArrayList<MKOLSearchRecord> getHotCityList() {
		return records(0, HOT_CITIES, null);
	}

	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		return records(0, CITIES.length, null);
	}

	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		return local.isEmpty() ? null : new ArrayList<MKOLUpdateElement>(local.values());
	}

	public MKOLUpdateElement getUpdateInfo(int cityId) {
		return local.get(cityId);
	}

	/**
	 * Progress comes in five fixed 20% steps, one every STEP_MS, not from a transfer as in Baidu's
	 * SDK; an id outside the built-in list gives false.
	 */
	public boolean start(final int cityId) {
		String name = null;
		for (Object[] c : CITIES) {
			if ((Integer) c[0] == cityId) {
				name = (String) c[1];
			}
		}
		if (name == null) {
			return false;
		}
		final MKOLUpdateElement e = new MKOLUpdateElement();
		e.cityID = cityId;
		e.cityName = name;
		e.status = MKOLUpdateElement.DOWNLOADING;
		local.put(cityId, e);
		for (int step = 1; step <= 5; step++) {
			final int ratio = step * 20;
			handler.postDelayed(new Runnable() {
				public void run() {
					e.ratio = ratio;
					if (ratio == 100) {
						e.status = MKOLUpdateElement.FINISHED;
					}
					if (listener != null) {
						listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityId);
					}
				}
			}, step * STEP_MS);
		}
		return true;
	}

	public static void clearDownloads() {
		local.clear();
	}
}
