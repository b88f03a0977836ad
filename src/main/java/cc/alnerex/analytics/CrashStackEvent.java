/*
 * Builds a crash_stack event that holds the phone number under pNum and the stack trace text,
 * stamped in seconds by TimedUserEvent.
 */
package cc.alnerex.analytics;

@org.msgpack.annotation.Message
public class CrashStackEvent extends TimedUserEvent {

    public CrashStackEvent(
            int uid,
            String phoneNumber,
            String trace,
            long currentTimestamp
    ) {

        super("crash_stack", uid, currentTimestamp);

        // This writes uid again, with the same value UserEvent already stored.
        data.put("uid", uid);
        data.put("pNum", phoneNumber);
        data.put("trace", trace);
    }
}
