/*
 * Reads a session id, a uid and an integer period from JSON into a notice built with code 2011;
 * getters cover the id and uid, and toString prints all three.
 */
package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;

public class SessionUserDeclinedNotification extends Notice {

	@SerializedName(value = "sessionId")
	private String sessionId;

	@SerializedName(value = "uid")
	private int uid;

	/**
	 * Stays 0 when the JSON has no period key.
	 */
	@SerializedName(value = "period")
	private int period;

	public SessionUserDeclinedNotification() {
		super(2011);
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getUid() {
		return uid;
	}

	@Override
	public String toString() {
		return "SessionUserDeclinedNotification [id=" + id + ", nType="
				+ notificationType + ", timestamp=" + timestamp + ", type="
				+ type + ", data=" + data + ", sessionId=" + sessionId
				+ ", uid=" + uid + ", period=" + period + "]";
	}

}
