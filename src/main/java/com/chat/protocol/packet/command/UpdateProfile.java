/*
 * Command setting the user's nick; the reply carries no payload and prints as "UpdateProfileResp
 * []".
 */
package com.chat.protocol.packet.command;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;

/**
 * updateProfile
 */
public class UpdateProfile extends Command {

	public UpdateProfile(String nick) {
		super("updateProfile");
		putValue("nick", nick);
	}

	public static final class UpdateProfileResp extends Response {
		@Override
		public String toString() {
			return "UpdateProfileResp []";
		}
	}
	
}
