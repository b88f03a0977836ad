package com.app.meetup.api.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * A session that changed, as listed by getChangeBriefs.
 */
public class SessionBrief implements Serializable {
	@SerializedName("id")
	private String id;
	@SerializedName("meetupId")
	private String meetupId;

	public String getId() {
		return id;
	}

	public String getMeetupId() {
		return meetupId;
	}

	@Override
	public String toString() {
		return "SessionBrief [id=" + id + ", meetupId=" + meetupId + "]";
	}
}
