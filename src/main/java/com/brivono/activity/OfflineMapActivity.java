/*
 * Shows an offline-map screen with three sections, each with a download button and all backed by
 * one MKOfflineMap: the user's current city, a hot-city list and a full city list. onCreate
 * initializes the offline map with its state listener, then initView resolves the current city by
 * search. Every onResume reloads the downloaded, hot and all-city lists into two LocalMapAdapter
 * instances. All download buttons share one click listener, which starts a download only when none
 * is running and remembers the clicked row's status view. The offline-map listener writes progress
 * into that view, and on completion clears the running flag and refreshes both lists.
 */
package com.brivono.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.util.Utils;
import com.brivono.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class OfflineMapActivity extends Activity {
	private TextView txtTitle = null;
	private ImageView btnBack = null;
	/**
	 * Created and initialized in onCreate and destroyed in onDestroy; every search, list query and
	 * download goes through it.
	 */
	private MKOfflineMap offlineMap = null;
	private String cityName = null;
	/**
	 * Id of the city in the current-city row; stays 0 when the search in initView does not give
	 * exactly one match.
	 */
	private int cityId = 0;
	private TextView curCityTitleView = null;
	private TextView hotCityTitleView = null;
	private TextView allCityTitleView = null;

	private NoScrollListView hotListView = null;
	private LocalMapAdapter lAdapter = null;

	private NoScrollListView allCityListView = null;
	private LocalMapAdapter allCitylAdapter = null;
	/**
	 * Status view of the most recently clicked download button; the offline-map listener writes
	 * download progress into it.
	 */
	private TextView curProgressTextView = null;
	private TextView cityNameView = null;
	private TextView cityStateView = null;
	private TextView citySizeView = null;
	private ImageView cityDownView = null;
	/**
	 * Set when a download starts and cleared when the listener reports FINISHED, so only one
	 * download runs at a time.
	 */
	private boolean isDowning = false;
	/**
	 * Once set by initData it is never cleared in this class, so the current-city row stays marked
	 * as downloaded on later resumes.
	 */
	private boolean isCurCiDonwTag = false;
	/**
	 * City ids reported as having a newer map version; bindData shows an update label for these
	 * cities and enables their download buttons.
	 */
	private ArrayList<Integer> updateCidList = new ArrayList<Integer>();

	/**
	 * Maps already on the device, reloaded by initData and updateView; bindData matches rows
	 * against it by city id.
	 */
	private ArrayList<MKOLUpdateElement> localMapList = null;
	private ArrayList<MKOLSearchRecord> hotCityList = null;
	private ArrayList<MKOLSearchRecord> allCityList = null;
	private ScrollView scrollView = null;
	private ProgressBar progressBar = null;
	private LocationApplication locapplication;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_menu_more_offlinemap);
		locapplication = LocationApplication.getInstance();
		txtTitle = (TextView) findViewById(R.id.id_activity_title_header_title_txt);
		btnBack = (ImageView) findViewById(R.id.id_activity_title_header_back);
		txtTitle.setText(R.string.menu_more_offlinemap);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OfflineMapActivity.this.finish();
			}
		});
		// The offline map must be initialized before initView, because initView calls searchCity
		// on it.
		offlineMap = new MKOfflineMap();
		offlineMap.init(mkOfflineMapListener);
		initView();
	}

	@Override
	public void onBackPressed() {
		// Routes the system back key through the header button, so both paths finish the activity
		// the same way.
		btnBack.performClick();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so the download states and lists reflect maps fetched while the
		// screen was away.
		initData();
		progressBar.setVisibility(View.GONE);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Releases the offline-map engine; the listener gets no more callbacks after this.
		offlineMap.destroy();
		super.onDestroy();
	}

	private void initView() {
		scrollView = (ScrollView) findViewById(R.id.id_offlinemap_scroll);
		scrollView.setFocusable(true);
		scrollView.setFocusableInTouchMode(true);
		scrollView.requestFocus();
		progressBar = (ProgressBar) findViewById(R.id.id_wait_bar);
		curCityTitleView = (TextView) findViewById(R.id.id_cur_title);
		cityNameView = (TextView) findViewById(R.id.local_map_city_list_city_name);
		cityStateView = (TextView) findViewById(R.id.local_map_city_list_city_status);
		citySizeView = (TextView) findViewById(R.id.local_map_city_list_city_size);
		cityDownView = (ImageView) findViewById(R.id.local_map_city_list_city_download);
		hotCityTitleView = (TextView) findViewById(R.id.id_hot_title);
		hotListView = (NoScrollListView) findViewById(R.id.id_hot_city_list);
		allCityTitleView = (TextView) findViewById(R.id.id_all_title);
		allCityListView = (NoScrollListView) findViewById(R.id.id_all_city_list);
		cityDownView.setOnClickListener(downMapOnClickListener);
		curCityTitleView.setText(getString(R.string.offline_map_tit_cur_city));
		hotCityTitleView.setText(getString(R.string.offline_map_tit_hot_city));
		allCityTitleView.setText(getString(R.string.offline_map_tit_all_city));
		// The current city comes from the application object. An empty value falls back to a fixed
		// default city name so the search still has input.
		cityName = locapplication.curCityName;
		if (Utils.StringIsEmpty(cityName)) {
			cityName = "北京";
		}
		ArrayList<MKOLSearchRecord> records = offlineMap.searchCity(cityName);
		// Only an exact single match fills the current-city row. Zero or several matches leave it
		// blank, leave cityId at 0 and leave the button untagged and disabled.
		if (records != null && records.size() == 1) {
			cityId = records.get(0).cityID;
			cityNameView.setText(cityName);
			citySizeView.setText(formatDataSize(records.get(0).size));
			// The click listener reads these two tags: the status view that shows progress and the
			// city id to download.
			cityDownView.setTag(R.id.local_map_city_list_city_status, cityStateView);
			cityDownView.setTag(R.id.local_map_city_list_city_download, records.get(0).cityID);
		} else {
			cityDownView.setEnabled(false);
		}
	}

	private void initData() {
		// A downloaded current city is found by comparing its id with every local map; the first
		// match is enough.
		localMapList = offlineMap.getAllUpdateInfo();
		if (localMapList != null) {
			for (MKOLUpdateElement item : localMapList) {
				if (cityId == item.cityID) {
					isCurCiDonwTag = true;
					break;
				}
			}
		}
		if (isCurCiDonwTag) {
			cityStateView.setText(getString(R.string.offline_map_have_down));
			cityDownView.setEnabled(false);
		}
		hotCityList = offlineMap.getHotCityList();
		// The all-city list is fetched only when the hot list exists, so a null hot list leaves
		// both list views without adapters.
		if (hotCityList != null) {
			lAdapter = new LocalMapAdapter(hotCityList);
			hotListView.setAdapter(lAdapter);
			allCityList = offlineMap.getOfflineCityList();
			if (allCityList != null) {
				allCitylAdapter = new LocalMapAdapter(allCityList);
				allCityListView.setAdapter(allCitylAdapter);
			}
		}

	}

	/**
	 * Called when a download finishes. It re-reads the local maps so bindData sees the new one,
	 * then redraws both lists. Both adapters must already exist, which initData ensures.
	 */
	public void updateView() {
		localMapList = offlineMap.getAllUpdateInfo();
		if (localMapList == null) {
			localMapList = new ArrayList<MKOLUpdateElement>();
		}
		lAdapter.notifyDataSetChanged();
		allCitylAdapter.notifyDataSetChanged();
	}

	/**
	 * Below 1 MiB (1048576 bytes) the size shows in whole kilobytes, truncated: 512000 gives
	 * "500K" and 1500 gives "1K". From 1 MiB up it shows megabytes to one decimal: 3145728 gives
	 * "3.0M".
	 */
	public String formatDataSize(int size) {
		String ret = "";
		if (size < (1024 * 1024)) {
			ret = String.format(Locale.getDefault(), "%dK", size / 1024);
		} else {
			ret = String.format(Locale.getDefault(), "%.1fM", size / (1024 * 1024.0));
		}
		return ret;
	}

	/**
	 * Shared by the current-city button and the button of every list row. Each button carries its
	 * own status view and city id as tags, so one listener serves them all.
	 */
	private final View.OnClickListener downMapOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v != null) {
				if (!isDowning) {
					// Precondition: v carries both tags from initView or bindData; the current-city
					// button is enabled only when it has them.
					curProgressTextView = (TextView) v.getTag(R.id.local_map_city_list_city_status);
					// The clicked city is kept apart from cityId, which names the current-city row.
					int clickedCityId = (Integer) v.getTag(R.id.local_map_city_list_city_download);
					// A false return from start means the download was not started, so isDowning
					// stays false and the user may try again.
					boolean bStart = offlineMap.start(clickedCityId);
					if (bStart) {
						isDowning = true;
						Toast.makeText(OfflineMapActivity.this, "开始下载！", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(OfflineMapActivity.this, "下载失败！", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(OfflineMapActivity.this, "正在下载中，请稍后……", Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	private final MKOfflineMapListener mkOfflineMapListener = new MKOfflineMapListener() {
		@Override
		public void onGetOfflineMapState(int type, int state) {
			switch (type) {
			// For this type, state is the city id, which is used to look up that city's progress.
			// The line reads "name : ratio%", for example "X : 45%" at ratio 45.
			case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
				MKOLUpdateElement update = offlineMap.getUpdateInfo(state);
				if (update != null) {
					curProgressTextView.setText(String.format("%s : %d%%", update.cityName, update.ratio));
					// FINISHED ends the download here. It clears isDowning so another download can
					// start, then refreshes both lists.
					if (update.status == MKOLUpdateElement.FINISHED) {
						isDowning = false;
						curProgressTextView.setText(getString(R.string.offline_map_have_down));
						updateView();
					}
				}
			}
				break;
			case MKOfflineMap.TYPE_VER_UPDATE:
				// For a version update, state is again a city id; recording it lets bindData offer
				// the update on that city's row.
				MKOLUpdateElement e = offlineMap.getUpdateInfo(state);
				updateCidList.add(e.cityID);
				break;
			case MKOfflineMap.TYPE_NEW_OFFLINE:
				// For new offline packages, state is only a count and is just logged.
				Log.d("ceshi", "2 " + String.format("add offlinemap num:%d", state));
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Adapts a list of search records to rows holding a name, size, status and download button; it
	 * keeps the passed list itself rather than a copy it makes.
	 */
	public class LocalMapAdapter extends BaseAdapter {
		private ArrayList<MKOLSearchRecord> dataArrayList = null;

		public LocalMapAdapter(ArrayList<MKOLSearchRecord> dataList) {
			dataArrayList = dataList;
		}

		@Override
		public int getCount() {
			return dataArrayList.size();
		}

		@Override
		public Object getItem(int index) {
			return dataArrayList.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * No row is selectable as a whole; the only interaction is the download button inside each
		 * row.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parant) {
			ViewHolder mViewHolder;
			MKOLSearchRecord e = (MKOLSearchRecord) getItem(index);
			// A new row is inflated and its holder built only when no recycled view is offered;
			// otherwise the holder stored in the view's tag is reused.
			if (convertView == null) {
				mViewHolder = new ViewHolder();
				convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.local_map_city_list_city, parant, false);
				// 设置背景
				convertView.setBackgroundDrawable(null);
				initViewItem(mViewHolder, convertView);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			bindData(mViewHolder, e);
			return convertView;
		}

		class ViewHolder {
			TextView cityNameView = null;
			TextView cityStateView = null;
			TextView citySizeView = null;
			ImageView cityDownView = null;
		}

		/**
		 * Runs once per inflated row, so each row's download button gets the shared listener
		 * exactly once.
		 */
		void initViewItem(ViewHolder holder, View v) {
			holder.cityNameView = (TextView) v.findViewById(R.id.local_map_city_list_city_name);
			holder.cityStateView = (TextView) v.findViewById(R.id.local_map_city_list_city_status);
			holder.citySizeView = (TextView) v.findViewById(R.id.local_map_city_list_city_size);
			holder.cityDownView = (ImageView) v.findViewById(R.id.local_map_city_list_city_download);
			holder.cityDownView.setOnClickListener(downMapOnClickListener);
		}

		/**
		 * Status text and button state are set only for cities that already have a local map. Such
		 * a city shows an update label with an enabled button when its id is in updateCidList, and
		 * otherwise shows the downloaded label with the button disabled.
		 */
		void bindData(ViewHolder holder, MKOLSearchRecord e) {
			holder.cityNameView.setText(e.cityName);
			holder.citySizeView.setText(formatDataSize(e.size));
			if(localMapList!=null){
			for (MKOLUpdateElement item : localMapList) {
				if (e.cityID == item.cityID) {
					boolean isUpdate = false;
					for (Integer cid : updateCidList) {
						if (e.cityID == cid) {
							isUpdate = true;
						}
					}
					if (isUpdate) {
						holder.cityStateView.setText("有更新包");
						holder.cityDownView.setEnabled(true);
					} else {
						holder.cityStateView.setText(getString(R.string.offline_map_have_down));
						holder.cityDownView.setEnabled(false);
					}
					break;
				}
			}
			}
			// The tags are rewritten on every bind, so a recycled row's button always points at
			// the city it currently shows.
			holder.cityDownView.setTag(R.id.local_map_city_list_city_status, holder.cityStateView);
			holder.cityDownView.setTag(R.id.local_map_city_list_city_download, e.cityID);
		}
	}
}
