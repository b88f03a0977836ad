/*
 * Holds a call-control action that Gson decodes from JSON: code is compared against the ACTION_
 * constants, and extra and extra2 carry arguments that depend on the action, such as a target
 * account or a flag.
 */
package cc.alnerex.service.message;

import com.google.gson.annotations.SerializedName;

public class ActionMessage {
	public static final int ACTION_HOLD 			= 0x02;
	public static final int ACTION_BYE 				= 0x03;
	public static final int ACTION_REOMOTE_OFFLINE	= 0x06;
	public static final int ACTION_NO_RESPOND 		= 0x05;
	public static final int ACTION_REOMOTE_KICK 	= 0x0C;
	public static final int ACTION_RING_ACK			= 0x09;
	public static final int ACTION_REDIAL			= 0x0A;

	@SerializedName("code")
	public final int code;
	
	@SerializedName("extra")
	public int extra;
	
	@SerializedName("extra2")
	public int extra2;
	
	public ActionMessage(int code) {
		this.code = code;
	}
}
