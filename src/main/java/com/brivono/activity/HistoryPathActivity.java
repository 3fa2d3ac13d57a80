/*
 * Shows the location history of one monitored user on a Baidu map for a single chosen day.
 * onCreate reads which user was picked from the intent extras, centres the map on that user's last
 * stored position, and wires four buttons (today, yesterday, the day before, a picked date). Each
 * button sets the shared startTime/endTime pair to cover that whole day and calls
 * queryHistoryPath, which checks for a logged-in user and then has getHistoryPath send a Volley
 * request. The response handler fits the map to the returned points and hands them to
 * MarkerHistoryPath. It then posts a message so mHandler redraws the overlays.
 */
package com.brivono.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.model.LatLngBounds.Builder;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.date.MarkerHistoryPath;
import com.brivono.process.NetSearchHistoryPathApp;
import com.brivono.process.ResponseMonitorUserApp.MonitorUser;
import com.brivono.process.ResponseSearchHistoryPathApp;
import com.brivono.process.ResponseSearchHistoryPathApp.HistoryPathPoint;
import com.brivono.util.LogClass;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HistoryPathActivity extends Activity{
	private final static String TAG = "HistoryPathActivity";
	
	/**
	 * Application singleton that holds the monitored-user list, the logged-in user, the cached
	 * server address and IMEI, and the shared Volley request queue.
	 */
	private LocationApplication locapplication;
	
	private TextView txtTitle;
	private ImageView btnBack;
	private ProgressBar waitBar;
	
	private ImageView pathToday;
	private ImageView pathYesterday;
	private ImageView pathBeforeYesterday;
	private ImageView pathCustom;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	
	/**
	 * Turns the returned history points into map overlays: dot graphics plus labelled overlays.
	 * mHandler reads both lists when redrawing.
	 */
	private MarkerHistoryPath markerPath;
	
	/**
	 * Only message code mHandler reacts to; getHistoryPath sends it once MarkerHistoryPath has
	 * been given a new point list.
	 */
	private static final int REFRESH_HISTORY_PAHT_OVERLAY_MAP = 1;//刷新历史轨迹覆盖物
	
	/**
	 * Shared by the yesterday, day-before and custom handlers, each of which resets it to the
	 * current time before shifting or setting it.
	 */
	private Calendar calendar;
	private String startTimeDate;
	private String startTimeTime;
	private String endTimeDate;
	private String endTimeTime;
	/**
	 * Built from the date and time parts above, e.g. "yyyy-MM-dd 00:00:00" and the same day at
	 * "23:59:59". queryHistoryPath refuses to run until both are set.
	 */
	private String startTime;
	private String endTime;
	private String cuUserId;              //被查看的用户ID
	/**
	 * Parsed with Integer.valueOf in the success callback and passed to MarkerHistoryPath as the
	 * image index; stays "0" when no extras arrive.
	 */
	private String headImg = "0";        //传过来的头像索引
	/**
	 * Holds a copy of the last non-empty result; it is cleared and refilled on each successful
	 * query before the map bounds are computed from it.
	 */
	private List<HistoryPathPoint> historypathList = new ArrayList<HistoryPathPoint>();
	
	/**
	 * Joins a date and a time with one space; getHistoryPath later turns that space into %20 in
	 * the URL.
	 */
	private static final String DATE_TIME_FORMAT = "%s %s"; //yyyy-MM-dd HH:mm:ss
	/**
	 * Calendar.MONTH is zero-based, so every caller adds 1 to the month before formatting; a month
	 * index of 0 prints as "01".
	 */
	private final String DATE_FORMAT = "%02d-%02d-%02d";    //yyyy-MM-dd
	
	/**
	 * The Handler is built while the Activity is constructed, so it runs on the main thread and is
	 * the only place overlays are drawn. Returning false lets the Handler's own handleMessage run
	 * after this callback.
	 */
	Handler mHandler = new Handler ( new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what){
			case REFRESH_HISTORY_PAHT_OVERLAY_MAP://更新覆盖物数据
				// Removes the previous day's overlays and any open info window, so results from
				// one query never mix with the next.
				mBaiduMap.clear();
				
				for (OverlayOptions item : markerPath.getGraphicList()) {//先添加历史轨迹圆点  否则圆点把名称盖住
					mBaiduMap.addOverlay(item);
				}
				
				for (OverlayOptions item : markerPath.getOverlayList()) {//后添加名称
					mBaiduMap.addOverlay(item);
				}
				break;
			}
			return false;
		}
	});
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		locapplication = LocationApplication.getInstance();
		
		setContentView(R.layout.activity_history_path);
		
		txtTitle = (TextView)findViewById(R.id.id_activity_title_header_title_txt);
		btnBack = (ImageView)findViewById(R.id.id_activity_title_header_back);
		
		txtTitle.setText(R.string.history_path_tile);
		
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HistoryPathActivity.this.finish();
			}
		});
		
		waitBar = (ProgressBar)findViewById(R.id.id_loc_history_path_bar);
		pathToday = (ImageView)findViewById(R.id.id_loc_history_path_today);
		pathYesterday = (ImageView)findViewById(R.id.id_loc_history_path_yesterday);
		pathBeforeYesterday = (ImageView)findViewById(R.id.id_loc_history_path_beforeyesterday);
		pathCustom = (ImageView)findViewById(R.id.id_loc_history_path_custom);
		
		mMapView = (MapView)findViewById(R.id.id_history_path_baidu_mapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setOnMarkerClickListener(onMarkerClickListener);

		markerPath = new MarkerHistoryPath(HistoryPathActivity.this);
	   
		Bundle bundle = getIntent().getExtras();
	
		if(bundle != null){ 
			// "item" indexes into the application's monitored-user list and defaults to 0. The
			// same entry supplies the start position and the user id sent as curuserid.
			int item = bundle.getInt("item", 0);
			headImg = bundle.getString("headimg");
			List<MonitorUser> monitorUsers = locapplication.getMonitorUsersInfo();
			String lat = monitorUsers.get(item).getGpslat();
			String lng = monitorUsers.get(item).getGpslng();
			// Without a stored position the map is not centred, but the history can still be
			// queried.
			if(Utils.StringIsNotEmpty(lat)&&Utils.StringIsNotEmpty(lng)){
				double gpsLat = Double.valueOf(lat);
				double gpsLng = Double.valueOf(lng);
				
				float zoomLevel = 13;
				
			    LatLng point = new LatLng(gpsLat,gpsLng);//定义坐标点
			    MapStatus msMapStatus = new MapStatus.Builder()               //定义地图状态 
			            .zoom(zoomLevel)                                      //缩放等级
			            .target(point)                                        //目标点
			            .build();
			    MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(msMapStatus);//定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
			    mBaiduMap.animateMapStatus(u);        
			}
			// When the intent has no extras, cuUserId stays null and the query is sent without a
			// target user.
			cuUserId = monitorUsers.get(item).getUserid();
			Log.w(TAG, "startTime:"+startTime+" endTime:"+endTime);
		}
		
		calendar = Calendar.getInstance();
		pathToday.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Today's date comes from SimpleDateFormat rather than DATE_FORMAT; both produce
				// yyyy-MM-dd. The start and end share one date.
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());  
				startTimeDate = sDateFormat.format(new Date());
				startTimeTime = "00:00:00";
				endTimeTime = "23:59:59";
				startTime = String.format(DATE_TIME_FORMAT,startTimeDate,startTimeTime);
				endTime = String.format(DATE_TIME_FORMAT,startTimeDate,endTimeTime);
			    queryHistoryPath();
			}
		});
		
		pathYesterday.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				calendar.setTime(new Date());
				// Calendar.add rolls across month and year boundaries, so on the first day of a
				// month this yields the last day of the previous month.
				calendar.add(Calendar.DATE, -1); //设置 为昨天
				startTimeDate = String.format(DATE_FORMAT,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
				endTimeDate = String.format(DATE_FORMAT,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
				startTimeTime = "00:00:00";
				endTimeTime = "23:59:59";
				startTime = String.format(DATE_TIME_FORMAT,startTimeDate,startTimeTime);
				endTime = String.format(DATE_TIME_FORMAT,endTimeDate,endTimeTime);
				queryHistoryPath();
			}
		});
		
		pathBeforeYesterday.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				calendar.setTime(new Date());
				calendar.add(Calendar.DATE, -2); //设置 为前天
				startTimeDate = String.format(DATE_FORMAT,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
				endTimeDate = String.format(DATE_FORMAT,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
				startTimeTime = "00:00:00";
				endTimeTime = "23:59:59";
				startTime = String.format(DATE_TIME_FORMAT,startTimeDate,startTimeTime);
				endTime = String.format(DATE_TIME_FORMAT,endTimeDate,endTimeTime);
				
				queryHistoryPath();
			}
		});
		
		pathCustom.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				// Resetting to now makes the picker open on today's date, because its initial
				// year, month and day are read from this calendar.
				calendar.setTime(new Date());
				DatePickerDialog datePicker = new DatePickerDialog(HistoryPathActivity.this, new DatePickerDialog.OnDateSetListener() {

						
					@Override
					public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
							calendar.set(Calendar.YEAR, year);
				 	        // The picker's month is already zero-based, matching Calendar.MONTH,
				 	        // so it is stored unchanged and only incremented when formatted.
				 	        calendar.set(Calendar.MONTH, monthOfYear);
				            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				            startTimeDate = String.format(DATE_FORMAT,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
							endTimeDate = String.format(DATE_FORMAT,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
							startTimeTime = "00:00:00";
				        	endTimeTime = "23:59:59";
				        	startTime = String.format(DATE_TIME_FORMAT,startTimeDate,startTimeTime);
							endTime = String.format(DATE_TIME_FORMAT,startTimeDate,endTimeTime);
						
							queryHistoryPath();
						}	
				      }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
				      datePicker.show();
			}
		});
		
	}
	
	/**
	 * Needs both time bounds set by one of the buttons; otherwise it shows a format error toast.
	 * It also needs a logged-in user, whose id is sent as userid; without one it only writes a log
	 * entry.
	 */
	private void queryHistoryPath(){  
		if(Utils.StringIsNotEmpty(startTime)&&Utils.StringIsNotEmpty(endTime))
		{
			LoginResponseUserInfo userInfo = locapplication.getResponseUserinfo();
			if(userInfo != null)
			{
				// Old dot graphics are dropped and the progress bar shown before the request. Both
				// Volley listeners hide the bar again.
				markerPath.clearGraphicList();
				waitBar.setVisibility(View.VISIBLE);
				getHistoryPath(userInfo.getUserid(),cuUserId,startTime,endTime);
			}
			else
			{
				LogClass.WriteLogToSdCard(TAG, "user info is null");
			}
		}else{
			Toast.makeText(HistoryPathActivity.this,R.string.search_path_starttime_endtime_format_error,
					Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onBackPressed() {
		btnBack.performClick();
	}

	/**
	 * Builds a GET URL from the server address and query parameters and queues a
	 * NetSearchHistoryPathApp request. Results come back on the listeners below.
	 */
	private void getHistoryPath(final String userid,String curuserid,String startTime,String endTime){
		String serverIp = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		// If the application has lost its cached server address or IMEI, they are reloaded from
		// preferences and written back so later requests skip this lookup.
		if(Utils.StringIsEmpty(serverIp)){
			serverIp = PreferenceUtil.getInstance(HistoryPathActivity.this).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		if(Utils.StringIsEmpty(imei)){
			imei = PreferenceUtil.getInstance(HistoryPathActivity.this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		Map<String,String> map = new HashMap<String,String>(); 
        map.put("output", "xml");
		map.put("userid", userid);
		map.put("curuserid", curuserid);
		map.put("starttime", startTime);
		map.put("endtime", endTime);
		map.put("type", "0");
		map.put("imei", imei);
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(serverIp+"/selectFTermCellLogTApp.action");
		buffer.append(Utils.Map2String(map));
		
		// The time parameters contain a space, e.g. "... 00:00:00", which is escaped as %20 so the
		// URL stays valid. serverIp is reused to hold the full request URL.
		serverIp = buffer.toString().replace(" ", "%20");

		NetSearchHistoryPathApp request = new NetSearchHistoryPathApp(serverIp, null, 
			new Response.Listener<ResponseSearchHistoryPathApp>() {

				@Override
				public void onResponse(ResponseSearchHistoryPathApp response) {
					waitBar.setVisibility(View.GONE);
					// Status "1" means success. "-1" and "11" show the server's description and
					// close the screen, and any other status shows the description but stays open.
					if("1".equalsIgnoreCase(response.getStatus()))
					{
						List<HistoryPathPoint> list = response.getHistoryPathPointList();
						if(list.size() > 0)//说明有数据
						{
							historypathList.clear();
							for(int i = 0; i < list.size(); i ++)
							{
								historypathList.add(list.get(i));
							}
							Builder builder = new LatLngBounds.Builder();
							for(int i = 0; i < historypathList.size(); i ++)
							{
								HistoryPathPoint point = historypathList.get(i);
								// Points missing either coordinate are left out of the bounds but
								// are still passed whole to markerPath below.
								if((Utils.StringIsNotEmpty(point.getGpslat()))&&(Utils.StringIsNotEmpty(point.getGpslng())))
								{
									double gpsLat = Double.valueOf(point.getGpslat());
									double gpsLng = Double.valueOf(point.getGpslng());

									builder.include(new LatLng(gpsLat, gpsLng));
								}
							}				
							LatLngBounds bounds = builder.build();
						    // Animates the map to the smallest area enclosing all included points,
						    // replacing the single-point zoom set in onCreate.
						    MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(bounds);
						    mBaiduMap.animateMapStatus(u);
						    int imgindex = Integer.valueOf(headImg);
						    markerPath.setHistoryPathList(list,imgindex);
							Message m = Message.obtain(); 	    
							m.what = REFRESH_HISTORY_PAHT_OVERLAY_MAP;
							// Drawing goes through mHandler so that the clear-then-add order of
							// the overlay lists is kept in one place.
							mHandler.sendMessage(m); 
						}
						else
						{
							Toast.makeText(HistoryPathActivity.this,R.string.history_path_no_content,
									Toast.LENGTH_LONG).show();
						}
					}
					else if("-1".equalsIgnoreCase(response.getStatus()))
					{
						Toast.makeText(HistoryPathActivity.this,response.getDescribe(),
								Toast.LENGTH_LONG).show();
						finish();
					}
					else if("11".equalsIgnoreCase(response.getStatus()))
					{
						Toast.makeText(HistoryPathActivity.this,response.getDescribe(),
								Toast.LENGTH_LONG).show();
						finish();
					}
					else
					{
						Toast.makeText(HistoryPathActivity.this,response.getDescribe(),
								Toast.LENGTH_LONG).show();
					}
				}
        		
        	 }, new Response.ErrorListener() {

    			@Override
    			public void onErrorResponse(VolleyError error) {
					waitBar.setVisibility(View.GONE);
					Toast.makeText(HistoryPathActivity.this,
							"\u83b7\u53d6\u8d26\u53f7\u5386\u53f2\u8f68\u8ff9\u4fe1\u606f:"+
							getResources().getString(R.string.net_error),
							Toast.LENGTH_LONG).show();
    			}
    			
    		});
    	 
    	// 3000 ms initial timeout, two retries and a backoff multiplier of 1.0, so every attempt
    	// gets the same 3000 ms: at most three attempts.
    	RetryPolicy policy = new DefaultRetryPolicy(3000,2,1.0f);  
    	request.setRetryPolicy(policy);
    	// The tag lets onDestroy cancel this request so its callbacks do not touch a destroyed
    	// map.
    	request.setTag(TAG);  
    	locapplication.reqQueue.add(request);
	}
	
	/**
	 * Shows the tapped marker's title in a gray text bubble anchored at the marker with no
	 * vertical offset. Returning true marks the tap as handled.
	 */
	private final OnMarkerClickListener onMarkerClickListener = new OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
        	String titString = marker.getTitle();
        	LatLng curLatLng = marker.getPosition();
            TextView tView = new TextView(getApplicationContext());
            tView.setTextColor(getResources().getColor(R.color.color_txt_gray));
            tView.setText(titString);
            InfoWindow infoWindow = new InfoWindow(tView, curLatLng, 0);
            mBaiduMap.showInfoWindow(infoWindow);
            return true;
        }
    };
	
    @Override
    protected void onDestroy() {
		Log.d(TAG,"onDestroy");
    	// Pending requests are cancelled before the map view is destroyed, so a late response
    	// cannot add overlays to it.
    	locapplication.reqQueue.cancelAll(TAG);
		mMapView.onDestroy();  
		
    	super.onDestroy();
    }
    
    @Override
    protected void onResume() {
		Log.d(TAG,"onResume");
    	// MapView must get the Activity's resume and pause calls to start and stop its own
    	// rendering.
    	mMapView.onResume();
		super.onResume();
		
	}
    @Override
	protected void onPause() {
		Log.d(TAG,"onPause");
		mMapView.onPause();
		super.onPause();
		
	}
	 @Override
	protected void onSaveInstanceState(Bundle outState) {
		// No query state is saved, so after the Activity is recreated the time range is empty
		// until a button is pressed again.
		super.onSaveInstanceState(outState);
		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
	}
}
