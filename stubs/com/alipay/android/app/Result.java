// Stand-in for the Alipay SDK's Result: parses "resultStatus={..};memo={..};result={..}"; getResult() gives the memo text.
package com.alipay.android.app;

public class Result {
	private final String raw;

	public Result(String raw) {
		this.raw = raw == null ? "" : raw;
	}

	private String field(String name) {
		int start = raw.indexOf(name + "={");
		if (start < 0) {
			return "";
		}
		start += name.length() + 2;
		int end = raw.indexOf("}", start);
		return end < 0 ? "" : raw.substring(start, end);
	}

	public String getResultStatus() {
		return field("resultStatus");
	}

	public String getResult() {
		return field("memo");
	}
}
