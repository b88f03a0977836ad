/*
 * Reads a session id, a uid and a code from JSON into a notice built with code 2003, and exposes
 * each through its own getter.
 */
package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;

public class PstnEventNotification extends Notice {

	@SerializedName(value = "sessionId")
	private String sessionId;

	@SerializedName(value = "uid")
	private int uid;

	/**
	 * Defaults to 0 when the JSON omits code, so a sent 0 cannot be told apart from an absent
	 * value.
	 */
	@SerializedName(value = "code")
	private int code;

	public PstnEventNotification() {
		super(2003);
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getUid() {
		return uid;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return "PstnEventNotification{" +
				"id=" + id +
				", nType=" + notificationType +
				", timestamp=" + timestamp +
				", type=" + type +
				"sessionId='" + sessionId +
				", uid=" + uid +
				", code=" + code +
				'}';
	}

}
