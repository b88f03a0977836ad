package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;

/**
 * Uses the same keys as the joined notice: ct is read into a short and ivt, the inviter's uid, into
 * an int.
 */
public class SessionUserLeftNotification extends Notice {

	@SerializedName(value = "sessionId")
	private String sessionId;

	@SerializedName(value = "uid")
	private int uid;
	
	@SerializedName(value = "ct")
	private short ct;

	@SerializedName(value = "ivt")
	private int ivt;

	public SessionUserLeftNotification() {
		super(2020);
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
		return "SessionUserLeftNotification [id=" + id + ", timestamp="
				+ timestamp + ", type=" + type + ", ct=" + ct + ", data="
				+ data + ", nType=" + notificationType + ", sessionId="
				+ sessionId + ", uid=" + uid + ", ivt=" + ivt + "]";
	}
	
}
