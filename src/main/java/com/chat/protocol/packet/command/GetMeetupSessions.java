/*
 * Command requesting the sessions of one meetup by id; the reply holds them as a Session array,
 * which is null if the reply has none.
 */
package com.chat.protocol.packet.command;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;
import com.app.meetup.api.model.Session;
import com.google.gson.annotations.SerializedName;

/**
 * getMeetupSessions
 */
public class GetMeetupSessions extends Command {

	public GetMeetupSessions(String meetupId) {
		super("getMeetupSessions");
		putValue("meetupId", meetupId);
	}

    public static final class GetMeetupSessionsResp extends Response {
		@SerializedName("sessions")
		private Session[] sessions;
		
		public Session[] getSessions() {
			return sessions;
		}
	}
}
