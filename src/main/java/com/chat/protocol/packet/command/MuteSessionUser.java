package com.chat.protocol.packet.command;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;

/**
 * muteSessionUser
 */
public class MuteSessionUser extends Command {

	public MuteSessionUser(String sessionId, int uid, boolean muted) {
		super("muteSessionUser");
		putValue("sessionId", sessionId);
		putValue("mutee", uid);
		putValue("muted", muted);
	}

	public static final class MuteSessionUserResp extends Response {}
}
