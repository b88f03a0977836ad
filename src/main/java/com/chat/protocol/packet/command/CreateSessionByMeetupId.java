/*
 * Command creating a session for an existing meetup, optionally passing invitee numbers and
 * pstnUids; the reply has the same fields as the CreateSession reply.
 */
package com.chat.protocol.packet.command;

import java.util.Arrays;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;
import com.app.meetup.api.model.Meetup;
import com.app.meetup.api.model.Session;
import com.google.gson.annotations.SerializedName;

public class CreateSessionByMeetupId extends Command {
	public CreateSessionByMeetupId(String meetupId, Object[] inviteePNums, int[] pstnUids) {
		super("createSessionByMeetupId");
		putValue("meetupId", meetupId);
		// Null arrays are not stored, so each key appears only when its array is given.
		if (inviteePNums != null) {
			putValue("inviteePNums", inviteePNums);
		}
		if (pstnUids != null) {
			putValue("pstnUids", pstnUids);
		}
	}
	
	/**
	 * Reads the id back from the data map; this is null if the stored value is not a String.
	 */
	public String getMeetupId() {
		return getString("meetupId");
	}
	
	
	public static final class CreateSessionByMeetupIdResp extends Response {
		@SerializedName("session")
		private Session session;
		@SerializedName("meetup")
		private Meetup meetup;
		// includes only pnums that are not registered users.
		@SerializedName("unregisteredPNums")
		private String[] unregisteredPNums;
		@SerializedName("token")
		private String token;
		
		public Meetup getMeetup() {
			return meetup;
		}
		
		public Session getSession() {
			return session;
		}
		
		public String getToken() {
			return token;
		}

		@Override
		public String toString() {
			if ("standalone".equals("okcall")) {
				return "CreateSessionByMeetupIdResp [session=" + session + ", meetup=" + meetup
						+ ", unregisteredPNums=" + Arrays.toString(unregisteredPNums) + "]";
			}
			// Logs only the count of unregistered numbers, which is 0 when the array is null.
			int len = unregisteredPNums != null ? unregisteredPNums.length : 0;
			return "CreateSessionByMeetupIdResp [session=" + session + ", meetup=" + meetup
					+ ", unregisteredPNums=" + len + "]";
		}
		
	}
}
