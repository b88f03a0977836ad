/*
 * Reads who muted whom, the session id and a muted flag from JSON into a notice built with code
 * 2040, with getters for all four and each printed by toString.
 */
package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;

public class SessionUserMutedNotification extends Notice {

	@SerializedName(value = "muterUid")
	private int muterUid;

	@SerializedName(value = "muteeUid")
	private int muteeUid;

	@SerializedName(value = "sessionId")
	private String sessionId;

	/**
	 * Is false both when the JSON sends false and when the key is missing, since a primitive
	 * boolean has no null.
	 */
	@SerializedName(value = "muted")
	private boolean muted;
	
	public SessionUserMutedNotification() {
		super(2040);
	}

	public int getMuterUid() {
		return muterUid;
	}

	public int getMuteeUid() {
		return muteeUid;
	}

	public String getSessionId() {
        return sessionId;
    }

    public boolean isMuted() {
		return muted;
	}

	@Override
	public String toString() {
		return "SessionUserMutedNotification [id=" + id + ", nType="
				+ notificationType + ", timestamp=" + timestamp + ", type="
				+ type + ", data=" + data + ", muterUid=" + muterUid
				+ ", muteeUid=" + muteeUid + ", sessionId=" + sessionId
				+ ", muted=" + muted + "]";
	}
	
}
