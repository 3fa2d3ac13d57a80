package com.brivono.process;

public class ResponseLoginUserApp {

	private String status;
	private String describe;
	private String remind;
	private String remindinfo;
	private String userid;
	private String roletype;
	private String monitorright;
	private String nikename;
	private String head;
	private String telephone;
	private String mail;
	private String datatype;
	private String validdate;
	private String upmodel;
	private String upmodeltime;
	private String powermodelstatus;
	private String ischat;
	private String chatdetail;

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

	public String getHeadImg() {
		return head;
	}

	public void setHeadImg(String head) {
		this.head = head;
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

	public String getIsChat() {
		return ischat;
	}

	public void setIsChat(String ischat) {
		this.ischat = ischat;
	}

	public String getChatDetail() {
		return chatdetail;
	}

	public void setChatDetail(String chatdetail) {
		this.chatdetail = chatdetail;
	}
}
