/*
 * Holds a reply's status and describe and an ordered list of HistoryPathPoint records.
 * NetSearchHistoryPathApp asks getHistoryPathPoint for a blank point, fills it, and passes it to
 * setHistoryPathPointList, which appends it; getHistoryPathPoint itself never touches the list.
 */
package com.brivono.process;

import java.util.ArrayList;
import java.util.List;

public class ResponseSearchHistoryPathApp {

	private String status;
	private String describe;
	/**
	 * Empty from construction and never reassigned, so getHistoryPathPointList never returns null.
	 */
	private List<HistoryPathPoint> historyPathPointList = new ArrayList<HistoryPathPoint>();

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

	public HistoryPathPoint getHistoryPathPoint() {
		return new HistoryPathPoint();
	}

	public void setHistoryPathPointList(HistoryPathPoint item) {
		historyPathPointList.add(item);
	}

	public List<HistoryPathPoint> getHistoryPathPointList() {
		return historyPathPointList;
	}

	public static class HistoryPathPoint {

		/**
		 * Coordinates, time and remain values stay as the text from the reply; any conversion is
		 * left to callers.
		 */
		private String gpslng;
		private String gpslat;
		private String time;
		private String remain;
		private String remainContent;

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

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getRemain() {
			return remain;
		}

		public void setRemain(String remain) {
			this.remain = remain;
		}

		public String getRemainContent() {
			return remainContent;
		}

		public void setRemainContent(String remainContent) {
			this.remainContent = remainContent;
		}
	}
}
