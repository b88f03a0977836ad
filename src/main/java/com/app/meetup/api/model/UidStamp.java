package com.app.meetup.api.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * An invitee uid sent with a stamp (1: reach the user on the phone network).
 */
public class UidStamp implements Serializable {
	@SerializedName("uid")
	private int uid;
	@SerializedName("stamp")
	private short stamp;

	public UidStamp(int uid, short stamp) {
		this.uid = uid;
		this.stamp = stamp;
	}

	@Override
	public String toString() {
		return "UidStamp [uid=" + uid + ", stamp=" + stamp + "]";
	}
}
