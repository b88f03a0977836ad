/*
 * Command requesting the profiles of the given user ids; the reply returns them as a UserProfile
 * array, which toString prints element by element.
 */
package com.chat.protocol.packet.command;

import java.util.Arrays;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;
import com.app.meetup.api.model.UserProfile;
import com.google.gson.annotations.SerializedName;

/**
 * getProfiles
 */
public class GetProfiles extends Command {

	public GetProfiles(int[] uids) {
		super("getProfiles");
		// The int array is stored as is, not copied.
		putValue("uids", uids);
	}
	
	public static final class GetProfilesResp extends Response {
		@SerializedName("profiles")
		private UserProfile[] profiles;
		
		public UserProfile[] getProfiles() {
			return profiles;
		}
		
		@Override
		public String toString() {
			return "GetProfilesResp [profiles=" + Arrays.toString(profiles) + "]";
		}
	}
}
