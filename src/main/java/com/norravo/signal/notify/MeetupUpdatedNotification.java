/*
 * Maps three JSON keys, meetupId, name and uid, onto private fields that the getters return; the
 * notice code 1000 is set by the no-arg constructor Gson invokes.
 */
package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;

public class MeetupUpdatedNotification extends Notice {
	
	@SerializedName(value = "meetupId")
	private String meetupId;

	@SerializedName(value = "name")
	private String name;
	
	/**
	 * Left 0 when the key is absent, since an int cannot be null.
	 */
	@SerializedName(value = "uid")
	private int uid;

	public MeetupUpdatedNotification() {
		super(1000);
	}

	public String getMeetupId() {
		return meetupId;
	}

	public String getName() {
		return name;
	}

	public int getUid() {
		return uid;
	}

	@Override
	public String toString() {
		return "MeetupUpdatedNotification [id=" + id + ", nType=" + notificationType + ", timestamp="
				+ timestamp + ", type=" + type + ", data=" + data + ", meetupId=" + meetupId
				+ ", name=" + name + ", uid=" + uid + "]";
	}

}
