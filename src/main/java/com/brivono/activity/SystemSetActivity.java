/*
 * Lets the user pick a location upload mode from three accuracy levels and turn a night power mode
 * on or off, using two snapping seek bars, and sends each choice to the server. The saved values
 * are read from preferences when the screen opens and drawn by refreshUI. The listeners, the
 * requests and the handler share upModelValue, powerNightValue and seekbarProcess. Ending a drag
 * calls setUpModel, whose reply writes the returned mode into the application's user info and
 * preferences and then posts a message. The handler reloads the values from that user info,
 * redraws the bars, and on success restarts the reporting service.
 */
package com.brivono.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.process.NetUpModelResponse;
import com.brivono.process.ResponseUpModelApp;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;
import com.brivono.widget.CircleProgressBarView;

import java.util.HashMap;
import java.util.Map;

public class SystemSetActivity extends Activity {
	/**
	 * Every request this screen queues is tagged with this value.
	 */
	private static final String TAG = "SystemSetActivity";
	
	private LocationApplication locapplication ;
	private TextView txtTitle;
	private ImageView btnBack;
	
	/**
	 * These values are sent as upmodel and stored in preferences. On the accuracy bar, high sits
	 * at 0, middle at 50 and low at 100, so the bar runs from high to low accuracy.
	 */
	public static final String HIGHT_ACCURACY_UP_MODEL = "2" ;
	public static final String MIDDLE_ACCURACY_UP_MODEL = "1" ;
	public static final String LOWER_ACCURACY_UP_MODEL = "0" ;
	
	/**
	 * Night power status values: night on is shown at bar position 0, and off (all day) at 100.
	 */
	public static final String POWER_MODEL_NIGHT_ON = "1" ;
	public static final String POWER_MODEL_NIGHT_OFF = "0" ;
	
	private TextView txtModelTitle,txtModelConten;
	private SeekBar seekbarLocationModel,seekbarLocationPower;
	private CircleProgressBarView accuracyConvas ;
	/**
	 * Only seekbarProcessPower gets 100 here; seekbarProcess starts at 0. Both hold the last
	 * snapped position written by the onProgressChanged listeners.
	 */
	private int seekbarProcess,seekbarProcessPower = 100;
	
	private String upModelValue;
	private String powerNightValue;
	
	/**
	 * Message codes for mHandler: the first three report the outcome of setUpModel, and the last
	 * redraws the accuracy circle.
	 */
	private static final int GET_UP_MODEL_SUCCESSFUL = 1;
	private static final int GET_UP_MODEL_FAIL = 2;
	private static final int GET_UP_MODEL_ERROR = 3;
	private static final int UPDATE_SEEK_BAR = 4;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_menu_more_system_set);
		
		locapplication = LocationApplication.getInstance();
		
		txtTitle = (TextView)findViewById(R.id.id_activity_title_header_title_txt);
		btnBack = (ImageView)findViewById(R.id.id_activity_title_header_back);
		
		txtTitle.setText(R.string.menu_more_system_set);
				
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		accuracyConvas = (CircleProgressBarView) this.findViewById(R.id.id_menu_more_system_set_circleProgressBar);
		accuracyConvas.setMax(100);
		
		txtModelTitle = (TextView)this.findViewById(R.id.id_menu_more_system_set_location_model_txt_title)	;
		txtModelConten = (TextView)this.findViewById(R.id.id_menu_more_system_set_location_model_txt_content)	;
		
		 
		seekbarLocationModel = (SeekBar) this.findViewById(R.id.id_menu_more_system_set_accuracy_model_seekbar);
		seekbarLocationPower = (SeekBar) this.findViewById(R.id.id_menu_more_system_set_power_model_seekbar);
		
		seekbarLocationModel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// onProgressChanged has already snapped seekbarProcess to 0, 50 or 100. Any other
				// value leaves upModelValue unchanged, and the request below is still sent.
				if (seekbarProcess == 0 ) {
					txtModelTitle.setText(R.string.more_sys_set_gps_high_mod);
					txtModelConten.setText("定位精度较高耗电量较高");
					upModelValue = HIGHT_ACCURACY_UP_MODEL;
					
				} else if (seekbarProcess == 50) {
					txtModelTitle.setText(R.string.more_sys_set_gps_mid_mod);
					txtModelConten.setText("定位精度适中耗电量适中");
					upModelValue = MIDDLE_ACCURACY_UP_MODEL;
					
				} else if (seekbarProcess == 100) {
					txtModelTitle.setText(R.string.more_sys_set_gps_low_mod);
					txtModelConten.setText("定位精度较低耗电量较少");
					upModelValue = LOWER_ACCURACY_UP_MODEL;
					
				}				
				
				// The circle redraw waits 50 ms and reads upModelValue when it runs, so it shows
				// the choice just made before the server answers.
				mHandler.sendEmptyMessageDelayed(UPDATE_SEEK_BAR, 50);
				//更新UI和本地数据
				setUpModel(locapplication.getResponseUserinfo().getUserid(), upModelValue,powerNightValue);
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				// snap to one of the three positions: 0 high, 50 middle, 100 low
				int upModel = 0;
				// Example: progress 20 becomes 0, 45 becomes 50 and 85 becomes 100. Calling
				// setProgress here re-enters this method with the snapped value, which snaps to
				// itself; SeekBar does not fire again for an unchanged value, so the recursion
				// stops after one step.
				if (progress < 30) {
					upModel = 0;
				} else if (progress > 70) {
					upModel = 100;
				} else {
					upModel = 50;
				}
				
				seekbarLocationModel.setProgress(upModel);
				
				seekbarProcess = upModel;
			}
		});
		
		seekbarLocationPower.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				boolean isSet = false ;
				// A switch either way sends setUpModel. The switch to night also queries the low
				// mode, so its upmodeltime can be stored as the night gap.
				if (seekbarProcessPower == 0) {
				//夜间
					if (!powerNightValue.equalsIgnoreCase(POWER_MODEL_NIGHT_ON)) {
						powerNightValue = POWER_MODEL_NIGHT_ON;
						isSet = true;
						// This query and the setUpModel below are both queued before either
						// answers, and their replies may arrive in either order.
						getUpModel(locapplication.getResponseUserinfo().getUserid(), LOWER_ACCURACY_UP_MODEL);
					}
					
				} else {
					//全天
					if (!powerNightValue.equalsIgnoreCase(POWER_MODEL_NIGHT_OFF)) {
						powerNightValue = POWER_MODEL_NIGHT_OFF;		
						isSet = true;
					}
				}
				
				if (isSet) {
					setUpModel(locapplication.getResponseUserinfo().getUserid(), upModelValue,powerNightValue);	
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int powerNightModel = 0;				
				// There are only two positions: progress 30 becomes 0 (night on) and 60 becomes
				// 100 (all day).
				if (progress < 50) {
					powerNightModel = 0;
				} else {
					powerNightModel = 100;
				}		
				seekbarLocationPower.setProgress(powerNightModel);
				
				seekbarProcessPower = powerNightModel;
			}
		});
		
		// The start values come from preferences. Later refreshes read the application's user info
		// instead, which the success path of setUpModel writes to preferences as well.
		LoginResponseUserInfo upModelInfo = PreferenceUtil.getInstance(this).getUpModelInfo() ;
		upModelValue = upModelInfo.getUpmodel();
		powerNightValue = upModelInfo.getPowermodelstatus();
		
		refreshUI(upModelValue, powerNightValue);

		
	}
	
	/**
	 * Moves the accuracy bar and its texts to match upModel, and the power bar to match
	 * powerNight. Each setProgress that changes the value fires the listeners, which update
	 * seekbarProcess and seekbarProcessPower.
	 */
	private void refreshUI(String upModel,String powerNight){
		
		if (HIGHT_ACCURACY_UP_MODEL.equalsIgnoreCase(upModel)) {
			seekbarLocationModel.setProgress(0);
			txtModelTitle.setText(R.string.more_sys_set_gps_high_mod);
			txtModelConten.setText("定位精度较高耗电量较高");
			
		} else if (MIDDLE_ACCURACY_UP_MODEL.equalsIgnoreCase(upModel)) {
			seekbarLocationModel.setProgress(50);
			txtModelTitle.setText(R.string.more_sys_set_gps_mid_mod);
			txtModelConten.setText("定位精度适中耗电量适中");
			
		} else if (LOWER_ACCURACY_UP_MODEL.equalsIgnoreCase(upModel)) {
			seekbarLocationModel.setProgress(100);
			txtModelTitle.setText(R.string.more_sys_set_gps_low_mod);
			txtModelConten.setText("定位精度较低耗电量较少");
			
		} 
		// By now seekbarProcess holds the position set above, so this usually repeats it. When
		// upModel matches none of the three values, this is the only call and it keeps the last
		// snapped position.
		seekbarLocationModel.setProgress(seekbarProcess);		

		// Any value other than night on, including null, shows all day at 100.
		seekbarLocationPower.setProgress(POWER_MODEL_NIGHT_ON.equalsIgnoreCase(powerNight) ? 0 : 100);
		mHandler.sendEmptyMessageDelayed(UPDATE_SEEK_BAR, 50);
	}

	@Override
	public void onBackPressed() {
		// Back goes through the header button, so both close the screen the same way, with finish.
		btnBack.performClick();
	}

	/**
	 * Sends the chosen upload mode and night status to the server with type 1. On status 1 the
	 * reply's values are written to the application's user info and preferences. Any other status,
	 * or a network error, leaves them unchanged, so the handler's refresh puts the bars back to
	 * the last confirmed state.
	 */
	private void setUpModel(String userid,final String upmodel,final String powermodelstatus){
		
		// The server address and IMEI are cached on the application; when empty, they are read
		// from preferences and cached for later calls.
		String serverIp = locapplication.getSeverIP() ;
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(this).getServerIP() ;
			locapplication.setSeverIP(serverIp);
		}
		String imei = locapplication.getIMEI() ;
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(this).getPhoneImei() ;
			locapplication.setIMEI(imei);
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("type", "1");
		map.put("upmodel", upmodel);
		map.put("powermodelstatus", powermodelstatus);
		map.put("imei", imei);

		StringBuffer buffer = new StringBuffer();
		// The query that Utils.Map2String builds from the map is appended directly after the
		// action path.
		buffer.append(serverIp+"/upmode.action");
		buffer.append(Utils.Map2String(map));
		String url = buffer.toString();

		NetUpModelResponse request = new NetUpModelResponse(url, null,
				new Response.Listener<ResponseUpModelApp>() {

					@Override
					public void onResponse(ResponseUpModelApp response) {
						// The success path takes the server's returned values, not the ones sent,
						// as the new state.
						if ("1".equalsIgnoreCase(response.getStatus())) {
							LoginResponseUserInfo loginUserInfo = locapplication.getResponseUserinfo() ;

							loginUserInfo.setUpmodel(response.getUpmodel());
							loginUserInfo.setUpmodeltime(response.getUpmodeltime());
							loginUserInfo.setPowermodelstatus(response.getPowermodelstatus());
							PreferenceUtil.getInstance(SystemSetActivity.this).setUpModelInfo(loginUserInfo);
							
							//夜间模式持续时间保存
							if (LOWER_ACCURACY_UP_MODEL.equalsIgnoreCase(response.getUpmodel())) {
								PreferenceUtil.getInstance(SystemSetActivity.this).setPowerNightGap(response.getUpmodeltime());
							}
							
							Message m = new Message();
							m.what = GET_UP_MODEL_SUCCESSFUL;
							mHandler.sendMessage(m);
							
							if(locapplication!=null){
								Toast.makeText(locapplication.getApplicationContext(), response.getDescribe(), Toast.LENGTH_LONG).show();
							}
						} else {
							Message m = new Message();
							m.what = GET_UP_MODEL_FAIL;
							mHandler.sendMessage(m);
							
							if(locapplication!=null){
								Toast.makeText(locapplication.getApplicationContext(), "获取上报模式信息:"+response.getDescribe(), Toast.LENGTH_LONG).show();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if(locapplication!=null){
							Toast.makeText(locapplication.getApplicationContext(), "获取上报模式信息:"+SystemSetActivity.this.getResources().getString(
									R.string.net_error), Toast.LENGTH_LONG).show();
						}
						Message m = new Message();
						m.what = GET_UP_MODEL_ERROR;
						mHandler.sendMessage(m);
					}
				});

		// The timeout is 3000 ms with at most 2 retries. The backoff multiplier of 1.0 keeps every
		// retry at 3000 ms, for up to three attempts in all.
		RetryPolicy mPolicy = new DefaultRetryPolicy(3000, 2, 1.0f);
		request.setRetryPolicy(mPolicy);
		// 设置tag
		request.setTag(TAG);
		// 添加到队列中
		locapplication.reqQueue.add(request);
	}

	/**
	 * Asks the server, with type 0 and no power status, about the given mode. Its only effect is
	 * storing upmodeltime as the night gap when the status is 1 and the reply is in low mode.
	 * Errors are ignored and the UI is not touched.
	 */
	private void getUpModel(String userid, String upmodel) {
		String serverIp = locapplication.getSeverIP() ;
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(this).getServerIP() ;
			locapplication.setSeverIP(serverIp);
		}
		String imei = locapplication.getIMEI() ;
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(this).getPhoneImei() ;
			locapplication.setIMEI(imei);
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("type", "0");
		map.put("upmodel", upmodel);
		map.put("imei", imei);

		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp+"/upmode.action");
		buffer.append(Utils.Map2String(map));
		String url = buffer.toString();

		NetUpModelResponse request = new NetUpModelResponse(url, null,
				new Response.Listener<ResponseUpModelApp>() {

					@Override
					public void onResponse(ResponseUpModelApp response) {
						// 夜间模式持续时间保存
						if ("1".equalsIgnoreCase(response.getStatus())
								&& LOWER_ACCURACY_UP_MODEL.equalsIgnoreCase(response.getUpmodel())) {
							PreferenceUtil.getInstance(SystemSetActivity.this).setPowerNightGap(response.getUpmodeltime());
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});

		RetryPolicy mPolicy = new DefaultRetryPolicy(3000, 2, 1.0f);
		request.setRetryPolicy(mPolicy);
		// 设置tag
		request.setTag(TAG);
		// 添加到队列中
		locapplication.reqQueue.add(request);
	}

	/**
	 * Created as a field while the activity is constructed, so it is bound to the main thread's
	 * looper and every case below runs on the UI thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_UP_MODEL_SUCCESSFUL:
				// The values come from the application's user info, which the success path has
				// just updated.
				LoginResponseUserInfo upModelInfoS = locapplication.getResponseUserinfo();
				upModelValue = upModelInfoS.getUpmodel();
				powerNightValue = upModelInfoS.getPowermodelstatus();

				refreshUI(upModelValue, powerNightValue);
				
				// restart the background reporting service
				Intent intentService = new Intent();
				// Stopping and then starting restarts the service after the server confirms a
				// change.
				intentService.setAction("com.RequestInfo.SERVICE");
				stopService(intentService);
				startService(intentService);
				
				break;
			case GET_UP_MODEL_FAIL:
				// The stored user info was not changed, so this rolls the bars and texts back to
				// the last confirmed values.
				LoginResponseUserInfo upModelInfoF = locapplication.getResponseUserinfo();
				upModelValue = upModelInfoF.getUpmodel();
				powerNightValue = upModelInfoF.getPowermodelstatus();
				refreshUI(upModelValue, powerNightValue);
				
				break;
			case GET_UP_MODEL_ERROR:
				// A network error is handled the same way as a failed status: the last confirmed
				// values are shown again.
				LoginResponseUserInfo upModelInfoE = locapplication.getResponseUserinfo();
				upModelValue = upModelInfoE.getUpmodel();
				powerNightValue = upModelInfoE.getPowermodelstatus();
				refreshUI(upModelValue, powerNightValue);
				
				break;
			case UPDATE_SEEK_BAR:
				
				// Circle values per mode, against the max of 100: low 5, middle 10, high 15. An
				// unknown mode leaves the circle as it is.
				if (upModelValue.equalsIgnoreCase(LOWER_ACCURACY_UP_MODEL)) {
						accuracyConvas.setProgress(5);
				} else if (upModelValue.equalsIgnoreCase(MIDDLE_ACCURACY_UP_MODEL)) {
						accuracyConvas.setProgress(10);
				} else if (upModelValue.equalsIgnoreCase(HIGHT_ACCURACY_UP_MODEL)) {
						accuracyConvas.setProgress(15);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

}
