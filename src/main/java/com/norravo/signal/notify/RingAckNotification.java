/*
 * Reads a session id, the acknowledging uid and an ExtDInfo under ext from the JSON, in a notice
 * built with code 2000; toString shows only these three fields, not the Notice fields.
 */
package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;
import com.norravo.signal.ring.ExtDInfo;

public class RingAckNotification extends Notice {

	@SerializedName(value = "sessionId")
	private String sessionId;

	@SerializedName(value = "ackUid")
	private int ackUid;

	@SerializedName(value = "ext")
	private ExtDInfo ext;

	public RingAckNotification() {
		super(2000);
	}

	public ExtDInfo getExt() { return ext; }

	public String getSessionId() { return sessionId; }

	public int getAckUid() { return ackUid;	}

	@Override
	public String toString() {
		return "RingAckNotification{" +
				"sessionId='" + sessionId + '\'' +
				", ackUid=" + ackUid +
				", ext=" + ext +
				'}';
	}
}
