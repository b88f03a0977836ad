/*
 * Command creating a session from member numbers, with an optional name. The reply carries the new
 * session, its meetup, a token and the numbers that belong to no registered user.
 */
package com.chat.protocol.packet.command;

import java.util.Arrays;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;
import com.app.meetup.api.model.Meetup;
import com.app.meetup.api.model.Session;
import com.google.gson.annotations.SerializedName;

public class CreateSession extends Command {
	public CreateSession(String sessionName, Object[] memberPNums) {
		super("createSession");
		// With no name, the key is left out of the data map entirely, so readers see it as absent.
		if (sessionName != null) {
			putValue("sessionName", sessionName);
		}
		// memberPNums is always stored, even when it is null.
		putValue("memberPNums", memberPNums);
	}

	public CreateSession(Object[] memberPNums) {
		this(null, memberPNums);
	}

	public static final class CreateSessionResp extends Response {
		@SerializedName("session")
	    private Session session;
	    @SerializedName("meetup")
	    private Meetup meetup;
	    // includes only pnums that are not registered users.
	    @SerializedName("unregisteredPNums")
	    private String[] unregisteredPNums;
	    @SerializedName("token")
	    private String token;
	    
	    public Session getSession() {
	    	return session;
	    }
	    
	    public Meetup getMeetup() {
	    	return meetup;
	    }
	    
	    public String getToken() {
	    	return token;
	    }
	    
		@Override
		public String toString() {
			if ("standalone".equals("okcall")) {
				return "CreateSessionResp [meetup=" + meetup + ", session=" + session 
						+  ", unregisteredPNums=" + Arrays.toString(unregisteredPNums) + "]";
			}
			// Only the count is logged, with null counted as 0, e.g. three unregistered numbers
			// print as unregisteredPNums=3.
			int len = unregisteredPNums != null ? unregisteredPNums.length : 0;
			return "CreateSessionResp [meetup=" + meetup + ", session=" + session 
					+  ", unregisteredPNums=" + len + "]";
		}
		
	}
}
