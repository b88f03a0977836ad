/*
 * Base for commands: packets of type 3 whose name is serialized as "cmd".
 */
package com.chat.protocol.packet;

import com.google.gson.annotations.SerializedName;

public abstract class Command extends Packet {
	@SerializedName("cmd")
	private String name;

	protected Command(String name) {
		super(3);
		this.name = name;
	}
}
