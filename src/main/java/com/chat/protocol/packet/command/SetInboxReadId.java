/*
 * Command setting the inbox read id of a meetup to the given message id; the reply carries no
 * payload and prints with empty brackets.
 */
package com.chat.protocol.packet.command;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;

/**
 * setInboxReadId
 */
public class SetInboxReadId extends Command {

	public SetInboxReadId(String meetupId, long msgId) {
		super("setInboxReadId");
		putValue("meetupId", meetupId);
		putValue("msgId", msgId);
	}
	
	public static final class SetInboxReadIdResp extends Response {
	    @Override
	    public String toString() {
	    	return "SetInboxReadIdResp []";
	    }
	}

}
