/*
 * Holds a fence-list response: a status, a description and a growing list of RangeObject entries,
 * each keeping a fence's id, name, type, user id, radius and GPS longitude and latitude as plain
 * strings. A caller gets an empty entry from getRangeObject, fills it through its setters, then
 * hands it to setRangeUserList to append it.
 */
package com.brivono.process;

import java.util.ArrayList;
import java.util.List;

public class ResponseSearchRangeUserApp {

	private String status;
	private String describe;
	private List<RangeObject> rangeObjectList = new ArrayList<RangeObject>();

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

	/**
	 * Returns a fresh, unattached RangeObject on each call; nothing joins the list until it is
	 * passed to setRangeUserList.
	 */
	public RangeObject getRangeObject() {
		return new RangeObject();
	}

	/**
	 * Appends rather than replaces, so passing the same item twice lists it twice.
	 */
	public void setRangeUserList(RangeObject item) {
		rangeObjectList.add(item);
	}

	/**
	 * Returns the same list this class appends to, not a copy, so changes made through it show up
	 * here too.
	 */
	public List<RangeObject> getRangeUserList() {
		return rangeObjectList;
	}

	public static class RangeObject {

		private String fenceid;
		private String fencenikename;
		private String fencetype;
		private String fuserid;
		private String radius;
		private String gpslng;
		private String gpslat;

		public String getFenceid() {
			return fenceid;
		}

		public void setFenceid(String fenceid) {
			this.fenceid = fenceid;
		}

		public String getFencenikename() {
			return fencenikename;
		}

		public void setFencenikename(String fencenikename) {
			this.fencenikename = fencenikename;
		}

		public String getFencetype() {
			return fencetype;
		}

		public void setFencetype(String fencetype) {
			this.fencetype = fencetype;
		}

		public String getFuserid() {
			return fuserid;
		}

		public void setFuserid(String fuserid) {
			this.fuserid = fuserid;
		}

		public String getRadius() {
			return radius;
		}

		public void setRadius(String radius) {
			this.radius = radius;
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
	}
}
