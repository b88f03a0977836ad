/*
 * Notification packet of type 2, the same type value MessageResp uses, carrying its kind as
 * "nType".
 */
package com.chat.protocol.packet;

import com.google.gson.annotations.SerializedName;

public class Notice extends Packet {
	@SerializedName("nType")
	protected int notificationType;
	
	public Notice(int notificationType) {
		super(2);
		this.notificationType = notificationType;
	}

	public int getNotificationType() {
		return notificationType;
	}
}
