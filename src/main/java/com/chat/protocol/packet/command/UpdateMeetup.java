/*
 * Command setting a meetup's name; the id and name are kept in the data map and read back through
 * the getters, which return null if a value is absent.
 */
package com.chat.protocol.packet.command;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;

public class UpdateMeetup extends Command {
	public UpdateMeetup(String meetupId, String meetupName) {
		super("updateMeetup");
		putValue("meetupId", meetupId);
		putValue("meetupName", meetupName);
	}
	
	public String getMeetupId() {
		return getString("meetupId");
	}
	
	public String getMeetupName() {
		return getString("meetupName");
	}

	public static final class UpdateMeetupResp extends Response {}
}
