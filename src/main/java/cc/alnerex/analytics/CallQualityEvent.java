/*
 * Builds a call_quality event. It adds the call type, ctx, chM and the peer id to the common, uid
 * and _lts fields, then the cnt, idx, drop, delay, loss and td counters.
 */
package cc.alnerex.analytics;

@org.msgpack.annotation.Message
public class CallQualityEvent extends TimedUserEvent {

    public CallQualityEvent(
            int uid,
            long currentTimestamp,
            short cType,
            int ctx,
            String chM,
            Object pID, // reported as puid when cType is 0, otherwise as pnum
            int cnt,
            int idx,
            short drop,
            short delay,
            short loss,
            int td
    ) {
        super("call_quality", uid, currentTimestamp);

        data.put("cType", cType);
        data.put("ctx", ctx);
        data.put("chM", chM);
        // Example: cType 0 with pID 42 stores puid 42, while cType 1 with a number string stores
        // that string under pnum.
        if(cType == 0)
            data.put("puid", pID);
        else
            data.put("pnum", pID);

        data.put("cnt", cnt);
        data.put("idx", idx);
        data.put("drop", drop);
        data.put("delay", delay);
        data.put("loss", loss);
        data.put("td", td);
    }
}
