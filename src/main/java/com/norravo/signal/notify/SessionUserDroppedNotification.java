/*
 * Reads a session id and a uid from JSON into a notice built with code 2021, and exposes the
 * session id through a getter.
 */
package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;

public class SessionUserDroppedNotification extends Notice {

	@SerializedName(value = "sessionId")
	private String sessionId;

	@SerializedName(value = "uid")
	private int uid;

	public SessionUserDroppedNotification() {
		super(2021);
	}

	public String getSessionId() {
		return sessionId;
	}

	@Override
	public String toString() {
		// The uid is printed under the label pid, so search logs for that label.
		return "SessionUserDroppedNotification [id=" + id + ", timestamp="
				+ timestamp + ", type=" + type + ", data=" + data + ", nType="
				+ notificationType + ", sessionId=" + sessionId + ", pid="
				+ uid + "]";
	}
}
