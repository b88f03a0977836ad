package cc.alnerex.service.signal;

/**
 * The body of a signal that the chat page sends to the other members of a meetup, as JSON: type
 * 3 says the sender leaves the call to switch to another one, type 12 that the telephone member
 * targetUid was removed from it.
 */
public class SignalPayload {
    public final int type;
    public int targetUid;

    public SignalPayload(int type) {
        this.type = type;
    }
}
