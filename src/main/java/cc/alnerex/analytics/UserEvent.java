/*
 * Adds the user id under uid to the common fields of each user-level event.
 */
package cc.alnerex.analytics;

class UserEvent extends BaseEvent {

    protected UserEvent(String name, int uid) {
        super(name);
        data.put("uid", uid);
    }
}
