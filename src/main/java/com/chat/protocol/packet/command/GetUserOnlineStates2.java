package com.chat.protocol.packet.command;

import java.util.Arrays;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;
import com.app.meetup.api.model.UserOnlineState;
import com.google.gson.annotations.SerializedName;

/**
 * getUserOnlineStates2
 */
public class GetUserOnlineStates2 extends Command {

	public GetUserOnlineStates2(int[] uids) {
		super("getUserOnlineStates2");
		putValue("uids", uids);
	}

	public static final class GetUserOnlineStates2Resp extends Response {
		@SerializedName("states")
		private UserOnlineState[] states = new UserOnlineState[0];

		public UserOnlineState[] getStates() {
			return states;
		}

		@Override
		public String toString() {
			return "GetUserOnlineStates2Resp [states=" + Arrays.toString(states) + "]";
		}
	}
}
