/*
 * Holds a reply's status and describe and a list of ChildUser records. getChildUser hands out a
 * blank record, the caller fills it, and setChildUserList appends it; getChildUserList returns the
 * live list, so changes made through it are seen by this object.
 */
package com.brivono.process;

import java.util.ArrayList;
import java.util.List;

public class ResponseSearchChildUserApp {

	private String status;
	private String describe;
	/**
	 * Never reassigned after construction, so a reply with no records leaves it empty, not null.
	 */
	private List<ChildUser> childUserList = new ArrayList<ChildUser>();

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

	public ChildUser getChildUser() {
		return new ChildUser();
	}

	public void setChildUserList(ChildUser item) {
		childUserList.add(item);
	}

	public List<ChildUser> getChildUserList() {
		return childUserList;
	}

	public static class ChildUser {

		private String userid;
		private String nikename;
		/**
		 * Exposed as getHeadImg and setHeadImg rather than under the field name.
		 */
		private String head;
		private String userType;
		private String telephone;
		private String mail;
		/**
		 * Device type and serial number are kept as given text, with no format check.
		 */
		private String devType;
		private String devSN;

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

		public String getHeadImg() {
			return head;
		}

		public void setHeadImg(String head) {
			this.head = head;
		}

		public void setUserType(String userType) {
			this.userType = userType;
		}

		public String getTelephone() {
			return telephone;
		}

		public void setTelephone(String telephone) {
			this.telephone = telephone;
		}

		public void setMail(String mail) {
			this.mail = mail;
		}

		public String getDevType() {
			return devType;
		}

		public void setDevType(String devType) {
			this.devType = devType;
		}

		public String getDevSN() {
			return devSN;
		}

		public void setDevSN(String devSN) {
			this.devSN = devSN;
		}
	}
}
