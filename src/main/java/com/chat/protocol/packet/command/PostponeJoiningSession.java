package com.chat.protocol.packet.command;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;

/**
 * postponeJoiningSession
 */
public class PostponeJoiningSession extends Command {

	public PostponeJoiningSession(String sessionId, int callType) {
		super("postponeJoiningSession");
		putValue("sessionId", sessionId);
		putValue("ct", callType);
	}

	public static final class PostponeJoiningSessionResp extends Response {}
}
