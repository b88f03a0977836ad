/*
 * Command asking to remove the given user ids from a session; its reply adds nothing to the common
 * response fields.
 */
package com.chat.protocol.packet.command;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;

/**
 * askPstnUsersToLeave
 */
public class AskPstnUsersToLeave extends Command {

	public AskPstnUsersToLeave(String sessionId, int[] uids) {
		super("askPstnUsersToLeave");
		putValue("sessionId", sessionId);
		putValue("uids", uids);
	}

	public static final class AskPstnUsersToLeaveResp extends Response {}
}
