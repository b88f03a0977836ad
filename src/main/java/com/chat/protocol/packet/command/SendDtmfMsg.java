/*
 * Command sending a content string to the given user ids within a session; the reply has no extra
 * fields.
 */
package com.chat.protocol.packet.command;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;

/**
 * sendDtmfMsg
 */
public class SendDtmfMsg extends Command {

	public SendDtmfMsg(String sessionId, int[] uids, String content) {
		super("sendDtmfMsg");
		putValue("sessionId", sessionId);
		putValue("uids", uids);
		putValue("content", content);
	}

	public static final class SendDtmfMsgResp extends Response {}
}
