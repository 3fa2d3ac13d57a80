/*
 * Shows a city's weather: current conditions, four daily tip indexes and a three-day forecast.
 * onCreate binds the views through initFindView, shows a progress bar and starts a worker thread
 * that runs weather(). weather() fetches one XML document per day and stores the parsed key/value
 * maps in the fields weaMap, twoMap and threeMap. When weather() returns, the thread posts
 * GET_WEATHER_INFO_SUCCESSFUL to mHandler. On the main thread, mHandler hides the bar and copies
 * each map into its block of views through the three setWeatherInfo methods.
 */
package com.brivono.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.PropertiesUtil;
import com.brivono.util.Utils;
import com.brivono.util.XmlParser;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class WeatherActivity extends Activity{
	private final static String TAG = "WeatherActivity";

	// 标题栏
	private TextView txtTitle;
	private ImageView btnBack;
	/**
	 * Application singleton; it holds the logged-in user info and receives today's weather map
	 * through saveWeatherInfo.
	 */
	private LocationApplication locapplication;

	/**重写返回按钮*/
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather_info);
		
		locapplication=LocationApplication.getInstance();
		// When the application singleton has no user info, it is reloaded from stored preferences
		// and put back, so the shared state is filled before this screen uses it.
		if(locapplication.getResponseUserinfo() == null) {
			LoginResponseUserInfo userInfo =  PreferenceUtil.getInstance(WeatherActivity.this).getUpModelInfo();
			locapplication.setResponseUserinfo(userInfo);
		}
		
	txtTitle = (TextView) findViewById(R.id.id_activity_title_header_title_txt);
	btnBack=(ImageView)findViewById(R.id.id_activity_title_header_back);
	txtTitle.setText(R.string.more_weather_info_title);
	btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The header back icon closes the screen, the same as the system back key.
				WeatherActivity.this.finish();
				
			}
		});

	// Replaces the "重庆" default in the field initializer with the caller's extra; if the intent
	// lacks "city", getStringExtra returns null and that null is stored.
	mcity = getIntent().getStringExtra("city");
	waitbar = (ProgressBar)findViewById(R.id.id_weather_info_bar);
	waitbar.setVisibility(View.VISIBLE);
	// Views are bound here, before the worker starts, so every view field is set before the
	// handler can receive its message.
	initFindView();
	// The network requests run off the main thread. The message is sent after weather() returns
	// whatever it found, so the handler also runs when nothing was fetched.
	new Thread() {
        @Override
        public void run() {	
        	weather(mcity);
        	Message m = new Message();
			m.what = GET_WEATHER_INFO_SUCCESSFUL;
			mHandler.sendMessage(m);
        }
	}.start();
	}
	
	
	private LinearLayout OneLayout;//一天天气预测
	private LinearLayout TwoLayout;//一天天气预测
	private LinearLayout threeLayout;//一天天气预测
	private RelativeLayout rayLayout;//今日天气详情的UI
	private RelativeLayout clotheLayout;
	private RelativeLayout carLayout;
	private RelativeLayout sportLayout;
	
	private ImageView ivTitle;//顶部天气的
	private ImageView ivOne;
	private ImageView ivTwo;
	private ImageView ivThree;
	private ImageView ivRays;//紫外线指数的
	private ImageView ivClothe;//穿衣指数
	private ImageView ivCar;//洗车指数
	private ImageView ivSports;//运动指数
	
	private TextView tvTitleCity;//顶部的天气栏
	private TextView tvTitleTemper;
	private TextView tvTitleContent;
	
	
	private TextView tvRays;//日常生活小贴士指数的
	private TextView tvClothe;
	private TextView tvCar;
	private TextView tvSports;
	
	private TextView tvRaysTitle;//日常生活小贴士指数字体的
	private TextView tvClotheTitle;
	private TextView tvCarTitle;
	private TextView tvSportsTitle;
	
	private TextView tvOneDaTe;//今天天气预测的日期
	private TextView tvOneDayState;//白天天气--日历界面
	private TextView tvOneNightState;//晚上天气-日历界面
	private TextView tvOneTemperStart;//气温最小值
	private TextView tvOneTemperEnd;//气温最大值
	private TextView tvOneWind;//风向

	private TextView tvTwoDaTe;//明天天气预测的日期
	private TextView tvTwoDayState;//白天天气--日历界面
	private TextView tvTwoNightState;//晚上天气-日历界面
	private TextView tvTwoTemperStart;
	private TextView tvTwoTemperEnd;
	private TextView tvTwoWind;

	private TextView tvThreeDaTe;//后天天气预测的日期
	private TextView tvThreeDayState;//白天天气--日历界面
	private TextView tvThreeNightState;//晚上天气-日历界面
	private TextView tvThreeTemperStart;
	private TextView tvThreeTemperEnd;
	private TextView tvThreeWind;
	
	/**
	 * Message code shared by the worker thread and mHandler; only this value triggers filling the
	 * views.
	 */
	private final int GET_WEATHER_INFO_SUCCESSFUL = 7;
	ProgressBar waitbar;
	
	/**
	 * The three forecast blocks share one set of child ids, and so do the four index blocks. Each
	 * child is therefore looked up inside its own parent layout; a lookup on the activity would
	 * return the same first match for every block.
	 */
	private void initFindView(){
		
		OneLayout = (LinearLayout)findViewById(R.id.id_weather_info_one);//第一天的预测
		TwoLayout = (LinearLayout)findViewById(R.id.id_weather_info_two);//第二天的预测
		threeLayout = (LinearLayout)findViewById(R.id.id_weather_info_three);//第三天的预测
		
		rayLayout = (RelativeLayout)findViewById(R.id.id_weather_today_rays);//紫外线指数
		clotheLayout = (RelativeLayout)findViewById(R.id.id_weather_today_clothe);//穿衣指数
		carLayout = (RelativeLayout)findViewById(R.id.id_weather_today_car);//洗车指数
		sportLayout = (RelativeLayout)findViewById(R.id.id_weather_today_sports);//运动指数
		
		ivTitle = (ImageView)findViewById(R.id.id_weather_img_title);//照片
		
		ivRays = (ImageView)rayLayout.findViewById(R.id.id_weather_info_today_img);//紫外线指数的图片
		ivClothe = (ImageView)clotheLayout.findViewById(R.id.id_weather_info_today_img);
		ivCar = (ImageView)carLayout.findViewById(R.id.id_weather_info_today_img);
		ivSports = (ImageView)sportLayout.findViewById(R.id.id_weather_info_today_img);
		
		ivOne = (ImageView)OneLayout.findViewById(R.id.id_weather_info_three_day_one_weather_img);//天气照片
		ivTwo = (ImageView)TwoLayout.findViewById(R.id.id_weather_info_three_day_one_weather_img);
		ivThree = (ImageView)threeLayout.findViewById(R.id.id_weather_info_three_day_one_weather_img);
		
		//顶部天气
		tvTitleTemper = (TextView)findViewById(R.id.id_weather_txt_title_temper);//攝氏度
		tvTitleContent = (TextView)findViewById(R.id.id_weather_txt_title_weather);//天气现象
		tvTitleCity = (TextView)findViewById(R.id.id_weather_txt_title_city);//城市
		//小贴士文字说明
		tvRays = (TextView)rayLayout.findViewById(R.id.id_weather_info_today_ultrarays_content);//紫外线文字
		tvClothe = (TextView)clotheLayout.findViewById(R.id.id_weather_info_today_ultrarays_content);//穿衣
		tvCar = (TextView)carLayout.findViewById(R.id.id_weather_info_today_ultrarays_content);
		tvSports = (TextView)sportLayout.findViewById(R.id.id_weather_info_today_ultrarays_content);

		//小贴士指数文字
		tvRaysTitle = (TextView)rayLayout.findViewById(R.id.id_weather_info_today_ultrarays_title);//紫外线文字
		tvClotheTitle = (TextView)clotheLayout.findViewById(R.id.id_weather_info_today_ultrarays_title);//穿衣
		tvCarTitle = (TextView)carLayout.findViewById(R.id.id_weather_info_today_ultrarays_title);//洗车
		tvSportsTitle = (TextView)sportLayout.findViewById(R.id.id_weather_info_today_ultrarays_title);//运动
		
		//第一天的天气预测
		tvOneDaTe = (TextView)OneLayout.findViewById(R.id.id_weather_info_three_day_one_date);//日期
		tvOneDayState = (TextView)OneLayout.findViewById(R.id.id_weather_info_three_day_one_weather_day_txt_mete);//白天天气
		tvOneNightState = (TextView)OneLayout.findViewById(R.id.id_weather_info_three_day_one_weather_night_txt_mete);//夜晚天气
		tvOneTemperStart = (TextView)OneLayout.findViewById(R.id.id_weather_info_three_day_one_weather_range_start_num);//开始温度
		tvOneTemperEnd = (TextView)OneLayout.findViewById(R.id.id_weather_info_three_day_one_weather_range_end_num);//结束温度
		tvOneWind = (TextView)OneLayout.findViewById(R.id.id_weather_info_three_day_one_weather_wind);//风力

		//第二天的天气预测
		tvTwoDaTe = (TextView)TwoLayout.findViewById(R.id.id_weather_info_three_day_one_date);//日期
		tvTwoDayState = (TextView)TwoLayout.findViewById(R.id.id_weather_info_three_day_one_weather_day_txt_mete);//白天天气
		tvTwoNightState = (TextView)TwoLayout.findViewById(R.id.id_weather_info_three_day_one_weather_night_txt_mete);//夜晚天气
		tvTwoTemperStart = (TextView)TwoLayout.findViewById(R.id.id_weather_info_three_day_one_weather_range_start_num);//开始温度
		tvTwoTemperEnd = (TextView)TwoLayout.findViewById(R.id.id_weather_info_three_day_one_weather_range_end_num);//结束温度
		tvTwoWind = (TextView)TwoLayout.findViewById(R.id.id_weather_info_three_day_one_weather_wind);//风力
	
		//第三天的天气预测
		tvThreeDaTe = (TextView)threeLayout.findViewById(R.id.id_weather_info_three_day_one_date);//日期
		tvThreeDayState = (TextView)threeLayout.findViewById(R.id.id_weather_info_three_day_one_weather_day_txt_mete);//白天天气
		tvThreeNightState = (TextView)threeLayout.findViewById(R.id.id_weather_info_three_day_one_weather_night_txt_mete);//夜晚天气
		tvThreeTemperStart = (TextView)threeLayout.findViewById(R.id.id_weather_info_three_day_one_weather_range_start_num);//开始温度
		tvThreeTemperEnd = (TextView)threeLayout.findViewById(R.id.id_weather_info_three_day_one_weather_range_end_num);//结束温度
		tvThreeWind = (TextView)threeLayout.findViewById(R.id.id_weather_info_three_day_one_weather_wind);//风力        

		// The titles and icons of the four index blocks are fixed here; only their content text
		// depends on the fetched data.
		tvRaysTitle.setText("紫外线指数");
		tvClotheTitle.setText("穿衣指数");
		tvCarTitle.setText("洗车指数");
		tvSportsTitle.setText("运动指数");
		
		ivRays.setImageResource(R.drawable.weatherultrarays);
		ivClothe.setImageResource(R.drawable.weatherclothe);
		ivCar.setImageResource(R.drawable.weathercarwash);
		ivSports.setImageResource(R.drawable.weathersports);
	}
	
	/**
	 * Created during field initialization on the main thread, so the handler runs there and can
	 * touch views. The setters skip a null map: if day 0 returned nothing, twoMap and threeMap
	 * were never assigned and those two blocks keep their layout defaults.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_WEATHER_INFO_SUCCESSFUL:
				waitbar.setVisibility(View.GONE);
				setWeatherInfo(weaMap);
				setWeatherInfoTwo(twoMap);
				setWeatherInfoThree(threeMap);
				
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Written by the worker thread in weather() and read by mHandler only after the worker's
	 * message arrives.
	 */
	private Map<String, String> weaMap;
	private Map<String, String> twoMap;
	private Map<String, String> threeMap;
	
	
	String mcity = "重庆";
	/**
	 * Runs on the worker thread. The key arrays decide which XML nodes XmlParser extracts. Day 0
	 * asks for eleven keys, including the current temperature and the four index texts. Days 1 and
	 * 2 ask only for the six forecast keys.
	 */
	public void weather(String city){
		if(!Utils.StringIsEmpty(city)){
		
			String []nodes = new String []{
				"tgd1",//温度
				"status1",//天气现象一
				"status2",//天气现象二
				"temperature1",//气温一
				"temperature2",//气温二
				"direction1",//风向
				"zwx_s",//紫外线
				"chy_l",//穿衣指数
				"xcz_l",//洗车指数
				"yd_l",//运动指数
				"savedate_weather"//日期
				};//能取到的数据
			
			String []nodestwo = new String []{
					"status1",
					"status2",
					"temperature1",//气温一
					"temperature2",//气温二
					"direction1",//风向
					"savedate_weather"//日期
			};
		String encodeCity = null;
		try {
			// The city name is percent-encoded from its GB2312 bytes. Each Chinese character takes
			// two bytes, so "重庆" becomes four %XX pairs.
			encodeCity = URLEncoder.encode(city, "gb2312");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			int day =0;//0是今天，1是明天，2是后天
			// The base address comes from PropertiesUtil, and only the trailing day value changes
			// between requests. For example, base?city=<encoded>&day=0 requests today, and day=1
			// and day=2 request the next two days.
			String weatherUrl = PropertiesUtil.getInstance(this).getWeather()+"?city="+encodeCity+"&day=";
			String url2 = weatherUrl+day;
			URL url = new URL(url2);
			XmlParser xml = new XmlParser(url);
			weaMap = xml.getValue(nodes);
			boolean bEmpty;
			bEmpty = weaMap.isEmpty();
			
			// An empty map for day 0 means the service has no data for this city. The toast is
			// posted with runOnUiThread because this code runs on the worker thread. Days 1 and 2
			// are then not requested.
			if(bEmpty){
				// 在后台线程中调用，Toast需在UI线程显示
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(WeatherActivity.this, "暂无该城市天气信息!", Toast.LENGTH_LONG).show();
					}
				});
			}else{
				// Today's map is stored in the application together with the city name, so other
				// screens can read the same data without fetching it again.
				locapplication.saveWeatherInfo(weaMap, city); // 地图标注的天气图标用同一份数据
				day=1;
				url2 = weatherUrl+day;
				URL urltwo = new URL(url2);
				XmlParser xmltwo = new XmlParser(urltwo);
				twoMap = xmltwo.getValue(nodestwo);
				
				day=2;
				url2 = weatherUrl+day;
				URL urlthree = new URL(url2);
				XmlParser xmlthree = new XmlParser(urlthree);
				threeMap = xmlthree.getValue(nodestwo);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		}
	}
	
	private void setWeatherInfo(Map<String, String> map){

		if(map!= null){
			// The key order must match weather()'s day-0 array, because values are read by index.
			// Index 0 is tgd1 (header temperature), 1 and 2 are the two status texts, 3 and 4 are
			// the temperatures, 5 is the wind, 6 to 9 are the four index texts, and 10 is the
			// date.
			String []nodes = new String []{
					"tgd1",
					"status1",
					"status2",
					"temperature1",//气温一
					"temperature2",//气温二
					"direction1",//风向
					"zwx_s",//紫外线
					"chy_l",//穿衣指数
					"xcz_l",//洗车指数
					"yd_l",//运动指数
					"savedate_weather"//日期
					};//能取到的数据

			//获取到的数据信息

			String weaName = map.get(nodes[1]);
			// The first status text, status1, sets both the header icon and the day-one forecast
			// icon.
			ivTitle.setImageResource(getWeatherImgNameFromString(weaName));
			tvTitleTemper.setText(map.get(nodes[0]));
			tvTitleContent.setText(map.get(nodes[1]));
			tvTitleCity.setText(mcity);
			

			//紫外线支数	
			tvRays.setText(map.get(nodes[6]));
			tvClothe.setText(map.get(nodes[7]));
			tvCar.setText(map.get(nodes[8]));
			tvSports.setText(map.get(nodes[9]));

			String dateString = map.get(nodes[10]);
			// Offset 0 marks today; dateForamt reduces the stored date to a month and day label.
			tvOneDaTe.setText(dateForamt(dateString,0));
			ivOne.setImageResource(getWeatherImgNameFromString(weaName));
			tvOneDayState.setText(map.get(nodes[1]));
			tvOneNightState.setText(map.get(nodes[2]));
			tvOneTemperStart.setText(map.get(nodes[3]));
			tvOneTemperEnd.setText(map.get(nodes[4]));
			tvOneWind.setText(map.get(nodes[5]));
		}
	}
	
/**
 * Fills the second forecast block from twoMap. Its key array has six entries, so the indexes
 * differ from those in setWeatherInfo: 0 and 1 are the statuses and 5 is the date.
 */
private void  setWeatherInfoTwo(Map<String, String> map){
 
		if(map!= null){
			String []nodes = new String []{
					"status1",
					"status2",
					"temperature1",//气温一
					"temperature2",//气温二
					"direction1",//风向
					"savedate_weather"//日期
			};//能取到的数据

			String dateString = map.get(nodes[5]);
			// The icon for this block comes from status2, the text also shown as the night state,
			// whereas day one's icon uses status1.
			String weaName = map.get(nodes[1]);
			tvTwoDaTe.setText(dateForamt(dateString,1));
			ivTwo.setImageResource(getWeatherImgNameFromString(weaName));
			tvTwoDayState.setText(map.get(nodes[0]));
			tvTwoNightState.setText(map.get(nodes[1]));
			tvTwoTemperStart.setText(map.get(nodes[2]));
			tvTwoTemperEnd.setText(map.get(nodes[3]));
			tvTwoWind.setText(map.get(nodes[4]));
		
		}
	}
/**
 * Same mapping as setWeatherInfoTwo, applied to threeMap and the third forecast block, with offset
 * 2 passed to dateForamt.
 */
private void  setWeatherInfoThree(Map<String, String> map){
	 
	if(map!= null){
		String []nodes = new String []{
				"status1",
				"status2",
				"temperature1",//气温一
				"temperature2",//气温二
				"direction1",//风向
				"savedate_weather"//日期
				};//能取到的数据

		String dateString = map.get(nodes[5]);
		String weaName = map.get(nodes[1]);
		tvThreeDaTe.setText(dateForamt(dateString,2));
		ivThree.setImageResource(getWeatherImgNameFromString(weaName));
		tvThreeDayState.setText(map.get(nodes[0]));
		tvThreeNightState.setText(map.get(nodes[1]));
		tvThreeTemperStart.setText(map.get(nodes[2]));
		tvThreeTemperEnd.setText(map.get(nodes[3]));
		tvThreeWind.setText(map.get(nodes[4]));
	
			
		}
	}
	
	
	
	/**
	 * The month is the text between the first and the last '-', and the day is the text after the
	 * last '-'. Integer.valueOf drops leading zeros, so a value ending "-03-05" gives "3月5日". Days
	 * 0 to 2 all use this format, and any other day value returns "". A non-numeric part makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	private String dateForamt(String date,int day){
		String curdateString = "";
		if(!Utils.StringIsEmpty(date)){
			int start = date.indexOf("-");
			int end = date.lastIndexOf("-");
			String MM = date.subSequence(start+1, end).toString();
			String DD = date.substring(end+1);
			start = Integer.valueOf(MM);
			end = Integer.valueOf(DD);
			switch (day) {
			case 0://今天
				curdateString = start+"月"+end+"日";
				break;

			case 1://明天
				curdateString = start+"月"+end+"日";
				break;

			case 2://后天
				curdateString = start+"月"+end+"日";
				break;


			default:
				break;
			}
		}
		return curdateString;
	}
	
	/**
	 * 根据天气名称返回天气图片的id
	 */
	public int getWeatherImgNameFromString(String weather){
		// Maps a status text to a drawable id, and 0 is returned when nothing matches. "中雨" and
		// "大雨" map to rain2x, while "暴雨", "大暴雨" and "特大暴雨" map to storm2x. The loop then tries the
		// thirteen exact names; for example "小雨" is at index 7 and yields lightrain2x. The first
		// match ends the loop.
		int imgName = 0;
		String[] weatherName = {"晴","多云","阴","雾","阵雨","雷阵雨","雨夹雪","小雨","阵雪","小雪","中雪","大雪","暴雪"};
		String[] weatherimgName = {"clear","cloudy","overcast","fog","showers","thunderstorm","rainandsnow","lightrain",
				"scatteredsnow","flurries","icesnow","snow","icy",};
		int [] weatherimgNameid = {
				R.drawable.clear2x,R.drawable.cloudy2x,R.drawable.overcast2x,
				R.drawable.fog2x,R.drawable.showers2x,R.drawable.thunderstorm2x,
				R.drawable.rainandsnow2x,R.drawable.lightrain2x,R.drawable.scatteredsnow2x,
				R.drawable.flurries2x,R.drawable.icesnow2x,R.drawable.snow2x,R.drawable.icy2x
				
				};
		// An empty status text falls back to the first entry, clear2x.
		if(!Utils.StringIsEmpty(weather)){
			
		
		if(weather.equalsIgnoreCase("中雨") || weather.equalsIgnoreCase("大雨") ){
			imgName = R.drawable.rain2x;
		}
		if(weather.equalsIgnoreCase("暴雨")||weather.equalsIgnoreCase("大暴雨")||weather.equalsIgnoreCase("特大暴雨")){
			imgName = R.drawable.storm2x;
		}
		// The loop count comes from weatherimgName's length, so weatherName, weatherimgName and
		// weatherimgNameid must keep the same length and order.
		int numWeather = weatherimgName.length;
		for (int i = 0; i < numWeather; i++) {
			if(weather.equalsIgnoreCase(weatherName[i])){
				imgName = weatherimgNameid[i];
				break;
			}
		}
	}else{
		imgName = weatherimgNameid[0];
	}
		return imgName;
		
	}
}
