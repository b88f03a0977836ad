package com.app.meetup.api.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import com.google.gson.annotations.SerializedName;

/**
 * A meetup (a conversation and its members) as the signalling server sends it.
 */
public class Meetup implements Serializable {
	@SerializedName("id")
	private String id;
	@SerializedName("status")
	private int status;
	@SerializedName("createdAt")
	private Date createdAt;
	@SerializedName("members")
	private MeetupUser[] members;

	public String getId() {
		return id;
	}

	public String getMeetupId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public MeetupUser[] getMembers() {
		return members;
	}

	public void setMembers(MeetupUser[] members) {
		this.members = members;
	}

	@Override
	public String toString() {
		return "Meetup [id=" + id + ", status=" + status + ", createdAt=" + createdAt + ", members="
				+ Arrays.toString(members) + "]";
	}
}
