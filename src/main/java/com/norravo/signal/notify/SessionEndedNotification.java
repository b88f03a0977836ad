/*
 * Carries only a session id, read from JSON under sessionId into a notice built with code 2002,
 * and prints it after the Notice fields in toString.
 */
package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;

public class SessionEndedNotification extends Notice {

	@SerializedName(value = "sessionId")
	private String sessionId;

	public SessionEndedNotification() {
		super(2002);
	}

	public String getSessionId() {
		return sessionId;
	}

	@Override
	public String toString() {
		return "SessionEndedNotification [id=" + id + ", timestamp=" + timestamp + ", type=" + type + ", data=" + data + ", nType=" + notificationType + ", sessionId=" + sessionId + "]";
	}
}
