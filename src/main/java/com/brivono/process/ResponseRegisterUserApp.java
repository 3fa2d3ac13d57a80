/*
 * Holds reply strings (status, describe, telephone, mail, userid, password) and a list of subUser
 * records, each holding a userid and nikename.
 */
package com.brivono.process;

import java.util.ArrayList;
import java.util.List;

public class ResponseRegisterUserApp {

	private String status;
	private String describe;
	private String telephone;
	private String mail;
	private String userid;
	private String password;
	/**
	 * Initialised empty, so appending works without a prior setup call.
	 */
	private List<subUser> subUserList = new ArrayList<subUser>();

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public subUser getSubUser() {
		// A new blank record on every call; it joins subUserList only when passed to
		// setSubUserlist.
		return new subUser();
	}

	public void setSubUserlist(subUser item) {
		// Appends rather than replaces, so records stay in the order they were passed.
		subUserList.add(item);
	}

	public static class subUser {

		private String userid;
		private String nikename;

		public void setUserid(String userid) {
			this.userid = userid;
		}

		public void setNikename(String nikename) {
			this.nikename = nikename;
		}
	}
}
