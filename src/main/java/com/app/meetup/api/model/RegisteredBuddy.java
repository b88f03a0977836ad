package com.app.meetup.api.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * A contact found registered, under the same keys as ContactBuddyRegisteredNotification.
 */
public class RegisteredBuddy implements Serializable {
	@SerializedName("uid")
	private int uid;
	@SerializedName("pNum")
	private String pNum;

	public int getUid() {
		return uid;
	}

	public String getPhoneNumber() {
		return pNum;
	}

	@Override
	public String toString() {
		return "RegisteredBuddy [uid=" + uid + ", pNum=" + pNum + "]";
	}
}
