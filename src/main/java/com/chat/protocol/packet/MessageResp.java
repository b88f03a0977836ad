/*
 * Acknowledgment packet of type 2 that ties a packet id to a message id and a status code.
 */
package com.chat.protocol.packet;

import com.google.gson.annotations.SerializedName;

public class MessageResp extends Packet {
	@SerializedName("code")
	private int code = 200;
	@SerializedName("messageId")
	private long messageId;
	
	
	public MessageResp(long id, long messageId, int code) {
		super(2);
		// Sets the inherited packet id directly, because Packet's constructors leave it at 0.
		this.id = id;
		this.messageId = messageId;
		this.code = code;
	}

	public long getMessageId() {
		return messageId;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return "SMessageResp [code=" + code + ", messageId=" + messageId + "]";
	}
}
