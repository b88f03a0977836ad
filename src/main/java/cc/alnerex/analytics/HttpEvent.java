/*
 * Builds an http event for one request: host and api, ctx and offset, network state, pnq, the
 * error code and _e, and the request and response lengths. TimedUserEvent stamps it with _lts in
 * seconds.
 */
package cc.alnerex.analytics;

@org.msgpack.annotation.Message
public class HttpEvent extends TimedUserEvent {

    public HttpEvent(
            int uid,
            String host,
            String api,
            long currentTimestamp,
            short net,
            short pnq,
            short ec,
            int _e,
            int ctx,
            int offset,
            int reqlen,
            int rsplen
    ) {
        super("http", uid, currentTimestamp);

        data.put("host", host);
        data.put("api", api);
        data.put("ctx", ctx);
        data.put("offset", offset);
        data.put("net", net);
        data.put("pnq", pnq);
        data.put("ec", ec);
        data.put("_e", _e);
        data.put("reqlen", reqlen);
        data.put("rsplen", rsplen);
    }
}
