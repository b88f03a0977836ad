package com.app.meetup.api.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * A meetup that changed, as listed by getChangeBriefs.
 */
public class MeetupBrief implements Serializable {
	@SerializedName("id")
	private String id;

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return "MeetupBrief [id=" + id + "]";
	}
}
