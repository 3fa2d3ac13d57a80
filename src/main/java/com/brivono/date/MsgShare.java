/*
 * Mutable holder for one message entry: an int id, a string message id, a check flag and the
 * content text. The fields are package-private, so code in the same package can bypass the
 * accessors.
 */
package com.brivono.date;

public class MsgShare {
	int id;// id
	String msgid;
	boolean check;
	String content;

	public void setID(int id) {
		this.id = id;
	}

	public int getID() {
		return this.id;
	}

	public void setMsgID(String msgid) {
		this.msgid = msgid;
	}

	public String getMsgID() {
		return this.msgid;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public boolean getCheck() {
		return this.check;
	}

	public void setConten(String conten) {
		this.content = conten;

	}

	public String getConten() {
		return this.content;
	}
}
