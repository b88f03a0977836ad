/*
 * Builds a client error event under the caller's event name. Unlike the timed events, it stores
 * errTimestamp exactly as given under c_et, with no conversion to seconds.
 */
package cc.alnerex.analytics;

@org.msgpack.annotation.Message
public class ClientErrorEvent extends UserEvent {

    public ClientErrorEvent(
            String event,
            int uid,
            long errTimestamp,
            short net,
            short pnq,
            short ec,
            short _e_
    ) {
        super(event, uid);

        data.put("c_et", errTimestamp);
        data.put("net", net);
        data.put("pnq", pnq);
        data.put("ec", ec);
        data.put("_e", _e_);
    }
}
