/*
 * Command with no parameters, sent by name only; the reply has no fields beyond the common
 * response.
 */
package com.chat.protocol.packet.command;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;

/**
 * unsubStatesNotified
 */
public class UnsubStatesNotified extends Command {

	public UnsubStatesNotified() {
		super("unsubStatesNotified");
	}

	public static final class UnsubStatesNotifiedResp extends Response {}
}
