/*
 * Command holding a list of contact hashes and an append flag under the name
 * "do_not_send_to_server". Getters read both values back from the data map, and the reply lists
 * registered buddies.
 */
package com.chat.protocol.packet.command;

import java.util.ArrayList;
import java.util.List;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;
import com.app.meetup.api.model.RegisteredBuddy;
import com.google.gson.annotations.SerializedName;

public class UploadContactHashes2 extends Command {
	public UploadContactHashes2(ArrayList<String> hashes, boolean append) {
		super("do_not_send_to_server");
		putValue("contactHashes", hashes);
		putValue("append", append);
	}
	
	public ArrayList<String> getContactHashes() {
		return getValueAs("contactHashes", ArrayList.class);
	}
	
	/**
	 * Unboxes the stored Boolean; if the entry were missing or not a Boolean, getValueAs would
	 * return null and unboxing it would throw NullPointerException.
	 */
	public boolean isAppend() {
		return getValueAs("append", Boolean.class);
	}

	public static final class UploadContactHashes2Resp extends Response {
		@SerializedName("buddies")
	    private List<RegisteredBuddy> buddies;
		
		public List<RegisteredBuddy> getRegisteredBuddies() {
			return buddies;
		}
		
		@Override
		public String toString() {
			return "UploadContactHashes2Resp [registeredBuddies=" + buddies + "]";
		}
	}
}
