/*
 * Mutable holder for one day's weather as display strings: date, current, low and high
 * temperature, day and night conditions, wind, and ray, clothing, car-wash and sports advice.
 * Nothing is parsed or validated, so each value stays null until it is set.
 */
package com.brivono.date;

public class WeatherInfo {
	private String mCurDate;// 日期
	private String mCurTemper;// 当前温度
	private String mNightWeatherState;// 晚上天气
	private String mDayWeatherState;// 白天天气
	private String mLowTemper;// 最低温度
	private String mHighTemper;// 最高温度
	private String mWind;// 风
	private String mRays;// 紫外线
	private String mClothe;// 穿衣
	private String mCarwash;// 洗车
	private String mSports;// 运动

	public String getCurTemper() {
		return mCurTemper;
	}

	public void setCurTemper(String curtemper) {
		mCurTemper = curtemper;
	}

	/**
	 * Reads the same field as getCurDate; the two getters are interchangeable.
	 */
	public String getDate() {
		return mCurDate;
	}

	/**
	 * Writes the same field as setCurDate, so whichever of the two setters runs last wins.
	 */
	public void setDate(String date) {
		mCurDate = date;
	}

	/**
	 * Temperatures are kept as the text supplied, so callers must parse them before comparing.
	 */
	public String getLowTemper() {
		return mLowTemper;
	}

	public void setLowTemper(String lowtemper) {
		mLowTemper = lowtemper;
	}

	public String getHighTemper() {
		return mHighTemper;
	}

	public void setHighTemper(String highttemper) {
		mHighTemper = highttemper;
	}

	public String getRays() {
		return mRays;
	}

	public void setRays(String rays) {
		mRays = rays;
	}

	public String getClothe() {
		return mClothe;
	}

	public void setClothe(String clothe) {
		mClothe = clothe;
	}

	public String getCarwash() {
		return mCarwash;
	}

	public void setCarwash(String carwash) {
		mCarwash = carwash;
	}

	public String getSports() {
		return mSports;
	}

	public void setSports(String sports) {
		mSports = sports;
	}

	public String getCurDate() {
		return mCurDate;
	}

	/**
	 * Second setter for mCurDate, sharing the field with setDate.
	 */
	public void setCurDate(String curdate) {
		mCurDate = curdate;
	}

	/**
	 * Day and night conditions are separate strings, and either one can be set without the other.
	 */
	public String getDayWeatherState() {
		return mDayWeatherState;
	}

	public void setDayWeatherState(String dayweather) {
		mDayWeatherState = dayweather;
	}

	public String getNightWeatherState() {
		return mNightWeatherState;
	}

	public void setNightWeatherState(String nightweather) {
		mNightWeatherState = nightweather;
	}

	public String getWind() {
		return mWind;
	}

	public void setWind(String wind) {
		mWind = wind;
	}
}
