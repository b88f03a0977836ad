/*
 * Reads a session id, a uid, a ct value and an ivt value from JSON into a notice built with code
 * 2010, each with its own getter.
 */
package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;

public class SessionUserJoinedNotification extends Notice {

	@SerializedName(value = "sessionId")
	private String sessionId;

	@SerializedName(value = "uid")
	private int uid;

	/**
	 * A short holds only -32768 to 32767, unlike the int fields here.
	 */
	@SerializedName(value = "ct")
	private short ct;

	/**
	 * Defaults to 0 if the ivt key is absent.
	 */
	@SerializedName(value = "ivt")
	private int ivt;
	
	public SessionUserJoinedNotification() {
		super(2010);
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getUid() {
		return uid;
	}

    public short getCt() {
        return ct;
    }

	public int getIvt() {
		return ivt;
	}

	@Override
	public String toString() {
		return "SessionUserJoinedNotification [id=" + id + ", nType="
				+ notificationType + ", timestamp=" + timestamp + ", type="
				+ type + ", ct=" + ct + ", data=" + data + ", sessionId="
				+ sessionId + ", uid=" + uid + ", ivt=" + ivt + "]";
	}
	
}
