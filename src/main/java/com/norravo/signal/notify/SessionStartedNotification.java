/*
 * Pairs a Session with its Meetup, each parsed by Gson from a nested JSON object, in a notice
 * built with code 2001; the getters return them and toString appends their own string forms after
 * the Notice fields.
 */
package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;
import com.app.meetup.api.model.Meetup;
import com.app.meetup.api.model.Session;

public class SessionStartedNotification extends Notice
{

    @SerializedName(value = "session")
    private Session session;

    /**
     * Null when the meetup key is missing.
     */
    @SerializedName(value = "meetup")
    private Meetup meetup;

    public SessionStartedNotification()
    {
        super(2001);
    }

    public Session getSession()
    {
        return session;
    }

    public Meetup getMeetup()
    {
        return meetup;
    }

    @Override
    public String toString()
    {
        return "SessionStartedNotification [id=" + id + ", nType="
                + notificationType + ", timestamp=" + timestamp + ", type="
                + type + ", data=" + data + ", session=" + session
                + ", meetup=" + meetup + "]";
    }

}
