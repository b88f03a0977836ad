package com.app.meetup.api.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * A user id with its invite state, as sent with MeetupUsersInvitedNotification.
 */
public class IdCt implements Serializable {
	@SerializedName("id")
	private int uid;
	@SerializedName("ct")
	private int state;

	public int getUid() {
		return uid;
	}

	public int getState() {
		return state;
	}

	@Override
	public String toString() {
		return "IdCt [id=" + uid + ", ct=" + state + "]";
	}
}
