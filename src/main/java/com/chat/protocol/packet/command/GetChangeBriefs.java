/*
 * Command asking for session and meetup briefs changed between two dates, up to a limit. The reply
 * lists sessions, unnotified sessions and meetups as brief arrays.
 */
package com.chat.protocol.packet.command;

import java.util.Arrays;
import java.util.Date;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;
import com.app.meetup.api.model.MeetupBrief;
import com.app.meetup.api.model.SessionBrief;
import com.google.gson.annotations.SerializedName;

/**
 * getChangeBriefs
 */
public class GetChangeBriefs extends Command {

	public GetChangeBriefs() {
		// Defaults are no date bounds (null from and to) and a limit of 30.
		this(null, null, 30);
	}
	
	public GetChangeBriefs(Date from, Date to, int limit) {
		super("getChangeBriefs");
		// Null dates are still stored, so the keys exist with null values.
		putValue("from", from);
		putValue("to", to);
		putValue("limit", new Integer(limit));
	}

	public static final class GetChangeBriefsResp extends Response {
		@SerializedName("sessions")
	    private SessionBrief[] sessions = new SessionBrief[0];
		@SerializedName("unnotifiedSessions")
		private SessionBrief[] unnotifiedSessions = new SessionBrief[0];
		@SerializedName("meetups")
	    private MeetupBrief[] meetups = new MeetupBrief[0];
	
	    public SessionBrief[] getSessions() {
	    	return sessions;
	    }

	    public SessionBrief[] getUnnotifiedSessions() {
	    	return unnotifiedSessions;
	    }
	    
	    public MeetupBrief[] getMeetups() {
	    	return meetups;
	    }
		
		@Override
		public String toString() {
			return "GetLatestBriefsResp [meetups=" + Arrays.toString(meetups) + ", sessions="
					+ Arrays.toString(sessions) + ", unnotifiedSessions=" + Arrays.toString(unnotifiedSessions) + "] " 
					+ getTimestamp();
		}
	}

}
