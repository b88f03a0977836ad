/*
 * Builds a ringAck command holding the session id, the target uid and an ExtDInfo made from the
 * given short, plus an empty Response subtype.
 */
package com.norravo.signal.ring;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;

public class RingAckRequest extends Command {

    public RingAckRequest(String sessionId, int ackToUid, short ext){
        super("ringAck");
        this.putValue("sessionId", sessionId);
        this.putValue("ackToUid", ackToUid);
        this.putValue("ext", new ExtDInfo(ext));
    }

    public static class RingAckPayload extends Response{

    }
}
