/*
 * Carries a uid and the phone number sent under the key pNum, which Gson writes into the private
 * fields for callers to read through the two getters.
 */
package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;

public class ContactBuddyRegisteredNotification extends Notice {
	
	@SerializedName(value = "uid")
	private int uid;

	@SerializedName(value = "pNum")
	private String phoneNumber;

	public ContactBuddyRegisteredNotification() {
		// Gson runs this no-arg constructor, so 5001 is handed to Notice before the fields are
		// filled.
		super(5001);
	}

	public int getUid() {
		return uid;
	}

	public String getPhoneNumber() {
	  return phoneNumber;
	}

	@Override
	public String toString() {
		return "ContactBuddyRegisteredNotification [id=" + id + ", nType=" + notificationType + ", timestamp="
				+ timestamp + ", type=" + type + ", data=" + data + ", uid=" + uid + ", pNum=" + phoneNumber + "]";
	}

}
