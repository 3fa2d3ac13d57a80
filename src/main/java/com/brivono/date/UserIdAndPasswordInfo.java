package com.brivono.date;

/**
 * The stored login: userid is phone + 2-digit member suffix, password in plain text.
 */
public class UserIdAndPasswordInfo {

	private String userid;
	private String userPassword;
	private boolean autoLogin;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}
}
