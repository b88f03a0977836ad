package com.app.meetup.api.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * A user in a server session: its status (2 and 3: in the call or joined) and its call type.
 */
public class SessionUser implements Serializable {
	@SerializedName("uid")
	private int uid;
	@SerializedName("status")
	private int status;
	@SerializedName("ct")
	private short ct;

	public int getId() {
		return uid;
	}

	public int getUid() {
		return uid;
	}

	public int getUserId() {
		return uid;
	}

	public int getStatus() {
		return status;
	}

	public int getRole() {
		return status;
	}

	public short getCt() {
		return ct;
	}

	public short getIndex() {
		return ct;
	}

	public short getCallType() {
		return ct;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setCallType(short ct) {
		this.ct = ct;
	}

	@Override
	public String toString() {
		return "SessionUser [uid=" + uid + ", status=" + status + ", ct=" + ct + "]";
	}
}
