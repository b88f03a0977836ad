/*
 * Command reporting the network type and quality codes; the reply's toString puts its own name
 * before the Response form, e.g. "SetUserNetworkStateResp SCommandResp [...]".
 */
package com.chat.protocol.packet.command;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;

/**
 * setUserNetworkState
 */
public class SetUserNetworkState extends Command {
	public SetUserNetworkState(int netType, int netQuality) {
		super("setUserNetworkState");
		putValue("netType", netType);
		putValue("netQuality", netQuality);
	}
	
	public static final class SetUserNetworkStateResp extends Response {
		@Override
		public String toString() {
			return "SetUserNetworkStateResp " + super.toString();
		}
	}
}
