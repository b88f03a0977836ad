package com.chat.protocol.packet;

import com.google.gson.annotations.SerializedName;

/**
 * Reply packet of type 4 holding a success flag, error text, the command name, an elapsed value
 * and a status code; each command nests a subclass that adds its payload.
 */
public class Response extends Packet {
	@SerializedName("success")
	private boolean success;
	@SerializedName("error")
	private String error;
	@SerializedName("cmd")
	private String cmd;
	@SerializedName("elapsed")
	private int elapsed;
	@SerializedName("code")
	private int code = 200;
	
	public Response() {
		super(4);
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setError(String error) {
		this.error = error;
	}

	/**
	 * There is no setter, so this stays false unless it is set by deserialization.
	 */
	public boolean isSuccess() {
		return success;
	}

	public String getError() {
		return error;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return "SCommandResp [success=" + success + ", error=" + error
				+ ", code=" + code + ", cmd=" + cmd + ", elapsed=" + elapsed
				+ "]";
	}
	
	
}
