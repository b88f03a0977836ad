/*
 * Reads a single integer under the JSON key code into a notice built with the fixed code 10; a
 * missing key leaves it 0.
 */
package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;

public class ForcedDisconnectNotification extends Notice {

	@SerializedName(value = "code")
	private int code;

	public ForcedDisconnectNotification() {
		super(10);
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return "ForcedDisconnectNotification [id=" + id + ", type=" + type
				+ ", timestamp=" + timestamp + ", nType="
				+ notificationType + ", data=" + data + ", code=" + code + "]";
	}

}
