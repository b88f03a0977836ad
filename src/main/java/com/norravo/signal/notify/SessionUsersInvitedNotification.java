/*
 * Reads a session id, the inviter's uid and an int array of invitee uids from JSON into a notice
 * built with code 2030.
 */
package com.norravo.signal.notify;

import java.util.Arrays;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;

public class SessionUsersInvitedNotification extends Notice {

	@SerializedName(value = "sessionId")
	private String sessionId;

	@SerializedName(value = "inviterUid")
	private int inviterUid;

	/**
	 * Gson fills this from a JSON array of numbers; with no key it stays null, which
	 * Arrays.toString prints as null.
	 */
	@SerializedName(value = "inviteeUids")
	private int[] inviteeUids;

	public SessionUsersInvitedNotification() {
		super(2030);
	}

	public String getSessionId() {
		return sessionId;
	}

	@Override
	public String toString() {
		return "SessionUsersInvitedNotification [id=" + id + ", nType="
				+ notificationType + ", timestamp=" + timestamp + ", type="
				+ type + ", data=" + data + ", sessionId=" + sessionId
				+ ", inviterUid=" + inviterUid + ", inviteeUids="
				+ Arrays.toString(inviteeUids) + "]";
	}

}
