package com.app.meetup.api.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * A registered user found by an online-state query: its uid and full phone number.
 */
public class UserOnlineState implements Serializable {
	@SerializedName("uid")
	private int uid;
	@SerializedName("pNum")
	private String pNum;

	public int getUid() {
		return uid;
	}

	public String getPNum() {
		return pNum;
	}

	@Override
	public String toString() {
		return "UserOnlineState [uid=" + uid + ", pNum=" + pNum + "]";
	}
}
