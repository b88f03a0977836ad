/*
 * Chat message packet of type 1 whose fields map to the JSON names shown; the content type uses
 * the TYPE_ constants and defaults to text.
 */
package com.chat.protocol.packet;

import com.google.gson.annotations.SerializedName;

public class Message2 extends Packet {
	public static int TYPE_TEXT = 1;
	public static int TYPE_IMAGE = 2;
	public static int TYPE_AUDIO = 3;
	public static int TYPE_VIDEO = 4;
	
	@SerializedName("msgId")
	private long msgId;
	@SerializedName("from")
	private int sender;
	@SerializedName("cType")
	private int contentType = TYPE_TEXT;
	@SerializedName("meetupId")
	private String meetupId;
	@SerializedName("sessionId")
	private String sessionId;
	@SerializedName("content")
	private String content;
	
	/**
	 * Sets only the packet type; all message fields stay at their defaults until filled, such as
	 * by deserialization.
	 */
	protected Message2() {
		super(1);
	}
	
	/**
	 * msgId and sender are not set here, so they stay 0 on a message built this way.
	 */
	public Message2(String meetupId, String sessionId, int contentType, String content) {
		super(1);
		this.meetupId = meetupId;
		this.sessionId = sessionId;
		this.contentType = contentType;
		this.content = content;
	}
	
	public int getSender() {
		return sender;
	}
	
	public String getMeetupId() {
		return meetupId;
	}
	
	public int getContentType() {
		return contentType;
	}
	
	public String getContent() {
		return content;
	}

	public long getMsgId() {
		return msgId;
	}
	
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Content is printed as "hidden", so logging a message never shows its text.
	 */
	@Override
	public String toString() {
		return "SMessage [msgId=" + msgId + ", from=" + sender + ", meetupId=" + meetupId + ", sessionId=" + sessionId
				+ ", cType=" + contentType + ", content=" + "hidden" + "]";
	}
}
