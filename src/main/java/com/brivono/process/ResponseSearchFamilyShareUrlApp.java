/*
 * Plain holder for status, describe and url strings; the parser in NetSearchFamilyShareUrlApp sets
 * url, to "" if absent, only when status is "1".
 */
package com.brivono.process;

public class ResponseSearchFamilyShareUrlApp {

	private String status;
	private String describe;
	private String url;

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
