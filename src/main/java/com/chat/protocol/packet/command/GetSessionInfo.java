/*
 * Command requesting one session by id; the reply returns it as a Session, and its toString also
 * prints the inherited id, timestamp, type and data.
 */
package com.chat.protocol.packet.command;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;
import com.app.meetup.api.model.Session;
import com.google.gson.annotations.SerializedName;

/**
 * getSessionInfo
 */
public class GetSessionInfo extends Command {
	public GetSessionInfo(String sessionId) {
		super("getSessionInfo");
		putValue("sessionId", sessionId);
	}
	
	public static final class GetSessionInfoResp extends Response {
		@SerializedName("session")
		private Session session;
		
		public Session getSession() {
			return session;
		}
		
		@Override
		public String toString() {
			return "GetSessionInfoResp [id=" + id + ", timestamp=" + timestamp + ", type=" + type + ", data=" + data + ", session=" + session + "]";
		}
	}
}
