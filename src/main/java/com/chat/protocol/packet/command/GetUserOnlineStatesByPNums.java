package com.chat.protocol.packet.command;

import java.util.Arrays;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;
import com.app.meetup.api.model.UserOnlineState;
import com.google.gson.annotations.SerializedName;

/**
 * getUserOnlineStatesByPNums
 */
public class GetUserOnlineStatesByPNums extends Command {

	public GetUserOnlineStatesByPNums(String[] pNums) {
		super("getUserOnlineStatesByPNums");
		// The result handler reads the queried numbers back under this key.
		putValue("queryPhones", pNums);
	}

	public static final class GetUserOnlineStatesByPNumsResp extends Response {
		@SerializedName("states")
		private UserOnlineState[] states = new UserOnlineState[0];

		public UserOnlineState[] getStates() {
			return states;
		}

		@Override
		public String toString() {
			return "GetUserOnlineStatesByPNumsResp [states=" + Arrays.toString(states) + "]";
		}
	}
}
