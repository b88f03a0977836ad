package com.chat.protocol.packet.command;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;

/**
 * leaveMeetup
 */
public class LeaveMeetup extends Command {

	public LeaveMeetup(String meetupId) {
		super("leaveMeetup");
		putValue("meetupId", meetupId);
	}

	public String getMeetupId() {
		return getString("meetupId");
	}

	public static final class LeaveMeetupResp extends Response {}
}
