/*
 * Singleton wrapper over the private SharedPreferences file location_settings. getInstance binds
 * it to the application context; each getter reads one key with a fixed default, and each setter
 * writes and commits at once. Login credentials live under userid, password and autologin, while
 * the full login record is spread over separate um_-prefixed keys, so setUserId and setUpModelInfo
 * never overwrite each other.
 */
package com.brivono.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivono.date.LoginResponseUserInfo;
import com.brivono.date.UserIdAndPasswordInfo;

/**
 * The app's settings, in their own SharedPreferences file.
 */
public class PreferenceUtil {

	private static final String FILE = "location_settings";
	private static PreferenceUtil instance;
	private final Context appContext;
	private final SharedPreferences sp;

	private PreferenceUtil(Context appContext) {
		this.appContext = appContext;
		sp = appContext.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	public static synchronized PreferenceUtil getInstance(Context context) {
		// The application context is kept rather than an Activity, so the singleton does not hold
		// a screen alive. If getApplicationContext returns null, the given context is used
		// instead.
		Context app = context.getApplicationContext();
		if (app == null) {
			app = context;
		}
		// A different context from the one bound before makes a new instance instead of reusing
		// the old one.
		if (instance == null || instance.appContext != app) {
			instance = new PreferenceUtil(app);
		}
		return instance;
	}

	private void putString(String key, String value) {
		// commit() blocks until the write is done and returns whether it succeeded; that result is
		// ignored here.
		sp.edit().putString(key, value).commit();
	}

	private void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	/**
	 * Never null; fields are "" and autoLogin false until set.
	 */
	public UserIdAndPasswordInfo getUserId() {
		UserIdAndPasswordInfo info = new UserIdAndPasswordInfo();
		// Defaults of an empty userid and password and a false autologin make a fresh install read
		// as logged out.
		info.setUserid(sp.getString("userid", ""));
		info.setUserPassword(sp.getString("password", ""));
		info.setAutoLogin(sp.getBoolean("autologin", false));
		return info;
	}

	public void setUserId(UserIdAndPasswordInfo info) {
		// One editor and one commit write all three keys together, so a reader never sees a new
		// userid alongside an old password.
		sp.edit().putString("userid", info.getUserid())
				.putString("password", info.getUserPassword())
				.putBoolean("autologin", info.isAutoLogin()).commit();
	}

	/**
	 * Ends the session: autoLogin becomes false. userid and password stay so that the login
	 * screen can fill them in again.
	 */
	public void clearUserIdInfo() {
		putBoolean("autologin", false);
	}

	public String getServerIP() {
		return sp.getString("serverip", "");
	}

	public void setServerIP(String serverIP) {
		putString("serverip", serverIP);
	}

	public String getCurrentVersion() {
		return sp.getString("currentversion", "");
	}

	public void setCurrentVersion(String version) {
		putString("currentversion", version);
	}

	public String getSICode() {
		return sp.getString("sicode", "");
	}

	public void setSICode(String siCode) {
		putString("sicode", siCode);
	}

	public String getPhoneImei() {
		return sp.getString("phoneimei", "");
	}

	public void setPhoneImei(String imei) {
		putString("phoneimei", imei);
	}

	public boolean getFirstLaunch() {
		// Defaults to true, so a new install counts as its first launch until
		// setFirstLaunch(false) is called.
		return sp.getBoolean("firstlaunch", true);
	}

	public void setFirstLaunch(boolean first) {
		putBoolean("firstlaunch", first);
	}

	public boolean getFirstLaunchFamily() {
		return sp.getBoolean("firstlaunchfamily", true);
	}

	public boolean getGpsStatusShow() {
		return sp.getBoolean("gpsstatusshow", true);
	}

	public void setGpsStatusShow(boolean show) {
		putBoolean("gpsstatusshow", show);
	}

	public boolean getShareTag() {
		return sp.getBoolean("sharetag", false);
	}

	public void setShareTag(boolean tag) {
		putBoolean("sharetag", tag);
	}

	public void setPowerNightGap(String gap) {
		putString("powernightgap", gap);
	}

	/**
	 * The whole login record saved by setUpModelInfo. Never null; upmodel defaults to "1" and
	 * powermodelstatus to "0".
	 */
	public LoginResponseUserInfo getUpModelInfo() {
		LoginResponseUserInfo info = new LoginResponseUserInfo();
		// Unlike getUserId, missing keys come back as null here, apart from the two with explicit
		// defaults.
		info.setUserid(sp.getString("um_userid", null));
		info.setNikename(sp.getString("um_nikename", null));
		info.setTelephone(sp.getString("um_telephone", null));
		info.setMail(sp.getString("um_mail", null));
		info.setRoletype(sp.getString("um_roletype", null));
		info.setMonitorright(sp.getString("um_monitorright", null));
		info.setValiddate(sp.getString("um_validdate", null));
		info.setDatatype(sp.getString("um_datatype", null));
		info.setIsChat(sp.getString("um_ischat", null));
		info.setHeadImg(sp.getString("um_head", null));
		info.setUpmodel(sp.getString("um_upmodel", "1"));
		info.setUpmodeltime(sp.getString("um_upmodeltime", null));
		info.setPowermodelstatus(sp.getString("um_powermodelstatus", "0"));
		info.setChatDetail(sp.getString("um_chatdetail", null));
		return info;
	}

	public void setUpModelInfo(LoginResponseUserInfo info) {
		// All fields go in one batch. A null field is handed to putString, which SharedPreferences
		// treats as removing the key, so the next getUpModelInfo falls back to the default; for
		// example, a null upmodel reads back as "1".
		sp.edit().putString("um_userid", info.getUserid())
				.putString("um_nikename", info.getNikename())
				.putString("um_telephone", info.getTelephone())
				.putString("um_mail", info.getMail())
				.putString("um_roletype", info.getRoletype())
				.putString("um_monitorright", info.getMonitorright())
				.putString("um_validdate", info.getValiddate())
				.putString("um_datatype", info.getDatatype())
				.putString("um_ischat", info.getIsChat())
				.putString("um_head", info.getHeadImg())
				.putString("um_upmodel", info.getUpmodel())
				.putString("um_upmodeltime", info.getUpmodeltime())
				.putString("um_powermodelstatus", info.getPowermodelstatus())
				.putString("um_chatdetail", info.getChatDetail()).commit();
	}
}
