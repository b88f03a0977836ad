package cc.alnerex.service.link;

/**
 * A callback that MeetupDataHelper calls for users missing from the local tables. The
 * implementation (NotificationThread) fetches their profiles from the server and returns a
 * UserProfile, a UserProfile[] or null.
 */
public interface Handler2 {
    Object handle(Object... args);
}
