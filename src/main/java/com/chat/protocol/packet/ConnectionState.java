/*
 * Connection lifecycle states, each with a numeric code and a label; Disconnected and
 * DisconnectedWait share one label and differ only by code (-1 and -2).
 */
package com.chat.protocol.packet;

public enum ConnectionState { 
	NotInitialized(-100, "not_initialized"), 
	Connecting(0, "connecting"), 
	Connected(1, "connected"), 
	Disconnected(-1, "disconnected"),
	DisconnectedWait(-2, "disconnected"),  
	Closed(-3, "closed");
	
	private int code;
	private String label;
	
	private ConnectionState(int code, String label) {
		this.code = code;
		this.label = label;
	}
	
	public int getCode() {
		return code;
	}
}
