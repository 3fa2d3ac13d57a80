/*
 * Plain holder for three reply strings, status, describe and detail; setters store values as
 * given, null included.
 */
package com.brivono.process;

public class ResponseAddSubAccApp {

	private String status;
	private String describe;
	private String detail;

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

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
