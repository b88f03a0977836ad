/*
 * Builds a call_estb event for call setup. It records the call name, network, pnq, error code,
 * l_err and the event code under _e, on top of the timed user fields.
 */
package cc.alnerex.analytics;

@org.msgpack.annotation.Message
public class CallEstablishEvent extends TimedUserEvent {


    public CallEstablishEvent(
            int uid,
            long currentTimestamp,
            short net,
            String cname,
            short pnq,
            short ec,
            short l_err,
            short eventCode
    ) {
        super("call_estb", uid, currentTimestamp);

        data.put("cname", cname);
        data.put("net", net);
        data.put("pnq", pnq);
        data.put("ec", ec);
        data.put("l_err", l_err);
        data.put("_e", eventCode);
    }

}
