package com.brivono.date;

import java.io.Serializable;

/**
 * One own GPS fix, sent as the "location" extra of the broadcast "com.brivono.activity.LocService".
 */
public class UpGpsDataInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String gpslat;
	private String gpslng;
	private String accuracy;

	public String getGpslat() {
		return gpslat;
	}

	public void setGpslat(String gpslat) {
		this.gpslat = gpslat;
	}

	public String getGpslng() {
		return gpslng;
	}

	public void setGpslng(String gpslng) {
		this.gpslng = gpslng;
	}

	public String getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}
}
