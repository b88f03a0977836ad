/*
 * Command setting one user attribute to a string value under the given key; the reply has no extra
 * fields.
 */
package com.chat.protocol.packet.command;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;

/**
 * setUserAttribute
 */
public class SetUserAttribute extends Command {
	public SetUserAttribute(String key, String value) {
		super("setUserAttribute");
		putValue("key", key);
		putValue("value", value);
	}
	
	public static final class SetUserAttributeResp extends Response {}
}
