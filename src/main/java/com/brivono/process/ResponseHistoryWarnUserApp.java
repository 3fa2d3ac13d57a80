/*
 * Holds a reply's status and describe together with a list of HistoryWarn records. Callers obtain
 * a blank record from getHistoryWarn, fill it through its setters, and hand it to
 * setHistoryWarnList, which appends it, so the list keeps the order records were added.
 * getHistoryWarnList returns the live list rather than a copy.
 */
package com.brivono.process;

import java.util.ArrayList;
import java.util.List;

public class ResponseHistoryWarnUserApp {

	private String status;
	private String describe;
	/**
	 * Created empty with the object and never reassigned, so getHistoryWarnList never returns null
	 * and a reply with no records yields an empty list.
	 */
	private List<HistoryWarn> historyWarnList = new ArrayList<HistoryWarn>();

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

	public HistoryWarn getHistoryWarn() {
		// Returns a new, unattached record on every call; nothing is added to the list until
		// setHistoryWarnList is called with it.
		return new HistoryWarn();
	}

	public void setHistoryWarnList(HistoryWarn item) {
		// Despite the setter name this appends; calling it twice with the same record stores it
		// twice.
		historyWarnList.add(item);
	}

	public List<HistoryWarn> getHistoryWarnList() {
		return historyWarnList;
	}

	/**
	 * One warning record holding sixteen strings; nothing is parsed or checked, so coordinates,
	 * radius and times stay as the text they were given.
	 */
	public static class HistoryWarn {

		private String type;
		private String userid;
		private String time;
		private String nikename;
		private String fenceNikename;
		private String currentgpslng;
		private String currentgpslat;
		private String address;
		private String alertcentent;
		private String alertstatus;
		private String alertlifting;
		private String setgpslng;
		private String setgpslat;
		private String setradius;
		private String settime;
		private String setalertstatus;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setUserid(String userid) {
			this.userid = userid;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getNikename() {
			return nikename;
		}

		public void setNikename(String nikename) {
			this.nikename = nikename;
		}

		public String getFenceNikename() {
			return fenceNikename;
		}

		public void setFenceNikename(String fenceNikename) {
			this.fenceNikename = fenceNikename;
		}

		public void setCurrentgpslng(String currentgpslng) {
			this.currentgpslng = currentgpslng;
		}

		public void setCurrentgpslat(String currentgpslat) {
			this.currentgpslat = currentgpslat;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getAlertcentent() {
			return alertcentent;
		}

		public void setAlertcentent(String alertcentent) {
			this.alertcentent = alertcentent;
		}

		public void setAlertstatus(String alertstatus) {
			this.alertstatus = alertstatus;
		}

		public void setAlertlifting(String alertlifting) {
			this.alertlifting = alertlifting;
		}

		public void setSetgpslng(String setgpslng) {
			this.setgpslng = setgpslng;
		}

		public void setSetgpslat(String setgpslat) {
			this.setgpslat = setgpslat;
		}

		public void setSetradius(String setradius) {
			this.setradius = setradius;
		}

		public void setSettime(String settime) {
			this.settime = settime;
		}

		public void setSetalertstatus(String setalertstatus) {
			this.setalertstatus = setalertstatus;
		}
	}
}
