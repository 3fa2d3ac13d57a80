/*
 * Plain mutable holder for one location-share entry: a user id, the nikename string, a checked
 * flag and three device strings (devsn, devsim, devtype). Each field has a matching getter and
 * setter with no checks, so unset strings stay null.
 */
package com.brivono.date;

public class LocShareInfo {
	
	private String userid; 
	private String nikename; 
	/**
	 * Starts false, and only setChecked changes it.
	 */
	private boolean checked;
	private String devsn;
	private String devsim;
	private String devtype;
	
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getNikename() {
		return nikename;
	}
	public void setNikename(String nikename) {
		this.nikename = nikename;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	public String getDevsn() {
		return devsn;
	}
	public void setDevsn(String devsn) {
		this.devsn = devsn;
	}
	public String getDevsim() {
		return devsim;
	}
	public void setDevsim(String devsim) {
		this.devsim = devsim;
	}
	public String getDevtype() {
		return devtype;
	}
	public void setDevtype(String devtype) {
		this.devtype = devtype;
	}
}
