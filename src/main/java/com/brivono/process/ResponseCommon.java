/*
 * Plain holder for a reply's status and describe strings; setters store whatever they receive,
 * null included.
 */
package com.brivono.process;

public class ResponseCommon {

	private String status;
	private String describe;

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
}
