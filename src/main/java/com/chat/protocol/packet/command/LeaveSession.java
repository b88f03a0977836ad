package com.chat.protocol.packet.command;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;

/**
 * leaveSession
 */
public class LeaveSession extends Command {

	public LeaveSession(String sessionId) {
		super("leaveSession");
		putValue("sessionId", sessionId);
	}

	public String getSessionId() {
		return getString("sessionId");
	}

	public static final class LeaveSessionResp extends Response {}
}
