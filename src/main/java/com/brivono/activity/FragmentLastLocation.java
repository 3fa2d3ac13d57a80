/*
 * Shows a map of the last known positions of the logged-in user's monitored members, plus two
 * corner fan menus of member head icons. Each resume, and each location broadcast received while
 * the fragment is resumed, sends a monitorUserApp request. A successful reply stores the member
 * list and posts a message to mHandler. The handler fills in the user's own missing position from
 * the latest broadcast, fits the map to the points and redraws the markers. onStart registers the
 * receiver and creates the overlay helpers; onStop unregisters it and clears the map, so the two
 * calls must stay paired.
 */
package com.brivono.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.date.MarkerPoint;
import com.brivono.date.UpGpsDataInfo;
import com.brivono.process.NetExpReminderApp;
import com.brivono.process.NetMonitorUserApp;
import com.brivono.process.NetSearchChildUserApp;
import com.brivono.process.ResponseExpReminder;
import com.brivono.process.ResponseMonitorUserApp;
import com.brivono.process.ResponseSearchChildUserApp;
import com.brivono.util.LogClass;
import com.brivono.util.MD5;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;

import hy.moremenu.view.MenuItemView;
import hy.moremenu.view.MyAnimations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on locapplication for the server address, the IMEI, the request queue and the member
 * count, and writes the fetched member list back to it.
 */
public class FragmentLastLocation extends Fragment {
	private final static String TAG = "FragmentLastLocation";
	private RelativeLayout relLayLB, relLayRB;
	private ImageView imgPlusLB, imgPlusRB;
	private MenuItemView myViewLB, myViewRB;
	private static final int iconMaxNum = 18;
	/**
	 * Number of icons in each fan menu; it is never below 1 after initIconNumbr, so the radius and
	 * icon loop always have at least one slot.
	 */
	private int iconNum = 1;
	/**
	 * Set in onAttach; both the add-member tip and the add-member dialog hand the user over to the
	 * host through it.
	 */
	private MyLocListener callLocMange; // 添加的接口对象
	private ImageView ivAddMemberTip;
	private MapView mMapView;
	private ProgressBar waitBar;
	private BaiduMap mBaiduMap;
	private MyLocationData myLocationData = null;
	private MarkerItemOverlay marksOverlay = null;
	private LocationApplication locapplication;
	private UpGpsDataInfo gpsDataInfo = null;
	/**
	 * Latest member list from the server; the handler patches it in place and the marker click
	 * listener indexes it by marker z-index.
	 */
	private List<ResponseMonitorUserApp.MonitorUser> lastMonitorUserList; // 成员列表
	private List<ResponseMonitorUserApp.MonitorUser> lastMonitorUserMapList; // 成员列表
	/**
	 * Nothing shown resets it, so every refresh animates the camera to fit the member bounds.
	 */
	private boolean isMoveToCenter = true;
	/**
	 * Set in onPause and onStop and cleared in onResume, so location broadcasts arriving between
	 * pause and stop are ignored.
	 */
	private boolean isLocationClientStop = false;
	private MarkerPoint markerPoint;

	private static final int REFRESH_MONITOR_LOCATION_OVERLEY_MAP = 1;

	public interface MyLocListener {
		public void showAccMange();
	}

	/*
	 * 不能自定义构造
	 */
	static FragmentLastLocation newInstance() {
		final FragmentLastLocation f = new FragmentLastLocation();
		return f;

	}

	/**
	 * The cast throws ClassCastException unless the host activity implements MyLocListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		locapplication = LocationApplication.getInstance();
		callLocMange = (MyLocListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 注意该方法是在Attach后
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_map_last_location,
				container, false);

		mMapView = (MapView) view.findViewById(R.id.id_baidu_mapView);
		mMapView.showZoomControls(false);
		mBaiduMap = mMapView.getMap();

		waitBar = (ProgressBar) view.findViewById(R.id.id_loc_map_bar);
		ivAddMemberTip = (ImageView) view.findViewById(R.id.id_loc_tip_addmember_iv);
		ivAddMemberTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callLocMange.showAccMange(); // 启动成员管理
				ivAddMemberTip.setVisibility(View.GONE);
			}
		});
		initIconNumbr();
		this.relLayLB = (RelativeLayout) view.findViewById(R.id.id_last_location_relLayLB);
		this.relLayLB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!locapplication.allmemberRefrehTag) {
					Toast.makeText(getActivity(), "亲，加载数据中，请稍候！", Toast.LENGTH_SHORT).show();
					return;
				}
				// 判断右侧是否已经打开（状态6），如果打开则先关闭
				if (myViewRB.getStatus() == 6) {
					MyAnimations.getRotateAnimation(imgPlusRB, 0.0f, 270.0f,
							300);
					MyAnimations.startAnimations(getActivity(), myViewRB, 300);
				}

				// 如果没有视图则重新加载
				if (myViewLB.getChildCount() == 0) {
					setMenuItemView();
					Toast.makeText(getActivity(), "亲，加载数据中，请稍候！", Toast.LENGTH_SHORT).show();
				} else {
					// Compares against max(1, allMemberNum) because setMenuItemView shows one
					// default icon when there are no members; a mismatch means the member count
					// changed after the icons were built.
					if (myViewLB.getChildCount() != Math.max(1, locapplication.allMemberNum)) {
						setMenuItemView(); // 成员列表晚于视图取到
					}
					// The left menu sets the path-rail tag to true and the right menu sets it to
					// false, so the same icon list opens different features depending on the
					// corner.
					locapplication.setPathRailTag(true);
					MyAnimations.getRotateAnimation(imgPlusLB, 0.0f, 270.0f,
							300);
					MyAnimations.startAnimations(getActivity(), myViewLB, 300);
				}
			}
		});
		myViewLB = (MenuItemView) view.findViewById(R.id.id_last_location_myViewLB);
		// 左下角
		myViewLB.setPosition(3);
		// One icon gets radius 50; more get 25 per icon, e.g. 4 members give 100. setMenuItemView
		// applies the same rule again.
		if (iconNum == 1) {
			myViewLB.setRadius(iconNum * 50);
		} else {
			myViewLB.setRadius(iconNum * 25);
		}

		imgPlusLB = (ImageView) view.findViewById(R.id.id_last_location_imgPlusLB);

		this.relLayRB = (RelativeLayout) view.findViewById(R.id.id_last_location_relLayRB);
		this.relLayRB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!locapplication.allmemberRefrehTag) {
					Toast.makeText(getActivity(), "亲，加载数据中，请稍候！", Toast.LENGTH_SHORT).show();
					return;
				}
				// 判断左侧是否已经打开（状态6），如果打开则先关闭
				if (myViewLB.getStatus() == 6) {
					MyAnimations.getRotateAnimation(imgPlusLB, 0.0f, 270.0f,
							300);
					MyAnimations.startAnimations(getActivity(), myViewLB, 300);
				}

				// 如果没有视图则重新加载
				if (myViewRB.getChildCount() == 0) {
					setMenuItemView();
					Toast.makeText(getActivity(), "亲，加载数据中，请稍候！", Toast.LENGTH_SHORT).show();
				} else {
					if (myViewRB.getChildCount() != Math.max(1, locapplication.allMemberNum)) {
						setMenuItemView(); // 成员列表晚于视图取到
					}
					locapplication.setPathRailTag(false);
					MyAnimations.getRotateAnimation(imgPlusRB, 0.0f, 270.0f,
							300);
					MyAnimations.startAnimations(getActivity(), myViewRB, 300);
				}
			}
		});
		// 构建子菜单表项对象
		myViewRB = (MenuItemView) view.findViewById(R.id.id_last_location_myViewRB);
		// 右下角
		myViewRB.setPosition(4);
		if (iconNum == 1) {
			myViewRB.setRadius(iconNum * 50);
		} else {
			myViewRB.setRadius(iconNum * 25);
		}
		imgPlusRB = (ImageView) view.findViewById(R.id.id_last_location_imgPlusRB);

		// Builds the icons now; if the member list is not yet known, both menus stay empty and the
		// first tap on either corner tries again.
		setMenuItemView();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		mBaiduMap.setMyLocationEnabled(true);
		mBaiduMap.setOnMarkerClickListener(markerClickListener);
		// Starts with empty location data until the first broadcast supplies real coordinates.
		myLocationData = new MyLocationData.Builder().build();
		setLocationRegister();
		// The overlay helper and marker builder are created here and not in onCreateView, so they
		// exist only between onStart and the handler messages that use them.
		marksOverlay = new MarkerItemOverlay(mBaiduMap);
		markerPoint = new MarkerPoint(getActivity());
		lastMonitorUserMapList = new ArrayList<ResponseMonitorUserApp.MonitorUser>();
	}

	@Override
	public void onResume() {
		super.onResume();
		isLocationClientStop = false;
		mMapView.onResume();

		// Clears any markers left from before the pause, so the fetched list is redrawn from
		// scratch.
		markerPoint.clearOverlayItemList();
		// locapplication is nulled in onDetach, so it is fetched again here in case the fragment
		// was reattached.
		if (locapplication == null) {
			locapplication = LocationApplication.getInstance();
		}
		LoginResponseUserInfo userInfo = locapplication.getResponseUserinfo();
		if (userInfo != null) {
			// Refreshes the map on every resume; without a logged-in user nothing is fetched and
			// the progress bar stays visible.
			getMonitorUserLocation(userInfo.getUserid());
		} else {
			LogClass.WriteLogToSdCard(TAG, "login userInfo is null");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isLocationClientStop = true;
		mMapView.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		isLocationClientStop = true;
		// Unregisters the receiver registered in onStart; skipping either call would leak the
		// receiver or make unregisterReceiver throw.
		cancelLocationRegister();
		mBaiduMap.clear();
		markerPoint.clearOverlayItemList();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The MapView is destroyed with the view; a new one is inflated if onCreateView runs
		// again.
		mMapView.onDestroy();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cancels only requests tagged with TAG, which covers the monitor-user and all-member
		// requests.
		if (locapplication != null && locapplication.reqQueue != null) {
			locapplication.reqQueue.cancelAll(TAG); // 网络请求移除
		}
		mHandler.removeCallbacksAndMessages(null); // and the answers already queued, which need locapplication
		locapplication = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// 注意该方法是在DeAttach前
		super.onSaveInstanceState(outState); // 状态保存
	}

	/**
	 * 获取平台最新位置
	 * 
	 * @param userid 用户id
	 */
	private void getMonitorUserLocation(String userid) {
		// The server address and IMEI fall back to preferences when the application copy is empty,
		// and the fallback is cached back into the application so later requests skip the lookup.
		String serverIp = locapplication.getSeverIP();
		// 就是什么都没有
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(getActivity()).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
        String imei = locapplication.getIMEI();
        if (Utils.StringIsEmpty(imei)) {
            imei = PreferenceUtil.getInstance(getActivity()).getPhoneImei();
            locapplication.setIMEI(imei);
        }
		// 参数的初始化~
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
        map.put("imei", imei);	
		StringBuffer buffer = new StringBuffer();
		// The URL is the server address, the action path and the query string built by
		// Utils.Map2String from output, userid and imei.
		buffer.append(serverIp + "/monitorUserApp.action");
		buffer.append(Utils.Map2String(map));
		String url = buffer.toString();
		NetMonitorUserApp request = new NetMonitorUserApp(url,
				null, new Response.Listener<ResponseMonitorUserApp>() {
					@Override
					public void onResponse(ResponseMonitorUserApp response) {
						// Status "1" stores the list and hands drawing to mHandler instead of
						// touching the map inside the network callback.
						if ("1".equalsIgnoreCase(response.getStatus())) {
							lastMonitorUserList = response.getMonitorUserList();
							locapplication.setMonitorUserInfo(lastMonitorUserList);
							if (markerPoint != null) {
								Message m = Message.obtain();
								m.what = REFRESH_MONITOR_LOCATION_OVERLEY_MAP;
								mHandler.sendMessage(m);
							}
						} else if ("-1".equalsIgnoreCase(response.getStatus())) {
							if (locapplication != null) {
								Toast.makeText(locapplication
										.getApplicationContext(), response
										.getDescribe(), Toast.LENGTH_LONG)
										.show();
							} else {
								LogClass.WriteLogToSdCard(TAG,
										"locapplication is null");
							}
							PreferenceUtil pre = PreferenceUtil
									.getInstance(getActivity());
							pre.clearUserIdInfo();
							Intent intent = new Intent();
							intent.setClass(getActivity(), LoginActivity.class);
							Intent intentService = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intentService
									.setAction("com.RequestInfo.SERVICE");
							getActivity().stopService(intentService);
							startActivity(intent);
							getActivity().finish();
						} else if ("11".equalsIgnoreCase(response.getStatus())) {
							if (locapplication == null) {
								LogClass.WriteLogToSdCard(TAG,
										"locapplication is null");
							}
							Intent intent = new Intent();
							intent.setClass(getActivity(), LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							getActivity().finish();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (locapplication == null) {
							LogClass.WriteLogToSdCard(TAG,
									"locapplication is null");
						}
					}
				});
		// Volley's default policy grows the timeout by timeout times the multiplier on each retry,
		// so the three attempts wait 3000, 6000 and 12000 ms.
		RetryPolicy policy = new DefaultRetryPolicy(3000, 2, 1.0f);
		request.setRetryPolicy(policy);
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
	}

	/**
	 * Created with no Looper argument, so it runs on the thread that builds the fragment; it does
	 * nothing for message codes other than the refresh code.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_MONITOR_LOCATION_OVERLEY_MAP: {
				// Hides the progress bar on the first successful list, even before any location
				// broadcast has arrived.
				waitBar.setVisibility(View.GONE);
				LogClass.WriteLogToSdCard(TAG,"REFRESH_MONITOR_LOCATION_OVERLEY_MAP");
				LatLngBounds.Builder lBuilder = new LatLngBounds.Builder();
				if (lastMonitorUserList != null) {
					ResponseMonitorUserApp.MonitorUser point;
					for (int i = 0; i < lastMonitorUserList.size(); i++) {
						point = lastMonitorUserList.get(i);
						// A member with both coordinate strings is kept. It is added to the bounds
						// only when latitude or longitude exceeds 1, so a stored 0,0 point, e.g.
						// "0" and "0", is drawn but does not stretch the camera.
						if(Utils.StringIsNotEmpty(point.getGpslat()) && Utils.StringIsNotEmpty(point.getGpslng())) {
							// Double.valueOf throws NumberFormatException on non-numeric strings,
							// and the server values are passed straight in.
							double gpsLat = Double.valueOf(point.getGpslat());
		    				double gpsLng = Double.valueOf(point.getGpslng());
		    				if (gpsLat > 1 || gpsLng > 1) {
		    					lBuilder.include(new LatLng(gpsLat, gpsLng));
		    				}
		                    lastMonitorUserMapList.add(lastMonitorUserList.get(i));
						} else {
							//如果位置信息为null,则判断是否是当前用户,如果是就取当前用户信息
							String loginNameString = locapplication.getResponseUserinfo().getUserid();
							if (Utils.StringIsNotEmpty(loginNameString) && lastMonitorUserList.get(i).getUserid().equalsIgnoreCase(loginNameString)) {
								if (gpsDataInfo != null && Utils.StringIsNotEmpty(gpsDataInfo.getGpslat()) && Utils.StringIsNotEmpty(gpsDataInfo.getGpslng())) {
									double gpsLat = Double.valueOf(gpsDataInfo.getGpslat());
		    						double gpsLng = Double.valueOf(gpsDataInfo.getGpslng());
		    						lBuilder.include(new LatLng(gpsLat, gpsLng));
		    						lastMonitorUserList.get(i).setGpslat(gpsDataInfo.getGpslat());
		    						lastMonitorUserList.get(i).setGpslng(gpsDataInfo.getGpslng());
								}
							}
						}
					}
	                // Stored again after patching, so the application sees the user's own
	                // filled-in position.
	                locapplication.setMonitorUserInfo(lastMonitorUserList);
					if (mBaiduMap != null && mMapView != null
							&& isMoveToCenter) {
						LatLngBounds llBounds = lBuilder.build();
						MapStatusUpdate u = MapStatusUpdateFactory
								.newLatLngBounds(llBounds);
						mBaiduMap.animateMapStatus(u);
					}

					if (marksOverlay != null && mMapView != null) {
						// The marker builder gets the patched list, so the user's own marker
						// appears even when the server had no position for them.
						markerPoint.setMonitorUserList(lastMonitorUserList); // 补上自己的位置后再生成标注
						// removeAll clears the whole BaiduMap before the new markers are added, so
						// each refresh replaces every overlay rather than stacking them.
						marksOverlay.removeAll();
						marksOverlay.addItem(markerPoint.getOverlayItemList());
					}
				}
			}
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * 位置广播接收器
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the serializable extra "location"; a broadcast without it, or one that arrives
			// after pause, is ignored.
			UpGpsDataInfo upDate = (UpGpsDataInfo) intent.getSerializableExtra("location");
			if (upDate != null && !isLocationClientStop) {
				gpsDataInfo = upDate;
				waitBar.setVisibility(View.GONE);
				double curLng = Double.valueOf(upDate.getGpslng());
				double curLat = Double.valueOf(upDate.getGpslat());
				// Accuracy, latitude and longitude arrive as strings and are parsed without
				// checks, so a non-numeric value throws here.
				float curAcc = Float.valueOf(upDate.getAccuracy());
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(curAcc)
						// 此处设置开发者获取到的方向信息，顺时针0-360
						.direction(100).latitude(curLat).longitude(curLng)
						.build();
				myLocationData = locData;
				mBaiduMap.setMyLocationData(locData);
				// Each accepted location broadcast triggers a fresh monitor-user request, so the
				// member map refreshes at the broadcast rate.
				getMonitorUserLocation(locapplication.getResponseUserinfo().getUserid()); // 位置刷新
			}
		}
	};

	private void setLocationRegister() {
		IntentFilter filter = new IntentFilter();
		// Listens only for the action "com.brivono.activity.LocService".
		filter.addAction("com.brivono.activity.LocService");
		getActivity().registerReceiver(mReceiver, filter);
	}

	private void cancelLocationRegister() {
		getActivity().unregisterReceiver(mReceiver);
	}

	/**
	 * 获取所有成员
	 * 
	 * @param userid 用户id
	 * @param pwd 密码
	 */
	private void getAllMember(String userid, String pwd) {
		String serverIp = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(getActivity()).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(getActivity()).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		// The fixed code and issecurity flag go in the query string, while the password is sent
		// only as an MD5 hash in the request body.
		String code = "100UTA000";
		String md5Str = MD5.getMD5Str(pwd);
		// 参数的初始化~
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("imei", imei);
		map.put("code", code);
		map.put("issecurity", "1");
		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp + "/publicApp.action");
		buffer.append(Utils.Map2String(map));
		String url = buffer.toString();
		Map<String, String> body = new HashMap<String, String>();
		body.put("pwd", md5Str);
		NetSearchChildUserApp request = new NetSearchChildUserApp(url,
				body, new Response.Listener<ResponseSearchChildUserApp>() {
					@Override
					public void onResponse(ResponseSearchChildUserApp response) {
						if ("1".equalsIgnoreCase(response.getStatus())) {
							List<ResponseSearchChildUserApp.ChildUser> list = response.getChildUserList();
							// A successful reply stores the child-user list in the application,
							// which setMenuItemView later reads back through getAllMemberNum.
							locapplication.setAllMemberNum(list);
						} else if ("-1".equalsIgnoreCase(response.getStatus())) {
							if (locapplication != null) {
								Toast.makeText(getActivity(), response.getDescribe(),
										Toast.LENGTH_LONG).show();
							}
							PreferenceUtil pre = PreferenceUtil
									.getInstance(getActivity());
							pre.clearUserIdInfo();
							Intent intent = new Intent();
							intent.setClass(getActivity(), LoginActivity.class);
							startActivity(intent);
							Intent intentService = new Intent();
							intentService
									.setAction("com.RequestInfo.SERVICE");
							getActivity().stopService(intentService);
						} else {
							Toast.makeText(getActivity(), response.getDescribe(),
									Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getActivity(),
								getResources().getString(R.string.net_error),
								Toast.LENGTH_LONG).show();
					}
				});
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
	}

	/**
	 * 点击图标
	 */
	private final BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(final Marker marker) {
			boolean bClick = false;
			// The marker's z-index is read as a position in lastMonitorUserList, so this relies on
			// each marker being built with its list index as z-index; an index outside the list
			// does nothing.
			final int clickIndex = marker.getZIndex();
			final int size = lastMonitorUserList.size();
			if (clickIndex >= 0 && clickIndex < size) {
				String city = lastMonitorUserList.get(clickIndex).getCityId();
				// Without a city id only a toast is shown and the click is reported as not
				// handled.
				if (Utils.StringIsEmpty(city)) {
					Toast.makeText(getActivity(), "暂无该成员详细天气信息！",
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(getActivity(), WeatherActivity.class);
					intent.putExtra("city", city);
					startActivity(intent);
					bClick = true;
				}
			}
			return bClick;
		}
	};

	/**
	 * 根据位置信息获取当前用户图标
	 */
	private void refreshCurrUserIco(double mLat, double mLon) {
		String headString = locapplication.getResponseUserinfo().getHeadImg();
		if (Utils.StringIsNotEmpty(headString)) {
			int img = Integer.valueOf(headString);
		}
		LatLng point = new LatLng(mLat * 1E6, mLon * 1E6);
	}

	private void initIconNumbr() {
		// A member count of 0 becomes 1, so an account with no members still shows one default
		// icon in each menu.
		iconNum = locapplication.allMemberNum;
		if (iconNum == 0) {
			iconNum = 1;
		}
	}

	private void setMenuItemView() {
		initIconNumbr(); // 按当前成员数重建
		// Both menus are emptied and rebuilt together, so they always hold the same icons.
		myViewLB.removeAllViews();
		myViewRB.removeAllViews();
		myViewLB.setRadius(iconNum == 1 ? 50 : iconNum * 25);
		myViewRB.setRadius(iconNum == 1 ? 50 : iconNum * 25);
		boolean bOne = false;
		List<ResponseSearchChildUserApp.ChildUser> allUsers = locapplication
				.getAllMemberNum();
		int headNum = 0;
		String imgNum = "0";
		// If the application has no member list yet, both menus stay empty.
		if (allUsers != null ) {
			headNum = allUsers.size();
			// An empty list forces a single icon and keeps imgNum at "0", so head index 0 is used
			// for the default picture.
			if (headNum < 1) {
				bOne = true;
				iconNum = 1;
			}
			// The loop runs to iconNum, taken from allMemberNum, but reads heads from allUsers, so
			// it relies on that count not exceeding the list size.
			for (int i = 0; i < iconNum; i++) {
				ImageButton imgBtn = new ImageButton(
						locapplication.getApplicationContext());
				ImageButton imgBtnRb = new ImageButton(
						locapplication.getApplicationContext());
				// 没有成员时显示默认头像
				if (!bOne) {
					imgNum = allUsers.get(i).getHeadImg();
				}
				int index = 0;
				// An empty head string maps to index 0; a non-numeric string makes parseInt throw.
				if (!Utils.StringIsEmpty(imgNum)) {
					index = Integer.parseInt(imgNum);
				}
				// The application maps the numeric head id to a drawable resource, and the same
				// image is set on separate buttons for the left and right menus.
				int indexImg = locapplication.getHeadImgMapIndex(index);
				imgBtn.setBackgroundResource(indexImg);				
				myViewLB.addView(imgBtn);
				imgBtnRb.setBackgroundResource(indexImg);
				myViewRB.addView(imgBtnRb);
			}
		}
	}

	private void dlgShowAddMember() {
		final Dialog popDia = new Dialog(getActivity());
		popDia.setContentView(R.layout.popup_dialog_one_button);
		popDia.setTitle("提示");

		Window dialogWindow = popDia.getWindow();
		WindowManager m = getActivity().getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
		// The dialog is 90 percent of the display width, e.g. 972 px on a 1080 px display, and 70
		// percent opaque.
		lp.width = (int) (d.getWidth() * 0.9);
		lp.alpha = 0.7f;
		dialogWindow.setAttributes(lp);
		// Not cancelable, so the only way out is the button, which also opens member management.
		popDia.setCancelable(false);
		popDia.show();

		TextView tView = (TextView) dialogWindow
				.findViewById(R.id.dialog_title);
		tView.setText(getString(R.string.location_call_accmange_tip));

		Button btOk = (Button) dialogWindow.findViewById(R.id.id_hint_msg_btn);
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callLocMange.showAccMange(); // 启动成员管理
				popDia.dismiss();
			}
		});
	}

	private void dlgShowExpTip(String msg) {
		final Dialog popDia = new Dialog(getActivity());
		popDia.setContentView(R.layout.popup_dialog_two_button);
		popDia.setTitle("提示");

		Window dialogWindow = popDia.getWindow();
		WindowManager m = getActivity().getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
		lp.width = (int) (d.getWidth() * 0.9);
		lp.alpha = 0.7f;
		dialogWindow.setAttributes(lp);
		// The dialog can be closed only by its two buttons: OK opens VipServiceActivity and Cancel
		// just dismisses it.
		popDia.setCancelable(false);
		popDia.show();

		TextView tView = (TextView) dialogWindow
				.findViewById(R.id.dialog_two_title);
		tView.setText(msg);

		Button btOk = (Button) dialogWindow.findViewById(R.id.id_pop_two_btn_ok);
		Button btCancel = (Button) dialogWindow.findViewById(R.id.id_pop_two_btn_cancel);

		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent vipIntent = new Intent();
				vipIntent.setClass(getActivity(), VipServiceActivity.class);
				startActivity(vipIntent);
				popDia.dismiss();
			}
		});
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popDia.dismiss();
			}
		});
	}

	/**
	 * 软件到期提醒
	 * 
	 * @param userid 用户id
	 */
	private void getAppExpireTip(String userid) {
		String serverIp = locapplication.getSeverIP();
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(getActivity()).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
        String imei = locapplication.getIMEI();
        if (Utils.StringIsEmpty(imei)) {
            imei = PreferenceUtil.getInstance(getActivity()).getPhoneImei();
            locapplication.setIMEI(imei);
        }
		// 参数的初始化~
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("imei", imei);
		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp + "/expirationReminderApp.action");
		buffer.append(Utils.Map2String(map));
		String serverIP = buffer.toString();
		// This request has no tag, so the cancelAll(TAG) in onDetach does not cancel it.
		NetExpReminderApp request = new NetExpReminderApp(serverIP, null,new Response.Listener<ResponseExpReminder>() {
					@Override
					public void onResponse(ResponseExpReminder response) {						
						if(response != null) {
							// chargeTip is stored for every non-null reply, while the reminder
							// text and dialog are used only when the status is "1".
							locapplication.chargeTip = response.getExpired();
						    if ("1".equalsIgnoreCase(response.getStatus())) {
						    	locapplication.setExpTipContent(response.getDescribe());
						    	dlgShowExpTip(response.getDescribe());
						    }
						}                       
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {						
						Log.d(TAG, "error");
					}
				});
		if(request != null) {						
		    RetryPolicy policy = new DefaultRetryPolicy(3000, 2, 1.0f);
		    request.setRetryPolicy(policy);
		    locapplication.reqQueue.add(request);
		}
	}

	/**
	 * Thin wrapper that adds marker options to the map and clears it; it keeps no list of its own
	 * markers.
	 */
	public class MarkerItemOverlay {
		private BaiduMap bmOverLay = null;

		public MarkerItemOverlay(BaiduMap bm) {
			bmOverLay = bm;
		}

		/**
		 * BaiduMap.clear removes every overlay on the map, not only the markers this wrapper
		 * added.
		 */
		public void removeAll() {
			if (bmOverLay != null) {
				bmOverLay.clear();
			}
		}

		/**
		 * A null list is ignored; each option is added in list order.
		 */
		public void addItem(List<OverlayOptions> listOveryLay) {
			if (listOveryLay != null) {
				int size = listOveryLay.size();
				for (int i = 0; i < size; i++) {
					bmOverLay.addOverlay(listOveryLay.get(i));
				}
			}
		}
	}
}
