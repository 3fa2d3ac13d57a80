/*
 * Adds status, describe, remind and remindinfo strings to the fields inherited from
 * LoginResponseUserInfo, through plain setters that store values without checks.
 */
package com.brivono.process;

import com.brivono.date.LoginResponseUserInfo;

public class ResponseLoginUserApp extends LoginResponseUserInfo {

	private String status;
	private String describe;
	/**
	 * remind can be read back through getRemind, while remindinfo has only a setter in this class.
	 */
	private String remind;
	private String remindinfo;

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

	public String getRemind() {
		return remind;
	}

	public void setRemind(String remind) {
		this.remind = remind;
	}

	public void setRemindinfo(String remindinfo) {
		this.remindinfo = remindinfo;
	}
}
