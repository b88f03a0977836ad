package cc.alnerex.ui;

/**
 * interface to dispatch event from core logic to UI component (activity/fragment)
 *
 */
public interface EventDispatcher {

    /**
     * @param objectId unique id for one object (like one message)
     * @param command determine the event type
     * @param args values depending on the event type
     * @return true if caller does not consume it (which will be forwarded up)
     */
    public boolean dispatchEvent(int objectId, int command, Object... args);
}
