/*
 * Builds an app_crash event that adds the crash level, count and no_count, under c_l, c_c and
 * c_nc, to the common and uid fields.
 */
package cc.alnerex.analytics;

@org.msgpack.annotation.Message
public class AppCrashEvent extends UserEvent {

    public AppCrashEvent(
            int uid,
            short level,
            short count,
            short no_count
    ) {
        super("app_crash", uid);

        data.put("c_l", level);
        data.put("c_c", count);
        data.put("c_nc", no_count);
    }

}
