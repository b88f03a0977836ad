/*
 * Holds one meetup for a cached list together with its followers, missed-call and unread counts,
 * message data, last message and last session. It orders items so that favorites rank above other
 * items and later last-event times rank above earlier ones.
 */
package cc.alnerex.ui.home;

import android.os.Bundle;

import cc.alnerex.core.model.Meetup;
import cc.alnerex.core.model.Message2;
import cc.alnerex.core.model.Session;
import cc.alnerex.core.model2.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetupCacheItem implements Serializable, Comparable {

    private Meetup meetup;

    private ArrayList<User> followers;

    // missed call and unread message counts
    private HashMap<String, Integer> notifications;

    private Map<String, Bundle> messageData;

    private Message2 lastMessage;

    private String label = "";

    private Session lastSession;

    /**
     * meetup and its followers, session status, msg status.
     */
    public MeetupCacheItem(Meetup meetup, int missedCalls, int unReadMsg, ArrayList<User> followers, Map<String, Bundle> messageData,
                           Message2 lastMessage, Session lastSession) {

        this.meetup = meetup;
        this.followers = followers;
        // Only the two keys put below ever exist, and getNotificationCount relies on that.
        notifications = new HashMap<>(2);
        notifications.put("missed_call", missedCalls);
        notifications.put("unRead_message", unReadMsg);

        this.messageData = messageData;
        this.lastMessage = lastMessage;
        this.lastSession = lastSession;
    }

    /**
     * An item is a favorite when getFavourite() == 1; any other value counts as not favorite. A
     * favorite compares greater than a non-favorite, and items in the same group compare by last
     * event time, with the later one greater. Example: a favorite at time 100 against a
     * non-favorite at 500 returns 1, and two non-favorites at 500 and 100 also return 1.
     */
    public int compareWith(MeetupCacheItem other) {

        // both of them favorite
        if (meetup.getFavourite() == 1 && other.meetup.getFavourite() == 1) {
            if (meetup.getLastEventTime() > other.meetup.getLastEventTime())
                return 1;
            else if (meetup.getLastEventTime() == other.meetup.getLastEventTime())
                return 0;

            else
                return -1;
        }

        // this is favorite
        else if (meetup.getFavourite() == 1)
            return 1;

            // other is favorite
        else if (other.meetup.getFavourite() == 1)
            return -1;

            // compare recently-used
        else {
            if (meetup.getLastEventTime() > other.meetup.getLastEventTime())
                return 1;
            else if (meetup.getLastEventTime() == other.meetup.getLastEventTime())
                return 0;
            else
                return -1;
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The key must be one of the two set in the constructor; any other key yields null, and
     * unboxing it throws NullPointerException.
     */
    public int getNotificationCount(String key) {
        return notifications.get(key);
    }

    public Meetup getMeetup() {
        return meetup;
    }

    public Session getLastSession() {
        return lastSession;
    }

    @Override
    public int compareTo(Object obj) {
        // An argument of any other type fails this cast with ClassCastException.
        MeetupCacheItem other = (MeetupCacheItem) obj;

        return compareWith(other);
    }

    @Override
    public String toString() {

        return "MeetupCacheItem{" +
                "meetup=" + meetup +
                ", lastSession=" + lastSession +
                ", followers=" + followers +
                ", notifications=" + notifications +
                ", msgIds" + messageData +
                ", lastMsg" + lastMessage +
                '}';
    }

    public List<User> getFollowers() {
        return followers;
    }

    /**
     * has un-read messages?
     */
    public boolean hasNotifications() {

        // Returns true if either the missed-call count or the unread-message count is above zero;
        // counts of zero or below are ignored.
        for (int val : notifications.values())
            if (val > 0) return true;

        return false;
    }
}
