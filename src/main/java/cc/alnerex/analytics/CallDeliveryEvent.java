/*
 * Builds a call_dlvy event with the network fields, call type and name, an error code, and the
 * event code under _e, stamped in seconds by TimedUserEvent.
 */
package cc.alnerex.analytics;

// cType 0 reports the peer's uid and device details, otherwise the peer's number and invite flag
@org.msgpack.annotation.Message
public class CallDeliveryEvent extends TimedUserEvent {


    public CallDeliveryEvent(
            int uid,
            long currentTimestamp,
            short net,
            short str,
            short cType,
            String cname,
            short ec,
            short eventCode,
            Object pID,
            short inv,
            short chType,
            short ps,
            short pos,
            String po_v,
            String pmfr,
            String pmd,
            int papi_lvl,
            String papp,
            int pbld,
            String pver
    ) {
        super("call_dlvy", uid, currentTimestamp);

        data.put("net", net);
        data.put("str", str);

        // With cType 0, pID is stored as puid along with chType and the peer's OS, maker, model,
        // API level, app, build and version. For any other cType, pID goes in pnum with inv, and
        // chType and those peer fields are left out.
        if(cType == 0){
            data.put("chType", chType);
            data.put("puid", pID);
            data.put("ps", ps);
            data.put("pos", pos);
            data.put("po_v", po_v);
            data.put("pmfr", pmfr);
            data.put("pmd", pmd);
            data.put("papi_lvl", papi_lvl);
            data.put("papp", papp);
            data.put("pbld", pbld);
            data.put("pver", pver);
        }else {
            data.put("pnum", pID);
            data.put("inv", inv);
        }
        // cType, cname, ec and _e are written for every call type.
        data.put("cType", cType);
        data.put("cname", cname);
        data.put("ec", ec);
        data.put("_e", eventCode);
    }

}
