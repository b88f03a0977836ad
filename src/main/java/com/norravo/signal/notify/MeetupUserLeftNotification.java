/*
 * Reads a meetup id string and a uid from the JSON into a notice built with code 1010, exposes
 * both through getters and lists them after the Notice fields in toString.
 */
package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;

public class MeetupUserLeftNotification extends Notice {
	
	@SerializedName(value = "meetupId")
	private String meetupId;
	
	@SerializedName(value = "uid")
	private int uid;

	public MeetupUserLeftNotification() {
		super(1010);
	}

	public String getMeetupId() {
		return meetupId;
	}

	public int getUid() {
		return uid;
	}

	@Override
	public String toString() {
		return "MeetupUserLeftNotification [id=" + id + ", nType=" + notificationType + ", timestamp="
				+ timestamp + ", type=" + type + ", data=" + data + ", meetupId=" + meetupId
				+ ", uid=" + uid + "]";
	}

}
