/*
 * Plain holder for a reply's status and describe plus an expired string; values are kept as the
 * setters receive them, with no parsing or checks.
 */
package com.brivono.process;

public class ResponseExpReminder {

	private String status;
	private String describe;
	private String expired;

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

	public String getExpired() {
		return expired;
	}

	public void setExpired(String expired) {
		this.expired = expired;
	}
}
