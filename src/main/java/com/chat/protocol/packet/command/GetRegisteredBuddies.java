/*
 * Command with no parameters asking for the user's registered buddies; the reply returns them as a
 * list.
 */
package com.chat.protocol.packet.command;

import java.util.List;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;
import com.app.meetup.api.model.RegisteredBuddy;
import com.google.gson.annotations.SerializedName;

public class GetRegisteredBuddies extends Command {
	public GetRegisteredBuddies() {
		super("getRegisteredBuddies");
	}
	
	public static final class GetRegisteredBuddiesResp extends Response {
		@SerializedName("registeredBuddies")
		private List<RegisteredBuddy> registeredBuddies;

		public List<RegisteredBuddy> getRegisteredBuddies() {
			return registeredBuddies;
		}
		
		@Override
		public String toString() {
			// Also prints the inherited packet fields id, timestamp, type and data, not only the
			// payload.
			return "GetRegistereBuddiesResp [id=" + id + ", timestamp=" + timestamp + ", type=" + type + ", data=" + data + ", registeredBuddies=" + registeredBuddies + "]";
		}
		
	}
}
