/*
 * Command declining to join the given session; the id can be read back with getSessionId, and the
 * reply has no extra fields.
 */
package com.chat.protocol.packet.command;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;

/**
 * declineToJoinSession
 */
public class DeclineToJoinSession extends Command {

	public DeclineToJoinSession(String sessionId) {
		super("declineToJoinSession");
		putValue("sessionId", sessionId);
	}
	
	public String getSessionId() {
		return getString("sessionId");
	}

	public static final class DeclineToJoinSessionResp extends Response {}
}
