/*
 * Lets the user pick a start and end time for a history path query, from three fixed day presets
 * or a custom range, then opens the path screen with that range. onCreate reads the user id,
 * target screen and map centre and zoom from the Intent extras, then wires the radio group, the
 * four date/time fields, their picker dialogs and the OK button. All listeners share one Calendar
 * field. Choosing a radio option fills all four fields, reveals the time area and enables OK, and
 * only the custom option makes the fields clickable. OK joins each date and time, rejects a start
 * later than the end, and forwards the range together with the unchanged map state.
 */
package com.brivono.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.torrelia.location.R;
import com.brivono.widget.ConfigureTextView;

import java.util.Calendar;
import java.util.Date;

public class SetHistoryTimeActivity extends Activity {
	
	/**************************以下属于界面控件方面*******************************/
	private TextView txtTitle;
	private ImageView btnBack;
	private RadioGroup radioGroup;
	private LinearLayout showTimeInfoArea;
	
	/**
	 * Each range endpoint is split into a date field and a time field; OK reads their shown text
	 * back with getShowText and joins them.
	 */
	private ConfigureTextView startTimeEditDate;
	private ConfigureTextView startTimeEditTime;
	private ConfigureTextView endTimeEditDate;
	private ConfigureTextView endTimeEditTime;
	
	private Button btnOK;
	
	/**************************以下属于参数方面*******************************/
	private static final String TAG = "SetHistoryTimeActivity";
	/**
	 * These four values come only from the incoming extras and are passed on unchanged to the next
	 * screen; they stay unset when the Intent has no extras.
	 */
	private String cUserid;
	private String jumpToActivity;
	private LatLng mapCenterPoint; //地图中心点
	private float mapZoomLevel;  //地图缩放级别

	/**************************以下属于数据处理方面*******************************/
	private static final String DATE_TIME_FORMAT = "%s %s";
	/**
	 * Zero-padded, fixed-width parts make the joined strings sort by time as plain text, which the
	 * check in the OK handler relies on; the year has four digits, so the two-digit width does not
	 * shorten it.
	 */
	private final String DATE_FORMAT = "%02d-%02d-%02d";
	private final String TIME_FORMAT = "%02d:%02d:%02d";
	/**
	 * Only the most recently created dialog is kept; each click builds a new one.
	 */
	private DatePickerDialog datePicker;
	private TimePickerDialog timePicker;
	/**
	 * Shared by every listener below and assigned further down in onCreate; this works because the
	 * listeners only run after onCreate has returned.
	 */
	private Calendar calendar;
	private StringBuffer mDateAndTime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_set_history_start_end_time);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			cUserid = bundle.getString("cuuserid");
			jumpToActivity = bundle.getString("jumptoactivity");
			double mapCenterLat = bundle.getDouble("mapcenterLat", 0);
			double mapCenterLng = bundle.getDouble("mapcenterLng", 0);
			mapZoomLevel = bundle.getFloat("mapZoom", 13f);
			mapCenterPoint = new LatLng(mapCenterLat, mapCenterLng);
		}
		txtTitle = (TextView) findViewById(R.id.id_activity_title_header_title_txt);
		btnBack = (ImageView) findViewById(R.id.id_activity_title_header_back);
		
		txtTitle.setText(R.string.search_path_title);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		radioGroup = (RadioGroup)findViewById(R.id.id_search_path_radio_group);
		showTimeInfoArea = (LinearLayout)findViewById(R.id.id_search_path_other_area);
		showTimeInfoArea.setVisibility(View.GONE);
		
		startTimeEditDate = (ConfigureTextView)findViewById(R.id.id_search_path_start_time_edit_date);
		startTimeEditTime = (ConfigureTextView)findViewById(R.id.id_search_path_start_time_edit_time);
		endTimeEditDate = (ConfigureTextView)findViewById(R.id.id_search_path_end_time_edit_date);
		endTimeEditTime = (ConfigureTextView)findViewById(R.id.id_search_path_end_time_edit_time);
		
		btnOK = (Button)findViewById(R.id.id_search_path_btn_ok);
		btnOK.setEnabled(false);
		
		startTimeEditDate.setEnabled(false);
		endTimeEditDate.setEnabled(false);
		startTimeEditTime.setEnabled(false);
		endTimeEditTime.setEnabled(false);
		
		// Each option rewrites all four fields from scratch. Because the area is hidden and OK is
		// disabled until the first choice, OK can never read empty fields.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				String startTimeDateStr;
				String endTimeDateStr;
				String startTimeTimeStr;
				String endTimeTimeStr;
				Date date = new Date();
				// The calendar is reset to now on every change, because the yesterday branches
				// move it back and would otherwise shift later choices.
				calendar.setTime(date);
				switch (checkedId) {
				// Today runs from midnight up to the current second, for example "00:00:00" to
				// "14:05:09".
				case R.id.id_search_path_today:
					//今天
					startTimeDateStr = String.format(DATE_FORMAT, 
							calendar.get(Calendar.YEAR), 
							calendar.get(Calendar.MONTH) + 1, 
							calendar.get(Calendar.DAY_OF_MONTH));
					startTimeEditDate.setShowText(startTimeDateStr);
					
					endTimeDateStr = String.format(DATE_FORMAT, 
							calendar.get(Calendar.YEAR), 
							calendar.get(Calendar.MONTH) + 1, 
							calendar.get(Calendar.DAY_OF_MONTH));
					endTimeEditDate.setShowText(endTimeDateStr);
					
					startTimeTimeStr = "00:00:00";
					endTimeTimeStr = String.format(TIME_FORMAT, 
							calendar.get(Calendar.HOUR_OF_DAY),
							calendar.get(Calendar.MINUTE),
							calendar.get(Calendar.SECOND));
					startTimeEditTime.setShowText(startTimeTimeStr);
					endTimeEditTime.setShowText(endTimeTimeStr);
					
					startTimeEditDate.setEnabled(false);
					endTimeEditDate.setEnabled(false);
					startTimeEditTime.setEnabled(false);
					endTimeEditTime.setEnabled(false);
					
					startTimeEditDate.setShowConfigure(false);
					endTimeEditDate.setShowConfigure(false);
					startTimeEditTime.setShowConfigure(false);
					endTimeEditTime.setShowConfigure(false);
					break;
				case R.id.id_search_path_yesterday:
					//昨天
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					
					startTimeDateStr = String.format(DATE_FORMAT, 
							calendar.get(Calendar.YEAR), 
							calendar.get(Calendar.MONTH) + 1, 
							calendar.get(Calendar.DAY_OF_MONTH));
					startTimeEditDate.setShowText(startTimeDateStr);
					
					endTimeDateStr = String.format(DATE_FORMAT, 
							calendar.get(Calendar.YEAR), 
							calendar.get(Calendar.MONTH) + 1, 
							calendar.get(Calendar.DAY_OF_MONTH));
					endTimeEditDate.setShowText(endTimeDateStr);
					
					startTimeTimeStr = "00:00:00";
					// Past days cover the whole day, unlike today, which stops at the current
					// time.
					endTimeTimeStr = "23:59:59";
					startTimeEditTime.setShowText(startTimeTimeStr);
					endTimeEditTime.setShowText(endTimeTimeStr);
					
					startTimeEditDate.setEnabled(false);
					endTimeEditDate.setEnabled(false);
					startTimeEditTime.setEnabled(false);
					endTimeEditTime.setEnabled(false);
					
					startTimeEditDate.setShowConfigure(false);
					endTimeEditDate.setShowConfigure(false);
					startTimeEditTime.setShowConfigure(false);
					endTimeEditTime.setShowConfigure(false);
					break;
				case R.id.id_search_path_day_before_yesterday:
					//前天
					calendar.add(Calendar.DAY_OF_MONTH, -2);
					startTimeDateStr = String.format(DATE_FORMAT, 
							calendar.get(Calendar.YEAR), 
							calendar.get(Calendar.MONTH) + 1, 
							calendar.get(Calendar.DAY_OF_MONTH));
					startTimeEditDate.setShowText(startTimeDateStr);
					
					endTimeDateStr = String.format(DATE_FORMAT, 
							calendar.get(Calendar.YEAR), 
							calendar.get(Calendar.MONTH) + 1, 
							calendar.get(Calendar.DAY_OF_MONTH));
					endTimeEditDate.setShowText(endTimeDateStr);
					
					startTimeTimeStr = "00:00:00";
					endTimeTimeStr = "23:59:59";
					startTimeEditTime.setShowText(startTimeTimeStr);
					endTimeEditTime.setShowText(endTimeTimeStr);
					
					startTimeEditDate.setEnabled(false);
					endTimeEditDate.setEnabled(false);
					startTimeEditTime.setEnabled(false);
					endTimeEditTime.setEnabled(false);
					
					startTimeEditDate.setShowConfigure(false);
					endTimeEditDate.setShowConfigure(false);
					startTimeEditTime.setShowConfigure(false);
					endTimeEditTime.setShowConfigure(false);
					break;
				// The custom range starts with the same values as today, and the fields can then
				// be edited through the pickers.
				case R.id.id_search_path_customer:
					//自定义
					startTimeDateStr = String.format(DATE_FORMAT, 
							calendar.get(Calendar.YEAR), 
							calendar.get(Calendar.MONTH) + 1, 
							calendar.get(Calendar.DAY_OF_MONTH));
					startTimeEditDate.setShowText(startTimeDateStr);
					
					endTimeDateStr = String.format(DATE_FORMAT, 
							calendar.get(Calendar.YEAR), 
							calendar.get(Calendar.MONTH) + 1, 
							calendar.get(Calendar.DAY_OF_MONTH));
					endTimeEditDate.setShowText(endTimeDateStr);
					
					startTimeTimeStr = "00:00:00";
					endTimeTimeStr = String.format(TIME_FORMAT, 
							calendar.get(Calendar.HOUR_OF_DAY),
							calendar.get(Calendar.MINUTE),
							calendar.get(Calendar.SECOND));
					startTimeEditTime.setShowText(startTimeTimeStr);
					endTimeEditTime.setShowText(endTimeTimeStr);
					
					// Only this branch enables the fields and their configure indicators, so the
					// picker click listeners below have no effect for the preset options.
					startTimeEditDate.setEnabled(true);
					endTimeEditDate.setEnabled(true);
					startTimeEditTime.setEnabled(true);
					endTimeEditTime.setEnabled(true);
					
					startTimeEditDate.setShowConfigure(true);
					endTimeEditDate.setShowConfigure(true);
					startTimeEditTime.setShowConfigure(true);
					endTimeEditTime.setShowConfigure(true);
					break;
				}
				// Runs for every checked id, including the preset ones, once a choice has been
				// made.
				btnOK.setEnabled(true);
				showTimeInfoArea.setVisibility(View.VISIBLE);
			}
		});
	
		startTimeEditDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The date picker always opens on today's date, not on the date already shown in
				// the field.
				Date date = new Date();  
				calendar.setTime(date);
				datePicker = new DatePickerDialog(SetHistoryTimeActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						startTimeEditDate.setShowText(String.format(DATE_FORMAT, year, monthOfYear + 1, dayOfMonth));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));  
				datePicker.show();
			}
		});
	
		startTimeEditTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The time picker starts from whatever time the shared calendar holds at that
				// moment, which may be shifted by an earlier radio or date-picker action.
				timePicker = new TimePickerDialog(SetHistoryTimeActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// The picker has no seconds, so a start time is padded with 0 seconds; for
						// example 9 and 5 become "09:05:00".
						startTimeEditTime.setShowText(String.format(TIME_FORMAT, hourOfDay, minute, 0));
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);  
				timePicker.show(); 
			}
		});
		
		endTimeEditDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Date date = new Date();  
				calendar.setTime(date);
				datePicker = new DatePickerDialog(SetHistoryTimeActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						endTimeEditDate.setShowText(String.format(DATE_FORMAT, year, monthOfYear + 1, dayOfMonth));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));  
				datePicker.show();
			}
		});
		
		endTimeEditTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				timePicker = new TimePickerDialog(SetHistoryTimeActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// An end time is padded with 59 seconds, so the chosen minute is included
						// in full, for example "09:05:59".
						endTimeEditTime.setShowText(String.format(TIME_FORMAT, hourOfDay, minute, 59));
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);  
				timePicker.show(); 
			}
		});	
		// This assignment must stay inside onCreate, before any listener can fire.
		calendar = Calendar.getInstance();
		mDateAndTime = new StringBuffer();
		mDateAndTime.delete(0, mDateAndTime.length());
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The result is "date time", for example "yyyy-MM-dd 09:05:00" in shape, matching
				// the preset values.
				String startTime = String.format(DATE_TIME_FORMAT, startTimeEditDate.getShowText(), startTimeEditTime.getShowText());
				String endTime = String.format(DATE_TIME_FORMAT, endTimeEditDate.getShowText(), endTimeEditTime.getShowText());
				// Text comparison works here because both strings have the same fixed-width
				// layout. A start equal to the end is accepted.
				if (startTime.compareTo(endTime) > 0) {
					Toast.makeText(SetHistoryTimeActivity.this, R.string.search_path_start_time_not_after_end_time, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent();
					// Extras are attached only for the path screen; the start and end strings and
					// the map state use the same keys that this screen reads in onCreate.
					if ("HistoryPathActivity".equalsIgnoreCase(jumpToActivity)) {
						intent.setClass(SetHistoryTimeActivity.this, HistoryPathActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("startTime", startTime);
						bundle.putString("endTime", endTime);
						bundle.putString("cuuserid", cUserid);
						bundle.putDouble("mapcenterLat", mapCenterPoint.latitude);
						bundle.putDouble("mapcenterLng", mapCenterPoint.longitude);
						bundle.putFloat("mapZoom", mapZoomLevel);
						intent.putExtras(bundle);
					}
					// This screen closes after forwarding, so going back from the target screen
					// skips it.
					startActivity(intent);
					finish();
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// The hardware back key goes through the same handler as the header back icon, which just
		// finishes the screen.
		btnBack.performClick();
	}
}
