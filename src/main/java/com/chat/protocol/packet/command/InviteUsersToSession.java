package com.chat.protocol.packet.command;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;

/**
 * inviteUsersToSession
 */
public class InviteUsersToSession extends Command {

	/**
	 * Each invitee is a uid, or a UidStamp for one reached on the phone network.
	 */
	public InviteUsersToSession(String sessionId, Object[] inviteeUids) {
		super("inviteUsersToSession");
		putValue("sessionId", sessionId);
		putValue("inviteeUids", inviteeUids);
	}

	public String getSessionId() {
		return getString("sessionId");
	}

	public static final class InviteUsersToSessionResp extends Response {}
}
