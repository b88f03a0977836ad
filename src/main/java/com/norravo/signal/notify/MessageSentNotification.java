/*
 * Reads a request id, a message id and a code from JSON into a notice built with code 100; the two
 * ids are longs, so values beyond the int range are kept intact.
 */
package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;

public class MessageSentNotification extends Notice {
	
	@SerializedName(value = "reqId")
	private long reqId;
	
	@SerializedName(value = "messageId")
	private long messageId;
	
	@SerializedName(value = "code")
	private int code;


	public MessageSentNotification() {
		super(100);
	}

	public long getMessageId() {
		return messageId;
	}


	public int getCode() {
		return code;
	}

	/**
	 * Prints the Notice fields first, then reqId, messageId and code.
	 */
	@Override
	public String toString() {
		return "MessageSentNotification [id=" + id + ", timestamp="
				+ timestamp + ", type=" + type + ", data=" + data + ", nType="
				+ notificationType + ", reqId=" + reqId +  ", messageId=" + messageId + ", code=" + code+ "]";
	}

}
