/*
 * Command requesting a page of a session's members, using a start index fromIdx and a page size.
 */
package com.chat.protocol.packet.command;

import java.util.Arrays;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;
import com.app.meetup.api.model.SessionUser;
import com.google.gson.annotations.SerializedName;

/**
 * getSessionMembers
 */
public class GetSessionMembers extends Command {
	public GetSessionMembers(String sessionId, int fromIdx, int size) {
		super("getSessionMembers");
		putValue("sessionId", sessionId);
		putValue("fromIdx", fromIdx);
		putValue("size", size);
	}
	
	public static final class GetSessionMembersResp extends Response {
		@SerializedName("members")
		private SessionUser[] members = new  SessionUser[0];
		
		public SessionUser[] getMembers() {
			return members;
		}
		
		@Override
		public String toString() {
			return "GetSessionMembersResp [members=" + Arrays.toString(members) + "]";
		}
	}
}
