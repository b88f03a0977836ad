/*
 * Adds _lts, the given millisecond timestamp cut to whole seconds, to a user event; 12345 ms
 * becomes 12.
 */
package cc.alnerex.analytics;

class TimedUserEvent extends UserEvent {

    protected TimedUserEvent(String name, int uid, long currentTimestamp) {
        super(name, uid);

        // log time in seconds
        data.put("_lts", currentTimestamp / 1000l);
    }
}
