/*
 * Mutable holder for the user record a login returns: an id and the nikename, contact strings,
 * role and right strings, validity and data-type strings, chat and head-image strings, and upload
 * and power-mode strings, each read and written through a plain getter and setter.
 */
package com.brivono.date;

public class LoginResponseUserInfo {
	
	private String userid;
	private String nikename;
	private String telephone;
	private String mail;
	private String roletype;
	private String monitorright;
	/**
	 * Kept as raw text; nothing here parses it as a date or checks its format.
	 */
	private String validdate;
	private String datatype;
	/**
	 * Every field is a String, so flag-like values such as this one are stored as given and never
	 * parsed or checked. Reached through getIsChat and setIsChat rather than names matching the
	 * field.
	 */
	private String ischat;
	/**
	 * Read and written only through getHeadImg and setHeadImg, whose names differ from the field,
	 * so code that looks values up by field name will see head and not headImg.
	 */
	private String head;
	private String upmodel;
	private String upmodeltime;
	private String powermodelstatus;
	/**
	 * Reached through getChatDetail and setChatDetail; like the other fields it is null until set.
	 */
	private String chatdetail;
	
	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getRoletype() {
		return roletype;
	}

	public void setRoletype(String roletype) {
		this.roletype = roletype;
	}

	public String getMonitorright() {
		return monitorright;
	}

	public void setMonitorright(String monitorright) {
		this.monitorright = monitorright;
	}

	public String getNikename() {
		return nikename;
	}

	public void setNikename(String nikename) {
		this.nikename = nikename;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}
	
	public String getDatatype() {
		return datatype;
	}
	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public String getValiddate() {
		return validdate;
	}

	public void setValiddate(String validdate) {
		this.validdate = validdate;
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

	public String getHeadImg() {
		return this.head;
	}

	public void setHeadImg(String headimg) {
		this.head = headimg;
	}

	public String getIsChat() {
		return this.ischat;
	}

	public void setIsChat(String chat) {
		this.ischat = chat;
	}

	public String getChatDetail() {
		return this.chatdetail;
	}

	public void setChatDetail(String chat) {
		this.chatdetail = chat;
	} 
	
}
