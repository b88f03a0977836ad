package cc.alnerex.core;

import java.util.HashSet;
import java.util.Set;

/**
 * A meetup (kind 1) or session (kind 2) subscription held by the daemon: notices for a key with no
 * enabled subscription are not applied live. Several subscribers may share one key.
 */
public class SubscriptionStatus {
    public final int kind;
    public volatile boolean enabled;
    private final Set<Integer> subscribers = new HashSet<Integer>(2);

    public SubscriptionStatus(int uid, int kind, boolean enabled) {
        this.kind = kind;
        this.enabled = enabled;
        subscribers.add(uid);
    }

    public synchronized void addSubscriber(int uid) {
        subscribers.add(uid);
    }

    /** Returns true when no subscriber is left. */
    public synchronized boolean removeSubscriber(int uid) {
        subscribers.remove(uid);
        return subscribers.isEmpty();
    }

    @Override
    public synchronized String toString() {
        return "SubscriptionStatus{kind=" + kind + ", enabled=" + enabled + ", subscribers="
                + subscribers + "}";
    }
}
