/*
 * Command fetching messages of a meetup within the id range bounded by minId and maxId, with a
 * size count; the reply returns them as Message2 packets.
 */
package com.chat.protocol.packet.command;

import java.util.List;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Message2;
import com.chat.protocol.packet.Response;
import com.google.gson.annotations.SerializedName;

/**
 * getMessages
 */
public class GetMessages extends Command{
	public GetMessages(String meetupId, long minId, long maxId, int size) {
		super("getMessages");
		putValue("meetupId", meetupId);
		// The long and int arguments are boxed into Long and Integer values in the data map.
		putValue("minId", minId);
		putValue("maxId", maxId);
		putValue("size", size);
	}
	
	public static final class GetMessagesResp extends Response {
		@SerializedName("messages")
		private List<Message2> messages;
		
		public List<Message2> getMessages() {
			return messages;
		}
		
		@Override
		public String toString() {
			return "GetMessagesResp [messages=" + messages + "]";
		}
	}
}
