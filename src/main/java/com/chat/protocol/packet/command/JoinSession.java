package com.chat.protocol.packet.command;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;
import com.app.meetup.api.model.Session;
import com.google.gson.annotations.SerializedName;

/**
 * joinSession
 */
public class JoinSession extends Command {

	public JoinSession(String sessionId) {
		super("joinSession");
		putValue("sessionId", sessionId);
	}

	public String getSessionId() {
		return getString("sessionId");
	}

	public static final class JoinSessionResp extends Response {
		@SerializedName("session")
		private Session session;

		public Session getSession() {
			return session;
		}

		@Override
		public String toString() {
			return "JoinSessionResp [code=" + getCode() + ", session=" + session + "]";
		}
	}
}
