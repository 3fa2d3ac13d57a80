/*
 * Mutable holder of one member's id, nickname, head image value and selection flag. The getters
 * and setters do no checking.
 */
package com.brivono.date;

/**
 * One entry of the login member chooser.
 */
public class LoginGetUserInfo {

	private String userid;
	private String nikename;
	/**
	 * Starts false, so no entry is selected until setChecked(true).
	 */
	private boolean checked;
	private String userHead;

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

	public String getUserHead() {
		return userHead;
	}

	public void setUserHead(String userHead) {
		this.userHead = userHead;
	}
}
