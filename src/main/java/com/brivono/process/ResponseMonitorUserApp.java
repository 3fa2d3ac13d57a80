/*
 * Holds a reply's status and describe, a list of user id strings and a list of MonitorUser
 * records. The two lists are set differently: setUidList swaps in the caller's list object, while
 * setMonitorUserList appends one record to the existing list. Records come blank from
 * getMonitorUser and are filled before being appended.
 */
package com.brivono.process;

import java.util.ArrayList;
import java.util.List;

public class ResponseMonitorUserApp {

	private String status;
	private String describe;
	/**
	 * Starts as an empty list, but setUidList can replace it with any list, null included, and
	 * getUidList then returns that same object.
	 */
	private ArrayList<String> uidList = new ArrayList<String>();
	private List<MonitorUser> monitorUserList = new ArrayList<MonitorUser>();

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

	public void setUidList(ArrayList<String> uidList) {
		this.uidList = uidList;
	}

	public ArrayList<String> getUidList() {
		return uidList;
	}

	public MonitorUser getMonitorUser() {
		// Each call returns a new record that is not yet in monitorUserList.
		return new MonitorUser();
	}

	public void setMonitorUserList(MonitorUser item) {
		monitorUserList.add(item);
	}

	public List<MonitorUser> getMonitorUserList() {
		return monitorUserList;
	}

	public static class MonitorUser {

		private String userid;
		private String nikename;
		/**
		 * Read and written through getHeadImg and setHeadImg.
		 */
		private String head;
		private String address;
		/**
		 * Times, coordinates and accuracy are stored as received text; no number conversion
		 * happens here.
		 */
		private String endgpstime;
		private String gpslng;
		private String gpslat;
		private String cityId;
		private String telephone;
		private String mail;
		private String accuracy;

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

		public void setAddress(String address) {
			this.address = address;
		}

		public String getEndgpstime() {
			return endgpstime;
		}

		public void setEndgpstime(String endgpstime) {
			this.endgpstime = endgpstime;
		}

		public String getGpslng() {
			return gpslng;
		}

		public void setGpslng(String gpslng) {
			this.gpslng = gpslng;
		}

		public String getGpslat() {
			return gpslat;
		}

		public void setGpslat(String gpslat) {
			this.gpslat = gpslat;
		}

		public String getCityId() {
			return cityId;
		}

		public void setCityId(String cityId) {
			this.cityId = cityId;
		}

		public void setTelephone(String telephone) {
			this.telephone = telephone;
		}

		public void setMail(String mail) {
			this.mail = mail;
		}

		public String getAccuracy() {
			return accuracy;
		}

		public void setAccuracy(String accuracy) {
			this.accuracy = accuracy;
		}
	}
}
