/*
 * Reads a uid, an online flag, a network type and a network quality from JSON into a notice built
 * with code 5002; toString prints these four but no Notice fields.
 */
package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;

public class UserStateNotification extends Notice {

	@SerializedName(value = "uid")
	private int uid;

	@SerializedName(value = "isOnline")
	private boolean isOnline;

	@SerializedName(value = "netType")
	private int netType;

	@SerializedName(value = "netQuality")
	private int netQuality;


	public UserStateNotification() {
		super(5002);
	}

	@Override
	public String toString() {
		return "UserStateNotification [uid=" + uid
				+ ", isOnline=" + isOnline
				+ ", netType=" + netType
				+ ", netQuality=" + netQuality
				+ "]";
	}
}
