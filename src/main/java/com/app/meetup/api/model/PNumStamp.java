package com.app.meetup.api.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * An invitee phone number sent with a stamp (1: reach the user on the phone network).
 */
public class PNumStamp implements Serializable {
	@SerializedName("pNum")
	private String pNum;
	@SerializedName("stamp")
	private short stamp;

	public PNumStamp(String pNum, short stamp) {
		this.pNum = pNum;
		this.stamp = stamp;
	}

	@Override
	public String toString() {
		return "PNumStamp [pNum=" + pNum + ", stamp=" + stamp + "]";
	}
}
