/*
 * Sets up process-wide services when the app process starts (map SDK, Volley request queue, crash
 * logging, sharing SDK, push) and writes two logo PNGs that share features read by path. It also
 * holds in-memory state that screens read and write through getInstance(): server address, IMEI,
 * login info, member lists and flags. Member nicknames and head images are saved in two
 * SharedPreferences files, "nikename" and "headimg". Both use keys built from a zero-padded index
 * and are read back sorted by key. Lookup helpers map an integer tag or a Chinese weather name to
 * a drawable id, falling back to the first entry when nothing matches.
 */
package com.brivono;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.baidu.mapapi.SDKInitializer;
import com.torrelia.location.R;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.process.ResponseMonitorUserApp.MonitorUser;
import com.brivono.process.ResponseSearchChildUserApp.ChildUser;
import com.brivono.util.CrashLogClass;
import com.brivono.util.Utils;
import com.brivono.xmpp.MyXmppManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

//定义应用程序类继承Application类 
public class LocationApplication extends Application {
	private static final String TAG = "LocationApplication";
	//存储单例对象
	private static LocationApplication mInstance = null; 
	public  boolean m_bKeyRight = true;	//百度验证key是否正确
	public RequestQueue reqQueue;
	//服务器地址
	private String severIP;
	//IMEI码
	private String imei;
	//保存图片名称
	private static final String FILE_NAME="pic.png";
	private static final String FILE_NAME_WX="wx.png";
	/**
	 * Absolute path of the app-logo PNG written by initImagePath(); it is null before onCreate and
	 * also null if writing either PNG failed.
	 */
	public String TEST_IMAGE=null;
	public String TEST_IMAGE_WX=null;
	/**
	 * Upper bound shared by the four head-image lookups; each of their arrays has 19 entries
	 * (indices 0–18), so a tag of 19 passes this bound and is caught by the length check instead.
	 */
	public int headImgNum=19;
	// 监护人数量
	public int moniNum = 0;
	// 成员数量
	public int memberNum = 2;
	//当前已建群成员数
	public int allMemberNum = 1;
	//家人位置刷新标志
	public  boolean allmemberRefrehTag=false;
	//分享位置标志
	public boolean bShare = false;

	//资费提示内容和日期
	public String chargeTip =null;
	//当前城市
	public  String curCityName=null;

	//bean类
	private LoginResponseUserInfo userinfo = new LoginResponseUserInfo();
	/**
	 * readNikeName() clears and refills this same list object, so a list returned by an earlier
	 * read changes with the next read.
	 */
	private List<String> nikeNameBuffer = new ArrayList<String>();
	private List<String> headImgBuffer = new ArrayList<String>();
	private List<String> checkBuffer = new ArrayList<String>();
	//监护人信息寄存
	private List<MonitorUser> monitorUsersBuffer = new ArrayList<MonitorUser>();
	//所有人员的年龄和简介数据寄存
	private List<ChildUser> allMember;
	//当前资费过期提示内容
	private String chargeTipContent=null;

	public MyXmppManager xmppManager;
	//轨迹绘制单次绘制点的标志
	private boolean bPathRail=true;


	/**
	 * Returns the instance stored by onCreate; a call made before onCreate has run builds a plain
	 * object through the constructor, which has no base context for the preference or file methods
	 * below.
	 */
	public static LocationApplication getInstance(){
		if (mInstance == null) {
			mInstance = new LocationApplication();
		}
		return mInstance;
	}

	@Override
	public void onCreate() {
		// 在使用 SDK各组间之前初始化 context信息，传入 ApplicationContext
		super.onCreate();
		Log.d(TAG, "应用创建");
		// Stored first, so any getInstance() call made during the SDK setup below already gets the
		// framework's instance.
		mInstance = this;
		SDKInitializer.initialize(this);
		// One request queue for the whole process; callers add their requests to reqQueue instead
		// of building their own queue.
		reqQueue = Volley.newRequestQueue(getApplicationContext());
		//错误日志的捕捉
		CrashLogClass crashLog = CrashLogClass.getInstance();
		crashLog.init(getApplicationContext());

		initEngineManager(this);

		//sharesdk初始化
		ShareSDK.initSDK(this);
		//极光推送初始化
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		initImagePath();
	}
	//设置极光推送的标签
	public void initJPushTag(String mainAccount){
		String alias=null;
        // The tag set holds only the given main account, and the alias is passed as null.
        Set<String> tags= new HashSet<String>();
        tags.add(mainAccount);
        JPushInterface.setAliasAndTags(getApplicationContext(), alias, tags);

	}
	private void initImagePath(){

		// Any failure below, including a missing resource or an I/O error, lands in the catch,
		// which leaves both paths null, so users of TEST_IMAGE must check for null.
		try{
			String packegeName = "com.torrelia.location";
			// Uses external storage when it is mounted and its root exists, otherwise the internal
			// files directory; both give <root>/<package folder>/pic.png and wx.png.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())&&
					Environment.getExternalStorageDirectory().exists()){
				TEST_IMAGE = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator
						+packegeName+File.separator+FILE_NAME;
				TEST_IMAGE_WX = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator
						+packegeName+File.separator+FILE_NAME_WX;
			}else{
				TEST_IMAGE = getFilesDir().getAbsolutePath()+File.separator+
						packegeName+File.separator+FILE_NAME;
				TEST_IMAGE_WX = getFilesDir().getAbsolutePath()+File.separator+
						packegeName+File.separator+FILE_NAME_WX;
			}
			File file = new File(TEST_IMAGE);
			// The logo is written only when the file is absent, so later launches reuse the
			// existing file even if the drawable changes.
			if (!file.exists()) {
				// Creates the shared parent folder; the wx.png branch below calls no mkdirs and
				// relies on this folder already existing.
				file.getParentFile().mkdirs();
				file.createNewFile();
				Bitmap pic = BitmapFactory.decodeResource(
						getResources(), R.drawable.icon_app_logo);
				FileOutputStream fos = new FileOutputStream(file);
				// PNG is lossless, so the quality argument (100 here, 50 below) does not change
				// the output.
				pic.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
			}
			//微信分享用文件初始化
			File filewx = new File(TEST_IMAGE_WX);
			if (!filewx.exists()) {
				filewx.createNewFile();
				Bitmap picwx = BitmapFactory.decodeResource(
						getResources(), R.drawable.icon_wxfx_logo);
				FileOutputStream fos = new FileOutputStream(filewx);
				picwx.compress(Bitmap.CompressFormat.PNG, 50, fos);
				fos.flush();
				fos.close();
			}
		}catch(Throwable t){
			t.printStackTrace();
			TEST_IMAGE = null;
			TEST_IMAGE_WX = null;
		}
	}

	/**
	 * Stops the sharing SDK only when the garbage collector finalizes this object, which the
	 * runtime does not guarantee.
	 */
	@Override
	protected void finalize() throws Throwable {
		Log.d(TAG, "finalize() throws Throwable");
		ShareSDK.stopSDK(this);
		destroyEngineManger();
		super.finalize();
	}
	public String getSeverIP() {
		return severIP;
	}

	public void setSeverIP(String severIP) {
		this.severIP = severIP;
	}

	public String getIMEI() {
		return imei;
	}

	public void setIMEI(String imei) {
		this.imei = imei;
	}
	public LoginResponseUserInfo getResponseUserinfo() {
		return userinfo;
	}

	public void setResponseUserinfo(LoginResponseUserInfo userinfo) {
		this.userinfo = userinfo;
	}
	//获取绘制轨迹点标志
	public boolean getPathRailTag(){
		return bPathRail;
	}
	//设置绘制轨迹单词点的标志
	public void setPathRailTag(boolean btag){
		this.bPathRail=btag;
	}
	//临时保存成员和昵称和头像
	public void setChildNikeNames(List<String> nikename){
		nikeNameBuffer = nikename;
	}
	public List<String> getNikeNames(){
		return nikeNameBuffer;
	}
	//保存成员的昵称
	public void saveNikeName(List<String> nikename){
		// Writes the whole list: clearing first means a shorter list leaves no stale higher-index
		// keys behind.
		SharedPreferences spNike = getApplicationContext().getSharedPreferences("nikename", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spNike.edit();
		// Entries left from an earlier, longer list are removed first.
		editor.clear();
		for (int i = 0; i < nikename.size(); i++) {
			// Keys are zero-padded to two digits: index 3 becomes "成员03", and index 100 becomes
			// "成员100".
			editor.putString(String.format("成员%02d", i), nikename.get(i));
		}
		editor.commit();
	}

	/**
	 * Values come back in key order, which matches index order for indices 0–99; a key such as
	 * 成员100 sorts between 成员10 and 成员11. After delNikeName(1) on three entries, this returns two,
	 * and the old index-2 name is now at position 1.
	 */
	public List<String> readNikeName() {
		if (this.nikeNameBuffer != null) {
			this.nikeNameBuffer.clear();
		}

		SharedPreferences spNike = getApplicationContext().getSharedPreferences("nikename", Context.MODE_PRIVATE);
		// In key order, which is the saved order.
		Map<String, ?> allConten = new TreeMap<String, Object>(spNike.getAll());
		for (Map.Entry<String, ?> entry : allConten.entrySet()) {
			this.nikeNameBuffer.add(entry.getValue().toString());
		}
		return this.nikeNameBuffer;
	}

	/**
	 * Overwrites the key for this index, or adds it if absent; other entries are not renumbered.
	 */
	public void updateNikeName(int index, String nikename) {
		SharedPreferences spNike = getApplicationContext().getSharedPreferences("nikename", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spNike.edit();
		editor.putString(String.format("成员%02d", index), nikename);
		editor.commit();
	}
	
	public void delNikeName(int index){
		SharedPreferences spNike = getApplicationContext().getSharedPreferences("nikename", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spNike.edit();
		editor.remove(String.format("成员%02d", index));
		editor.commit();
	}
	
	//保存成员的头像
	public void saveHeadImg(List<String> headimg) {
		SharedPreferences spHead = getApplicationContext().getSharedPreferences("headimg", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spHead.edit();
		editor.clear();
		for (int i = 0; i < headimg.size(); i++) {
			editor.putString(String.format("成员%02d", i), headimg.get(i));
		}
		editor.commit();
	}

	public List<String> readAllHeadImg() {
		if (this.headImgBuffer != null) {
			this.headImgBuffer.clear();
		}
		SharedPreferences spHead = getApplicationContext().getSharedPreferences("headimg", Context.MODE_PRIVATE);
		Map<String, ?> allConten = new TreeMap<String, Object>(spHead.getAll());
		for (Map.Entry<String, ?> entry : allConten.entrySet()) {
			headImgBuffer.add(entry.getValue().toString());
		}
		return this.headImgBuffer;
	}

	public void updateHeadImg(int index, String img) {
		SharedPreferences spHead = getApplicationContext().getSharedPreferences("headimg", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spHead.edit();
		editor.putString(String.format("成员%02d", index), img);
		editor.commit();
	}
	
	public void delHeadImg(int index){
		SharedPreferences spHead = getApplicationContext().getSharedPreferences("headimg", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spHead.edit();
		editor.remove(String.format("成员%02d", index));
		editor.commit();
	}
	
	// 头像选择标志
	public List<String> readAllCheck() {
		return null;
	}
	
	public void updateCheck(int check){
	}

	//监护人信息保存
	public void setMonitorUserInfo(List<MonitorUser> monitor){
		this.monitorUsersBuffer = monitor;
	}
	public List<MonitorUser> getMonitorUsersInfo(){
		return this.monitorUsersBuffer;
	}

	//大家庭人员信息存储
	public void setAllMemberNum(List<ChildUser> allmember){
		// The list must be non-null; both the count and the stored list come from it.
		this.allMemberNum = allmember.size();
		allMember = allmember;
	}
	/**
	 * Returns the stored list itself, not a count; it is null until setAllMemberNum is called.
	 */
	public List<ChildUser> getAllMemberNum(){
		return allMember;
	}
	
	//获取标志所对应的头像index
	public int getHeadImgmenuIndex(int checkTag){
		int[] menuarray={R.drawable.headdefaultmenu,R.drawable.headmeungreen01,R.drawable.headmeungreen02,
				R.drawable.headmeungreen03,R.drawable.headmeungreen04,R.drawable.headmeungreen05,R.drawable.headmeungreen06,
				R.drawable.headmeungreen07,R.drawable.headmeungreen08,R.drawable.headmeungreen09,R.drawable.headmenured01,
				R.drawable.headmenured02,R.drawable.headmenured03,R.drawable.headmenured04,R.drawable.headmenured05,
				R.drawable.headmenured06,R.drawable.headmenured07,R.drawable.headmenured08,R.drawable.headmenured09};
		// Any tag outside 0–18 falls back to index 0: for example, -1 and 25 both return the
		// default menu image.
		if (checkTag <0 || checkTag> headImgNum || checkTag >= menuarray.length){
			return menuarray[0];
		}
		return menuarray[checkTag];
	}
	
	public int getHeadImgIndex(int checkTag){
		int[] imgarray={R.drawable.headdefaultimg,R.drawable.headimggreen01,R.drawable.headimggreen02,
				R.drawable.headimggreen03,R.drawable.headimggreen04,R.drawable.headimggreen05,R.drawable.headimggreen06,
				R.drawable.headimggreen07,R.drawable.headimggreen08,R.drawable.headimggreen09,R.drawable.headimgred01,
				R.drawable.headimgred02,R.drawable.headimgred03,R.drawable.headimgred04,R.drawable.headimgred05,
				R.drawable.headimgred06,R.drawable.headimgred07,R.drawable.headimgred08,R.drawable.headimgred09};
		if (checkTag <0 || checkTag> headImgNum || checkTag >= imgarray.length){
			return imgarray[0];
		}
		return imgarray[checkTag];
	}

	public int getHeadImgMapIndex(int checkTag){
		int[] mapimgArray={R.drawable.headdefaultmap,R.drawable.headmapgreen01,R.drawable.headmapgreen02,
				R.drawable.headmapgreen03,R.drawable.headmapgreen04,R.drawable.headmapgreen05,R.drawable.headmapgreen06,
				R.drawable.headmapgreen07,R.drawable.headmapgreen08,R.drawable.headmapgreen09,R.drawable.headmapred01,
				R.drawable.headmapred02,R.drawable.headmapred03,R.drawable.headmapred04,R.drawable.headmapred05,
				R.drawable.headmapred06,R.drawable.headmapred07,R.drawable.headmapred08,R.drawable.headmapred09};
		if (checkTag <0 || checkTag> headImgNum || checkTag >= mapimgArray.length){
			return mapimgArray[0];
		}
		return mapimgArray[checkTag];

	}

	public int getHeadImgMapTagIndex(int checkTag){
		int[] mapimgArray={R.drawable.locmapheadgreenfault,R.drawable.locmapgreen01,R.drawable.locmapgreen02,
				R.drawable.locmapgreen03,R.drawable.locmapgreen04,R.drawable.locmapgreen05,R.drawable.locmapgreen06,
				R.drawable.locmapgreen07,R.drawable.locmapgreen08,R.drawable.locmapgreen09,R.drawable.locmapred01,
				R.drawable.locmapred02,R.drawable.locmapred03,R.drawable.locmapred04,R.drawable.locmapred05,
				R.drawable.locmapred06,R.drawable.locmapred07,R.drawable.locmapred08,R.drawable.locmapred09};
		if (checkTag <0 || checkTag> headImgNum || checkTag >= mapimgArray.length){
			return mapimgArray[0];
		}
		return mapimgArray[checkTag];

	}


	public int getWeatherIcon(int iconIndex){
		int[] weatherimgNameid={R.drawable.clear,R.drawable.cloudy,R.drawable.overcast,
				R.drawable.fog,R.drawable.showers,R.drawable.thunderstorm,R.drawable.rainandsnow,
				R.drawable.lightrain,R.drawable.scatteredsnow,R.drawable.flurries,R.drawable.icesnow
				,R.drawable.snow,R.drawable.icy};
		// The array holds 13 icons (indices 0–12); an index of 13 passes the first bound and is
		// caught by the length check, returning the clear icon.
		if (iconIndex <0 || iconIndex> 13 || iconIndex >= weatherimgNameid.length){
			return weatherimgNameid[0];
		}
		return weatherimgNameid[iconIndex];
	}

	public void saveWeatherInfo(Map<String,String> map,String city){

		// Each city gets its own preference file; a key missing from the map is written as null,
		// which SharedPreferences treats as removing that key.
		String[] nodes = new String[]{
				"tgd1","status1","status2","temperature1","temperature2","direction1","zwx_s","chy_l","xcz_l","yd_l","savedate_weather"};
		SharedPreferences spWeather = getApplicationContext().getSharedPreferences(city, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spWeather.edit();
		for (int i = 0; i < nodes.length; i++) {
			editor.putString(nodes[i], map.get(nodes[i]));
		}
		editor.commit();
	}

	/**
	 * Reads back only the "status1" field: it returns null for an empty city and "" when nothing
	 * has been saved for that city.
	 */
	public String readWeaterInfo(String city){
		if(Utils.StringIsEmpty(city)){
			return null;
		}
		SharedPreferences spWeather = getApplicationContext().getSharedPreferences(city, Context.MODE_PRIVATE);
		return spWeather.getString("status1","");
	}

	public String getExpTipContent(){
		return chargeTipContent;
	}
	public void setExpTipContent(String tip){
		this.chargeTipContent=tip;
	}

	//知道图标文件名的情况下输出图标文件id
	public int getWeatherImgNameFromString(String nameWeather){
		String[] weatherName={"晴","多云","阴","雾","阵雨","雷阵雨","雨夹雪","小雨","阵雪","小雪","中雪","大雪","暴雪"};
		int[] weatherimgNameid={R.drawable.clear,R.drawable.cloudy,R.drawable.overcast,
				R.drawable.fog,R.drawable.showers,R.drawable.thunderstorm,R.drawable.rainandsnow,
				R.drawable.lightrain,R.drawable.scatteredsnow,R.drawable.flurries,R.drawable.icesnow
				,R.drawable.snow,R.drawable.icy};
		int imgName = weatherimgNameid[0];
		if(Utils.StringIsEmpty(nameWeather)) return imgName;
		if (nameWeather.equalsIgnoreCase("中雨") || nameWeather.equalsIgnoreCase("大雨")){
			imgName = R.drawable.rain;
		}

		if (nameWeather.equalsIgnoreCase("暴雨") || nameWeather.equalsIgnoreCase("大暴雨") || nameWeather.equalsIgnoreCase("特大暴雨")){
			imgName = R.drawable.storm;
		}


		int numWeather = weatherName.length;
		for(int i=0;i<numWeather;i++){
			if (nameWeather.equalsIgnoreCase(weatherName[i])) {
				imgName = weatherimgNameid[i];
				break;
			}
		}
		return imgName;
	}

	public void initEngineManager(Context context) {
	}

	private void destroyEngineManger() {
	}

	/**
	 * Reloads both preference files, which also refills both buffers. Three saved images and three
	 * names give memberNum 3; two images and one name, or one of each, give 1.
	 */
	public void initMemberNum(){
		int headNum = readAllHeadImg().size();
		int nikeNum = readNikeName().size();
		if(headNum==nikeNum && headNum>1){
			memberNum = headNum;
		}else{
			memberNum = 1;
		}
	}
}
