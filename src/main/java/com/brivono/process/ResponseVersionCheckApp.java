/*
 * Carries a version-check response of status, description, content and uploadUrl, each a plain
 * string that is null until set.
 */
package com.brivono.process;

public class ResponseVersionCheckApp {

	private String status;
	private String describe;
	private String content;
	private String uploadUrl;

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}
}
