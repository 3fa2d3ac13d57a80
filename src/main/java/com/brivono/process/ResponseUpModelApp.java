/*
 * Carries a response's status and description together with upmodel, upmodeltime and
 * powermodelstatus, all held and returned as strings with no checks or conversion; each stays null
 * until its setter runs.
 */
package com.brivono.process;

public class ResponseUpModelApp {

	private String status;
	private String describe;
	private String upmodel;
	private String upmodeltime;
	private String powermodelstatus;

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

	public String getUpmodel() {
		return upmodel;
	}

	public void setUpmodel(String upmodel) {
		this.upmodel = upmodel;
	}

	public String getUpmodeltime() {
		return upmodeltime;
	}

	public void setUpmodeltime(String upmodeltime) {
		this.upmodeltime = upmodeltime;
	}

	public String getPowermodelstatus() {
		return powermodelstatus;
	}

	public void setPowermodelstatus(String powermodelstatus) {
		this.powermodelstatus = powermodelstatus;
	}
}
