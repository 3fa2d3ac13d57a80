/*
 * Shows a monitored user's circular fences ("rails") on a map and lets the user add one by two
 * long presses and a name dialog, or delete one by tapping its centre marker. The title-bar button
 * starts placement, the long-press listener walks setRailTapStatus from CENTER to RADIO to
 * CONFIRM, and saveRailInfo sends the finished rail to the server. markerRailList and
 * mRailCenterOverlayList are the drawing model: code changes them and then posts a message to
 * mHandler, which clears the map and redraws everything from them. Each server call goes through
 * the shared Volley queue of LocationApplication. A successful set or delete calls
 * getMonitorRailRange again, which rebuilds both lists and fenceObjectList from the server reply.
 */
package com.brivono.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.date.MarkerRail;
import com.brivono.date.UpGpsDataInfoData;
import com.brivono.process.NetCommonResponse;
import com.brivono.process.NetSearchRangeUserApp;
import com.brivono.process.ResponseCommon;
import com.brivono.process.ResponseMonitorUserApp;
import com.brivono.process.ResponseSearchRangeUserApp;
import com.brivono.util.LogClass;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;
import com.brivono.widget.PopupDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetModifyRailActivity extends Activity
{
    /**
     * Application singleton that supplies the server IP, IMEI, the monitored-user list, the login
     * info and the shared request queue used by all three server calls.
     */
    private LocationApplication locapplication;
    private static final String  TAG      = "SetModifyRailActivity";

    private TextView   txtTitle;
    private ImageView btnBack;

    private MapView   mMapView;
    private BaiduMap  mBaiduMap;

    /**
     * Rail being placed. It is created on the first long press and added to markerRailList at once
     * so it is drawn, and it is removed from that list by identity on cancel or on a failed save.
     */
    private MarkerRail currentSetMarkerRail;
    /**
     * Rails whose circle overlays the SEARCH message draws. It is replaced wholesale by each
     * successful fetch, so local additions survive only until the next server reply.
     */
    private List<MarkerRail> markerRailList;

    private LinearLayout setRailArea;
    private TextView     txtTapHint;
    private SeekBar setRailRadiaSeekBar;
    private Button  setRailRadiaBtn;
    private String cuUserId;

    /**
     * Placement steps held in setRailTapStatus: the title button moves NULL to CENTER, the first
     * long press moves CENTER to RADIO, and the second moves RADIO to CONFIRM and opens the name
     * dialog.
     */
    private static final int SET_RAIL_TAP_NULL   = 0;
    private static final int SET_RAIL_TAP_CENTER = 1;
    private static final int SET_RAIL_TAP_RADIO  = 2;
    private static final int SET_RAIL_TAP_TYPE   = 3;
    private static final int SET_RAIL_TAP_CONFIRM   = 4;
    /**
     * Compared in hasMaxLimitKeepInRail with the number of fences of type "3"; KEEP_OUT_RAIL_NUM
     * plays the same part for type "2".
     */
    private static final int KEEP_IN_RAIL_NUM    = 2; // 最多设置两个回栏
    private static final int KEEP_OUT_RAIL_NUM   = 2; // 最多设置两个超栏
    /**
     * Set back to NULL in onResume and after every fetch that returns fences, so long presses are
     * ignored until the title button is tapped again.
     */
    private int setRailTapStatus;

    /**
     * Message codes for mHandler: CLEAR empties the lists and the map, SEARCH redraws from the
     * lists, and CANCEL drops the rail being placed.
     */
    private static final int  REFRESH_CLEAR_RAIL_OVERLAY_MAP      = 11;
    private static final int  REFRESH_SEARCH_RAIL_OVERLAY_MAP     = 12;
    private static final int  REFRESH_CANCEL_RAIL_OVERLAY_MAP     = 13;

    private RailCenterItemOverlay circleOverlay = null;
    
    private Button btnTitleRight;
    private PopupDialog popDia;
    /**
     * Name dialog opened by the second long press; a new instance is built for each rail, and
     * tvRailEditText points into the current one.
     */
    private Dialog popDiaFen;
    private EditText tvRailEditText;
    private String tvRailNikeName;
    /**
     * Dot drawn at the centre of a rail that has been sent but not yet confirmed. It is removed
     * again if the set request fails, and it disappears when a successful refetch clears the
     * overlay list.
     */
    private OverlayOptions currentSetMarkerRailCenter;
    /**
     * Centre overlays drawn after all circles. Those built from the server are markers whose title
     * is the fence id, which is how a marker tap knows which fence to delete.
     */
    private List<OverlayOptions>  mRailCenterOverlayList;
    /**
     * Last fence list from the server. Its size gates the title button and its type-"3" count
     * gates saveRailInfo, so both limits reflect only the latest fetch.
     */
    private List<ResponseSearchRangeUserApp.RangeObject>  fenceObjectList = new ArrayList<ResponseSearchRangeUserApp.RangeObject>();

    /**
     * Builds the views, centres the map on the monitored user chosen by the "item" extra, arms the
     * title button and the map listeners, and then requests the user's existing fences.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        locapplication = LocationApplication.getInstance();
        setContentView(R.layout.activity_set_modify_rail);

        txtTitle = (TextView) findViewById(R.id.id_rail_title_header_title_txt);
        btnBack  = (ImageView) findViewById(R.id.id_rail_title_header_back);
        txtTitle.setText(R.string.popup_content_menu_set_rail);

        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        btnTitleRight = (Button) findViewById(R.id.id_rail_title_header_right_btn);
        txtTapHint = (TextView) findViewById(R.id.id_rail_tap_hint_txt);
        mMapView = (MapView) findViewById(R.id.id_rail_baidu_mapView);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setOnMarkerClickListener(onMarkerClickListener);

        setRailArea = (LinearLayout) findViewById(R.id.id_rail_buttom_set_rail_area);
        setRailArea.setVisibility(View.GONE);
        setRailRadiaSeekBar = (SeekBar) findViewById(R.id.id_set_rail_seekbar);
        setRailRadiaBtn     = (Button) findViewById(R.id.id_set_rail_btn_ok);
        // The seek bar sits in setRailArea, which is hidden here; its range is 0 to 100, starting
        // halfway.
        setRailRadiaSeekBar.setMax(100);
        setRailRadiaSeekBar.setProgress(50);

        // Without extras the map is not moved and cuUserId stays null, and that null is then sent
        // as cuserid and used as the id of new rails.
        Bundle bundle =getIntent().getExtras();
        if (bundle != null)
        {
            // "item" is an index into the application's monitor-user list and defaults to 0, so
            // the list must hold at least item + 1 entries.
            int item = bundle.getInt("item",0);
            List<ResponseMonitorUserApp.MonitorUser> monitorUsers = locapplication.getMonitorUsersInfo();
            String lat = monitorUsers.get(item).getGpslat();
            String lng = monitorUsers.get(item).getGpslng();
            LatLng point;
            // With no coordinates for the monitored user, the map centers on the device's own last
            // GPS fix from UpGpsDataInfoData, or keeps its centre when the device has none either.
            if (Utils.StringIsEmpty(lat) || Utils.StringIsEmpty(lng)) {
               point = UpGpsDataInfoData.gpslat == null ? mBaiduMap.getMapStatus().target
                       : new LatLng(UpGpsDataInfoData.gpslat, UpGpsDataInfoData.gpslng);
            } else {
              // The stored coordinates are strings; a non-numeric value makes Double.valueOf throw
              // a NumberFormatException.
              double gpsLat = Double.valueOf(lat);
              double gpsLng = Double.valueOf(lng);
              point = new LatLng(gpsLat, gpsLng);
            }
            // Zoom 13 with the chosen point as the target, animated rather than set at once.
            float zoomLevel = 13.0f;
            MapStatus msMapStatus = new MapStatus.Builder()
                    .zoom(zoomLevel)
                    .target(point).build();
            MapStatusUpdate u = MapStatusUpdateFactory
                    .newMapStatus(msMapStatus);
            mBaiduMap.animateMapStatus(u);
            
            // Monitored user's id, sent as cuserid on each fetch and used as the id of every rail
            // placed on this screen.
            cuUserId = monitorUsers.get(item).getUserid();
        }

        mBaiduMap.setOnMapLongClickListener(mapLongClickListener);
        // The lists are created only after the extras are read, but before any handler message or
        // server reply can use them.
        markerRailList =new ArrayList<MarkerRail>();
        mRailCenterOverlayList = new ArrayList<OverlayOptions>();

        btnTitleRight.setVisibility(View.VISIBLE);
        btnTitleRight.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	// Placement can start only from NULL and only while the server reported fewer than
            	// two fences of any type; with two fences a toast shows and the state stays NULL.
            	if (setRailTapStatus == SET_RAIL_TAP_NULL) {
            		if (fenceObjectList.size() >= 2) {
            			Toast.makeText(SetModifyRailActivity.this, "亲，设置围栏个数已经太多了哟！", Toast.LENGTH_LONG).show();
            		} else {
            		   // The hint is made visible here because it is not shown after a fetch that
            		   // returns no fences.
            		   txtTapHint.setVisibility(View.VISIBLE);
            		   txtTapHint.setText(R.string.rail_set_hint_tap_center);
            	       setRailTapStatus = SET_RAIL_TAP_CENTER;
            		}
            	} else { 
            	   // A tap while any placement step is active drops back to NULL and drops the
            	   // partly placed rail.
            	   setRailTapStatus = SET_RAIL_TAP_NULL;
            	   mHandler.sendEmptyMessage(REFRESH_CANCEL_RAIL_OVERLAY_MAP);
            	}
            }
        });

        // 标记当前状态
        setRailTapStatus = SET_RAIL_TAP_NULL;
        txtTapHint.setText(R.string.rail_del_hint_tap);

        // Without login info nothing is fetched, so fenceObjectList stays empty and the map shows
        // no fences.
        LoginResponseUserInfo userInfo = locapplication.getResponseUserinfo();
        if (userInfo != null) {
            getMonitorRailRange(userInfo.getUserid(), cuUserId);
        } else {
            LogClass.WriteLogToSdCard(TAG, "user info is null");
        }
    }

    /**
     * Routes Back through the header back button, so both leave the screen the same way through
     * finish().
     */
    @Override
    public void onBackPressed()
    {
        Log.d(TAG, "onBackPressed");
        btnBack.performClick();
    }

    /**
     * Only CENTER and RADIO react to a long press; in NULL and CONFIRM a long press does nothing.
     */
    private final BaiduMap.OnMapLongClickListener mapLongClickListener = new BaiduMap.OnMapLongClickListener()
    {
        @Override
        public void onMapLongClick(LatLng point)
        {
            // First press: the pressed point becomes the centre, and the rail is added to
            // markerRailList before the redraw is posted so that it appears on the map.
            if (setRailTapStatus == SET_RAIL_TAP_CENTER) {
                currentSetMarkerRail = new MarkerRail(SetModifyRailActivity.this);
                currentSetMarkerRail.setId(cuUserId);
                currentSetMarkerRail.setCircleCenter(point);
                // 设置状态
                setRailTapStatus = SET_RAIL_TAP_RADIO;
                txtTapHint.setText(R.string.rail_set_hint_tap_radio);
                markerRailList.add(currentSetMarkerRail);
                Message m = Message.obtain();
                m.what = REFRESH_SEARCH_RAIL_OVERLAY_MAP;
                mHandler.sendMessage(m);               
            }
            else if (setRailTapStatus == SET_RAIL_TAP_RADIO)
            {
                // 最小距离1.5公里
                if (Utils.getLongDistance(point.longitude, point.latitude, currentSetMarkerRail.getCenter().longitude,currentSetMarkerRail.getCenter().latitude) < 1500) {
                    Toast.makeText(SetModifyRailActivity.this, R.string.rail_set_radio_distance_lessther_MinDistance, Toast.LENGTH_LONG).show();
                    return;
                }

                // The radius is taken from this second point through the LatLng overload of
                // setCircleRadio; server-loaded rails use the int overload instead.
                currentSetMarkerRail.setCircleRadio(point);
                
                // State moves to CONFIRM before the dialog opens, so further long presses are
                // ignored while the name is entered.
                setRailTapStatus = SET_RAIL_TAP_CONFIRM;
                txtTapHint.setText(R.string.rail_set_hint_tap_type);

                popDiaFen = new Dialog(SetModifyRailActivity.this);
                popDiaFen.setContentView(R.layout.pop_view_edit_two_button);
                popDiaFen.setTitle(R.string.dialog_title_hint);
                Window dialogWindow = popDiaFen.getWindow();
                WindowManager m = getWindowManager();
                Display d = m.getDefaultDisplay();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
                // The dialog is 90% of the display width, for example 972 px on a 1080 px screen,
                // and half transparent.
                lp.width  = (int) (d.getWidth() * 0.9);
                lp.alpha  = 0.5f;
                dialogWindow.setAttributes(lp);
                popDiaFen.show();
                // The buttons and the edit field are looked up through the dialog window, because
                // they belong to the dialog's content view and not to the activity layout.
                Button btnFenOk = (Button)dialogWindow.findViewById(R.id.id_pop_content_rail_name_ok);
                Button btnFenCancel = (Button)dialogWindow.findViewById(R.id.id_pop_content_rail_name_cancel);
                tvRailEditText = (EditText)dialogWindow.findViewById(R.id.id_pop_content_rail_name);
               
                btnFenOk.setOnClickListener(new View.OnClickListener() 
                {
                   @Override
                   public void onClick(View v) {
                        // The name is trimmed first, so a name made only of spaces counts as
                        // empty; an empty name shows a toast and keeps the dialog open.
                        tvRailNikeName = tvRailEditText.getText().toString().trim();
                        if ("".equalsIgnoreCase(tvRailNikeName)) {
                        	Toast.makeText(SetModifyRailActivity.this, "请输入围栏名称！", Toast.LENGTH_LONG).show();
                        } else {
                            // The dialog is dismissed before saving so that saveRailInfo's toasts
                            // and redraw are not hidden behind it.
                            popDiaFen.dismiss();
                            saveRailInfo(tvRailNikeName);
                            Message m = Message.obtain();
                            m.what = REFRESH_SEARCH_RAIL_OVERLAY_MAP;
                            mHandler.sendMessage(m);
                        }
                   }
                });
                
                // Cancel removes the rail but leaves the state at CONFIRM, so the next
                // title-button tap resets to NULL rather than starting a new rail.
                btnFenCancel.setOnClickListener(new View.OnClickListener() 
                {
                   @Override
                   public void onClick(View v) {
                	   popDiaFen.dismiss();
                       Message m = Message.obtain();
                       m.what = REFRESH_CANCEL_RAIL_OVERLAY_MAP;
                       mHandler.sendMessage(m);
                   }
                });
                
                popDiaFen.show();
            }
        }
    };

    
    /**
     * Built with a callback on the thread that constructs the activity, so list edits and redraws
     * run on the UI thread in the order the messages were queued.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
    	@Override
        public boolean handleMessage(Message msg) {
          switch (msg.what) {
    	  	  case REFRESH_CLEAR_RAIL_OVERLAY_MAP: {
    	  		  markerRailList.clear();
    	  		  mRailCenterOverlayList.clear();
    	  		  mBaiduMap.clear();
    	  		  break;
    	  	  }
    	  	  case REFRESH_SEARCH_RAIL_OVERLAY_MAP: {  	  		  
    	  		  // Each redraw clears the whole map, so any overlay that is not held in one of
    	  		  // the two lists disappears at the next redraw.
    	  		  mBaiduMap.clear();
    	  		  for(MarkerRail railItem : markerRailList) {
  		  	        List<OverlayOptions> circleList = railItem.getCircleList();
  	  	            for(OverlayOptions item : circleList) {
                     mBaiduMap.addOverlay(item);  
                    }
  	  		    }
    	  		  
    	  		  // Centre overlays are added after every circle, in list order.
    	  		  for (OverlayOptions item : mRailCenterOverlayList) {
  	  	              mBaiduMap.addOverlay(item); 
  	  	          }
    	  		  break;
    	  	  }
    	  	  // Cancel drops the rail being placed and redraws the map without it.
    	  	  case REFRESH_CANCEL_RAIL_OVERLAY_MAP: {
    	  		  // Removal is by identity, so when currentSetMarkerRail is null or already gone
    	  		  // nothing changes and only the redraw happens.
    	  		  markerRailList.remove(currentSetMarkerRail);
    	  		  // Redrawing is left to a queued SEARCH message instead of being done inline, so
    	  		  // it runs after any messages already in the queue.
    	  		  mHandler.sendEmptyMessage(REFRESH_SEARCH_RAIL_OVERLAY_MAP);
    	  		  break;
    	  	  }
          }
          // Returning false lets the Handler's own handleMessage run too, which does nothing for a
          // plain Handler.
          return false;
        }
    });
    
    /**
     * Requests the fences of cuserid as seen by userid. When the fetch succeeds it rebuilds
     * fenceObjectList, both drawing lists and the map, and re-centres the view on the fence
     * centres.
     */
    private void getMonitorRailRange(String userid, String cuserid) {
    	// A missing server IP or IMEI is read from PreferenceUtil and written back into the
    	// application, so later calls find it there; setMonitorRailRange and delMonitorRailRange
    	// repeat the same fallback.
    	String serverIp = locapplication.getSeverIP();
        String imei = locapplication.getIMEI();

        if (Utils.StringIsEmpty(serverIp)) {
            PreferenceUtil sp = PreferenceUtil.getInstance(this);
            serverIp = sp.getServerIP();
            locapplication.setSeverIP(serverIp);
        }

        if (Utils.StringIsEmpty(imei)) {
            PreferenceUtil sp = PreferenceUtil.getInstance(this);
            imei = sp.getPhoneImei();
            locapplication.setIMEI(imei);
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("output", "xml");
        map.put("userid", userid);
        map.put("cuserid", cuserid);
        map.put("imei", imei);

        // The URL is the server address, the action path and the query built by Utils.Map2String
        // from the map above.
        StringBuffer buffer = new StringBuffer();
        buffer.append(serverIp + "/selectRangeUserApp.action");
        buffer.append(Utils.Map2String(map));

        String url = buffer.toString();

        NetSearchRangeUserApp request = new NetSearchRangeUserApp(url,
                        null, new Response.Listener<ResponseSearchRangeUserApp>() {
                            @Override
                            public void onResponse(ResponseSearchRangeUserApp response) {
                            	// Status "1" with fences rebuilds everything, and with no fences
                            	// clears everything; "-1" and "11" show the server's description
                            	// and close the screen, and any other status only shows it.
                            	if ("1".equalsIgnoreCase(response.getStatus()))
                                {
                            		List<ResponseSearchRangeUserApp.RangeObject> list = response.getRangeUserList();
                            		// An empty fence list clears the lists and the map.
                            		if (list.size() >= 1) {
                            			//显示已经设置的围栏信息，并可以进行删除操作
                            			txtTapHint.setVisibility(View.VISIBLE); 
                            			setRailTapStatus = SET_RAIL_TAP_NULL;
                                        txtTapHint.setText(R.string.rail_del_hint_tap);
                                        // fenceObjectList is replaced rather than appended to, so
                                        // the limits count only what this reply returned.
                                        fenceObjectList.clear();
                                        int i = 0;
                                        for (i = 0; i < list.size(); i++) {
                                        	fenceObjectList.add(list.get(i));  //用于判断是围栏还是超栏个数过多
                                        }
                            			
                            			//地图缩放至适合的大小
                            			LatLngBounds.Builder builder = new LatLngBounds.Builder();  
                            			for(i = 0;i < fenceObjectList.size(); i++) {
                            				ResponseSearchRangeUserApp.RangeObject point = fenceObjectList.get(i);
                                            double gpsLat      = Double.valueOf(point.getGpslat());
                                            double gpsLng      = Double.valueOf(point.getGpslng());

                                            builder.include(new LatLng(gpsLat, gpsLng));
                            			}
                            			
                            			// The bounds cover the fence centres only, not their
                            			// radii, so the edge of a large circle can fall outside
                            			// the view.
                            			LatLngBounds bounds = builder.build();  
                            			MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(bounds);
                            			mBaiduMap.animateMapStatus(u);
                            			
                            			// Clearing here also drops any rail still being placed or
                            			// awaiting save, so the map shows only what the server
                            			// returned.
                            			markerRailList.clear();
                            			mRailCenterOverlayList.clear();
                            			for(i = 0;i < list.size(); i++) {
                            				ResponseSearchRangeUserApp.RangeObject range = list.get(i);
                            				MarkerRail markRail = new MarkerRail(SetModifyRailActivity.this);
                            				double lat = Double.valueOf(range.getGpslat());
                            				double lng = Double.valueOf(range.getGpslng());
                            				LatLng centerPoint =new LatLng(lat,lng);
                            				
                            				//icon
                            				Bitmap locationMark = BitmapFactory.decodeResource(getResources(), R.drawable.popup_marker);
                                            // Each centre icon is the popup_marker bitmap with the
                                            // fence nickname drawn on it by
                                            // Utils.drawTextOnBitmap.
                                            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Utils.drawTextOnBitmap(getApplicationContext(),
                                                                                                                                   locationMark,
                                                                                                                                   range.getFencenikename(),
                                                                                                                                   ""));
                                            // zIndex 2 stacks centre markers above lower overlays,
                                            // and the title carries the fence id that
                                            // onMarkerClick passes to the delete popup.
                                            OverlayOptions centerOverlay = new MarkerOptions().icon(bitmapDescriptor)
                                    	    .position(centerPoint).zIndex(2).title(range.getFenceid());
                            				mRailCenterOverlayList.add(centerOverlay);
                            				
                            				markRail.setCircleCenter(centerPoint);
                            				
                            				// The radius is parsed as a double and truncated
                            				// toward zero, so "1500.7" becomes 1500.
                            				double d = Double.valueOf(range.getRadius());
                            				int radio = (int)d;
                            				markRail.setCircleRadio(radio);
                            				
                            				// Server rails take their id from fuserid, while rails
                            				// placed here use cuUserId.
                            				markRail.setId(range.getFuserid());
                            				markRail.setType(range.getFencetype());
                            				markRail.setNikename(range.getFencenikename());
                            				
                            				markerRailList.add(markRail);
                            			}
                            			// The redraw is posted only after both lists are fully
                            			// rebuilt, so the map never draws from a half-filled list.
                            			Message m = Message.obtain();
                            		    m.what = REFRESH_SEARCH_RAIL_OVERLAY_MAP;
                            		    mHandler.sendMessage(m);
                            		} else {
                            			Toast.makeText(SetModifyRailActivity.this, R.string.rail_set_no_content, Toast.LENGTH_LONG).show();
                            			fenceObjectList.clear();
                            			Message m = Message.obtain();
                            		    m.what = REFRESH_CLEAR_RAIL_OVERLAY_MAP;
                            		    mHandler.sendMessage(m);
                            		}
                                }
                                else if ("-1".equalsIgnoreCase(response.getStatus()))
                                {
                                    Toast.makeText(SetModifyRailActivity.this, response.getDescribe(),
                                                   Toast.LENGTH_LONG).show();
                                    finish();
                                    return;
                                }
                                else if ("11".equalsIgnoreCase(response.getStatus()))
                                {
                                    Toast.makeText(SetModifyRailActivity.this, response.getDescribe(),
                                                   Toast.LENGTH_LONG).show();
                                    finish();
                                    return;
                                }
                                else
                                {
                                    Toast.makeText(SetModifyRailActivity.this, response.getDescribe(),
                                                   Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                        }, new Response.ErrorListener () {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                // A network failure only shows a toast; the lists, the map and
                                // fenceObjectList keep their previous contents.
                                Toast.makeText(SetModifyRailActivity.this,
                                               "获取已设置的围栏信息:" + getResources().getString(R.string.net_error),
                                               Toast.LENGTH_LONG).show();
                            }
                        });

        // A 3-second initial timeout with 2 retries allows up to three attempts, with the timeout
        // scaled by Volley's default backoff multiplier after each try.
        RetryPolicy policy = new DefaultRetryPolicy(3 * 1000, 2,
                                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        // The tag lets onDestroy cancel this request together with every other request from this
        // screen.
        request.setTag(TAG);
        locapplication.reqQueue.add(request);
    }
    
    
    /**
     * Sends one new fence to the server; on success it refetches the list, and on any failure it
     * undoes the local rail and dot that saveRailInfo added.
     */
    private void setMonitorRailRange(String userid,String lat,String lng,String radius,String cuserid,String fencetype,
    		                         String fencenikename) {
    	String serverIp = locapplication.getSeverIP();
        String imei = locapplication.getIMEI();

        if (Utils.StringIsEmpty(serverIp)) {
            PreferenceUtil sp = PreferenceUtil.getInstance(this);
            serverIp = sp.getServerIP();
            locapplication.setSeverIP(serverIp);
        }

        if (Utils.StringIsEmpty(imei)) {
            PreferenceUtil sp = PreferenceUtil.getInstance(this);
            imei = sp.getPhoneImei();
            locapplication.setIMEI(imei);
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("output", "xml");
        map.put("userid", userid);
        map.put("lat", lat);
        map.put("lng",lng);
        map.put("radius",radius);
        map.put("cuserid", cuserid);
        map.put("fencetype", fencetype); //3保持呆在 2保持在外面
        
        // Only the nickname is passed through Uri.encode here, which percent-encodes spaces and
        // non-ASCII text; the other values are numeric strings or ids.
        String fenceNikename = Uri.encode(fencenikename);
        
        map.put("fencenikename", fenceNikename);
        map.put("imei", imei);

        StringBuffer buffer = new StringBuffer();
        buffer.append(serverIp + "/setRangeUserApp.action");
        buffer.append(Utils.Map2String(map));

        String url = buffer.toString();

        NetCommonResponse request = new NetCommonResponse(url,
                        null, new Response.Listener<ResponseCommon>() {
                            @Override
                            public void onResponse(ResponseCommon response) {
                            	if ("1".equalsIgnoreCase(response.getStatus()))
                                {
                            		Toast.makeText(SetModifyRailActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
                            		// A successful save is followed by a fresh fetch, whose reply
                            		// replaces the locally added rail and dot with the server's
                            		// version.
                            		getMonitorRailRange(locapplication.getResponseUserinfo().getUserid(),cuUserId);
                                }
                                else if ("-1".equalsIgnoreCase(response.getStatus()))
                                {
                                    Toast.makeText(SetModifyRailActivity.this, response.getDescribe(),
                                                   Toast.LENGTH_LONG).show();
                                    finish();
                                    return;
                                }
                                else if ("11".equalsIgnoreCase(response.getStatus()))
                                {
                                    Toast.makeText(SetModifyRailActivity.this, response.getDescribe(),
                                                   Toast.LENGTH_LONG).show();
                                    finish();
                                    return;
                                }
                                else
                                {
                                	// Any status other than "1", "-1" and "11" rolls back the
                                	// local add: state NULL, dot and rail removed, map redrawn.
                                	setRailTapStatus = SET_RAIL_TAP_NULL;
                                	mRailCenterOverlayList.remove(currentSetMarkerRailCenter);
                        		    markerRailList.remove(currentSetMarkerRail);
                        		    Message m = Message.obtain();
                        		    m.what = REFRESH_SEARCH_RAIL_OVERLAY_MAP;
                        		    mHandler.sendMessage(m);
                                    Toast.makeText(SetModifyRailActivity.this, response.getDescribe(),
                                                   Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new Response.ErrorListener () {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                            	// A network error rolls back exactly as a rejected save does, so
                            	// the map never keeps a rail the server did not confirm.
                            	setRailTapStatus = SET_RAIL_TAP_NULL;
                            	mRailCenterOverlayList.remove(currentSetMarkerRailCenter);
                    		    markerRailList.remove(currentSetMarkerRail);
                    		    Message m = Message.obtain();
                    		    m.what = REFRESH_SEARCH_RAIL_OVERLAY_MAP;
                    		    mHandler.sendMessage(m);
                                Toast.makeText(SetModifyRailActivity.this,
                                               "设置围栏信息:" + getResources().getString(R.string.net_error),
                                               Toast.LENGTH_LONG).show();
                            }
                        });

        request.setTag(TAG);
        locapplication.reqQueue.add(request);
    }
    
    
    /**
     * Deletes one fence by its id. On success it refetches the list, so the deleted fence
     * disappears and the count limits drop; if no fences remain, the fetch clears the map.
     */
    private void delMonitorRailRange(String userid, String fenceid) {
    	String serverIp = locapplication.getSeverIP();
        String imei = locapplication.getIMEI();

        if (Utils.StringIsEmpty(serverIp)) {
            PreferenceUtil sp = PreferenceUtil.getInstance(this);
            serverIp = sp.getServerIP();
            locapplication.setSeverIP(serverIp);
        }

        if (Utils.StringIsEmpty(imei)) {
            PreferenceUtil sp = PreferenceUtil.getInstance(this);
            imei = sp.getPhoneImei();
            locapplication.setIMEI(imei);
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("output", "xml");
        map.put("userid", userid);
        map.put("fenceid", fenceid);
        map.put("imei", imei);

        StringBuffer buffer = new StringBuffer();
        buffer.append(serverIp + "/deleteRangeUserApp.action");
        buffer.append(Utils.Map2String(map));

        String url = buffer.toString();

        NetCommonResponse request = new NetCommonResponse(url,
                        null, new Response.Listener<ResponseCommon>() {
                            @Override
                            public void onResponse(ResponseCommon response) {
                            	if ("1".equalsIgnoreCase(response.getStatus()))
                                {
                            		Toast.makeText(SetModifyRailActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
                            		// The refetch after a delete also updates fenceObjectList,
                            		// which lets the title button start a new rail again once
                            		// fewer than two fences remain.
                            		getMonitorRailRange(locapplication.getResponseUserinfo().getUserid(),cuUserId);
                                }
                                else if ("-1".equalsIgnoreCase(response.getStatus()))
                                {
                                    Toast.makeText(SetModifyRailActivity.this, response.getDescribe(),
                                                   Toast.LENGTH_LONG).show();
                                    finish();
                                    return;
                                }
                                else if ("11".equalsIgnoreCase(response.getStatus()))
                                {
                                    Toast.makeText(SetModifyRailActivity.this, response.getDescribe(),
                                                   Toast.LENGTH_LONG).show();
                                    finish();
                                    return;
                                }
                                else
                                {
                                    Toast.makeText(SetModifyRailActivity.this, response.getDescribe(),
                                                   Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new Response.ErrorListener () {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                Toast.makeText(SetModifyRailActivity.this,
                                               "删除围栏信息:" + getResources().getString(R.string.net_error),
                                               Toast.LENGTH_LONG).show();
                            }
                        });

        request.setTag(TAG);
        locapplication.reqQueue.add(request);
    }
    
    
    /**
     * Applies the type-"3" limit against the last fetched list; under the limit it marks the rail
     * as type "3", adds a centre dot, sends the rail to the server and redraws straight away
     * without waiting for the reply.
     */
    private void saveRailInfo(String fencenikename) {
    	boolean hasMaxLimitRail;
    	hasMaxLimitRail = hasMaxLimitKeepInRail(fenceObjectList); //判断围栏个数是否已达上限
    	
    	// At the limit no request is sent; the queued CANCEL message removes the rail that the
    	// long presses added.
    	if (hasMaxLimitRail) {
    		Toast.makeText(SetModifyRailActivity.this, "亲，围栏只能设置固定个数，您已经设置了足够数量的围栏！", Toast.LENGTH_LONG).show();
    		Message m = Message.obtain();
		    // At the limit, the cancel message drops the new rail without sending anything to the
		    // server.
		    m.what = REFRESH_CANCEL_RAIL_OVERLAY_MAP;
		    mHandler.sendMessage(m);
    	} else {
    		if (currentSetMarkerRail != null) {
            	currentSetMarkerRail.setType("3");
                // The dot is kept in currentSetMarkerRailCenter so that a failed save can remove
                // exactly this overlay.
                currentSetMarkerRailCenter = new DotOptions().center(currentSetMarkerRail.getCenter());
                mRailCenterOverlayList.add(currentSetMarkerRailCenter);
        		// The state stays CONFIRM until the reply: a failure sets NULL, and a successful
        		// refetch that returns fences sets NULL too.
        		setRailTapStatus = SET_RAIL_TAP_CONFIRM;
        	}
    		
    		// Latitude, longitude and radius are sent as their String.valueOf text; the radius
    		// comes from getCircleRadio after the second long press.
    		String lat = String.valueOf(currentSetMarkerRail.getCenter().latitude);
        	String lng = String.valueOf(currentSetMarkerRail.getCenter().longitude);
        	LoginResponseUserInfo userInfo = locapplication.getResponseUserinfo();
            if (userInfo != null) {
            	setMonitorRailRange(userInfo.getUserid(),lat,lng,String.valueOf(currentSetMarkerRail.getCircleRadio()),currentSetMarkerRail.getId(),
            			currentSetMarkerRail.getType(),fencenikename);
            } else {
                LogClass.WriteLogToSdCard(TAG, "user info is null");
            }

        	txtTapHint.setText(R.string.rail_del_hint_tap);
        	txtTapHint.setVisibility(View.VISIBLE);     
        	// This redraw shows the new circle and its dot before the server answers.
        	Message m = Message.obtain();
            m.what = REFRESH_SEARCH_RAIL_OVERLAY_MAP;
            mHandler.sendMessage(m);
    	}
    	
    }
    
    /**
     * Counts entries whose fencetype equals "3", ignoring case, and reports whether the count has
     * reached KEEP_IN_RAIL_NUM. Types "3","3" give 2, so the result is true; types "3","2" give 1,
     * so it is false. An empty list or null types give false.
     */
    private boolean hasMaxLimitKeepInRail(List<ResponseSearchRangeUserApp.RangeObject> list) {
    	boolean res;
    	int stateCnt = 0;
    	for (int i = 0; i < list.size(); i++) {
    		ResponseSearchRangeUserApp.RangeObject item = list.get(i);
    		if ("3".equalsIgnoreCase(item.getFencetype())) {
    			stateCnt += 1;
    		}
    	}
    	if (stateCnt >= KEEP_IN_RAIL_NUM) {
    		res = true;
    	} else {
    		res = false;
    	}
    	
    	return res;
    }
    
    
    /**
     * Same count as hasMaxLimitKeepInRail but for fencetype "2" against KEEP_OUT_RAIL_NUM; for
     * example "2","2","3" gives 2, so the result is true.
     */
    private boolean hasMaxLimitKeepOutRail(List<ResponseSearchRangeUserApp.RangeObject> list) {
    	boolean res;
    	int stateCnt = 0;
    	for (int i = 0; i < list.size(); i++) {
    		ResponseSearchRangeUserApp.RangeObject item = list.get(i);
    		if ("2".equalsIgnoreCase(item.getFencetype())) {
    			stateCnt += 1;
    		}
    	}
    	if (stateCnt >= KEEP_OUT_RAIL_NUM) {
    		res = true;
    	} else {
    		res = false;
    	}
    	
    	return res;
    }
    
    

    private final BaiduMap.OnMarkerClickListener onMarkerClickListener = new BaiduMap.OnMarkerClickListener()
    {
        /**
         * 地图 Marker 覆盖物点击事件监听函数
         * @param marker 被点击的 marker
         */
        @Override
        public boolean onMarkerClick(Marker marker)
        {
            // The marker's map position is turned into screen pixels, and the popup is placed 30
            // px above it.
            LatLng ll = marker.getPosition();
            Point p = mBaiduMap.getProjection().toScreenLocation(ll);
            p.y -= 30;
            // The title is passed through as the fence id; for centre markers built from the
            // server list, that is the id the delete request needs.
            showPopupWindow(p, marker.getTitle());
            // Returning true consumes the tap so that the map does no default marker handling.
            return true;
        }
    };

    /**
     * Shows a small confirm popup near the tapped marker; confirming deletes the fence with the
     * given id, and either button closes the popup.
     */
    private void showPopupWindow(Point p, final String fenceid)
    {
        View parent = getWindow().getDecorView();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflating against the decor view gives the layout its parent's params without attaching
        // it; the PopupWindow owns the view.
        View popupView = inflater.inflate(R.layout.popup_view_message_two_button,
        							(ViewGroup) parent, false);
        
        TextView message = (TextView) popupView.findViewById(R.id.id_account_del_childuser_message);
        TextView btnDelOk = (TextView) popupView.findViewById(R.id.id_account_del_childuser_ok);
        TextView btnDelCancel = (TextView) popupView.findViewById(R.id.id_account_del_childuser_cancel);
        message.setText("确定进行删除?");
        
        // A fixed 500 x 200 px, focusable window, so it takes key and touch focus while it is
        // shown.
        final PopupWindow mPopupWindow = new PopupWindow(popupView,
                500,200,true);
        // Shifting x by half the width (250) centres the popup on the marker; for example a marker
        // at (540, 800) puts its top-left corner at (290, 770).
        mPopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, p.x - 250, p.y);
        
        btnDelOk.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
            	mPopupWindow.dismiss();
            	// The popup is dismissed first; the delete request then runs asynchronously and
            	// refreshes the map through the refetch when it succeeds.
            	delMonitorRailRange(locapplication.getResponseUserinfo().getUserid(), fenceid);
            }
        });

        btnDelCancel.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                mPopupWindow.dismiss();
            }
        });
    }

    

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy");
        // All three server calls are tagged with TAG, so cancelling by tag stops their callbacks
        // from reaching this finished activity.
        locapplication.reqQueue.cancelAll(TAG);
        // MapView must be told about destroy, resume and pause, so these overrides forward each
        // event to it.
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "onResume");
        // Any placement in progress when the screen was left must be restarted from the title
        // button, although its rail stays drawn.
        setRailTapStatus = SET_RAIL_TAP_NULL;
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "onPause");
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Log.d(TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    
    /**
     * UI功能实现类
     */
    public class PopDlgFenName extends Dialog {
        /**
         * Dialog with a title and a replaceable content view, set through chained setters before
         * show() triggers onCreate.
         */
        private String        mTitle;
        private View        mContentView;

        /**
         * Uses the PopupDialog style from resources for its window look.
         */
        public PopDlgFenName(Context context) {
            super(context, R.style.PopupDialog);
        }

        public PopDlgFenName setDialogTitle(String title) {
            mTitle = title;
            return this;
        }

        public PopDlgFenName setDialogTitle(int id) {
            mTitle = getContext().getResources().getString(id);
            return this;
        }

        public PopDlgFenName setDialogView(View view) {
            mContentView = view;
            return this;
        }

        @Override
        public void dismiss()
        {
            super.dismiss();
        }

        /**
         * Back while this dialog is open posts CANCEL first, so the rail being placed is dropped
         * and the map redrawn, then closes the dialog.
         */
        @Override
        public void onBackPressed()
        {
        	Message m = Message.obtain();
        	m.what = REFRESH_CANCEL_RAIL_OVERLAY_MAP;
        	mHandler.sendMessage(m);
            super.onBackPressed();
        }

        /**
         * The layout is set before super.onCreate, and the title and content are filled in only if
         * their views exist in that layout.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            setContentView(R.layout.popup_dialog_view);
            super.onCreate(savedInstanceState);

            TextView tv = (TextView) findViewById(R.id.dialog_title);

            if (tv != null) {
                tv.setText(mTitle);
            }

            if (mContentView != null) {
                FrameLayout v = (FrameLayout) findViewById(R.id.dialog_content_area);
                // Any previous content is removed before mContentView is added, so the content
                // area holds only the supplied view.
                v.removeAllViews();
                v.addView(mContentView);
            }
        }
    }
    
    
	/**
	 * Holds a click listener that opens a PopupDialog asking to confirm a deletion. Either button
	 * only dismisses that dialog and hides popView; no request is sent.
	 */
	public class RailCenterItemOverlay {
		private View popView;
		private Context mContext = null;
		private int clickIndex = -1;

		private View.OnClickListener popViewOnClick = new View.OnClickListener() {
			public void onClick(View v) {
				// The activity's popDia field is replaced with a new dialog on each click, so it
				// always refers to the latest one.
				popDia = new PopupDialog(SetModifyRailActivity.this);
				LayoutInflater inflater = (LayoutInflater) SetModifyRailActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
	            RelativeLayout relayout= (RelativeLayout)inflater.inflate(R.layout.popup_view_message_two_button, null);
	            popDia.setDialogView(relayout);
	            popDia.setDialogTitle(R.string.dialog_title_hint);

	            TextView message = (TextView) relayout.findViewById(R.id.id_account_del_childuser_message);
		        TextView btnDelOk = (TextView) relayout.findViewById(R.id.id_account_del_childuser_ok);
		        TextView btnDelCancel = (TextView) relayout.findViewById(R.id.id_account_del_childuser_cancel);
		        message.setText("确定进行删除?");
		        
                btnDelOk.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {
                    	popDia.dismiss();
                    	popView.setVisibility(View.GONE);
                    }
                });

                btnDelCancel.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {
                        popDia.dismiss();
                        popView.setVisibility(View.GONE);
                    }
                });
	            
	            popDia.show();
				
			}
		};

	}
}
