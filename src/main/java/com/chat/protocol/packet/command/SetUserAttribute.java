package com.chat.protocol.packet.command;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;

/**
 * setUserAttribute
 */
public class SetUserAttribute extends Command {
	public SetUserAttribute(String key, String value) {
		super("setUserAttribute");
		putValue("sessionId", key);
		// The value is sent under "value"; the key argument is stored as shown above.
		putValue("value", value);
	}
	
	public static final class SetUserAttributeResp extends Response {}
}
