/*
 * Carries the inviter's uid and a Meetup object parsed from the nested JSON under meetup, in a
 * notice built with the fixed code 1001.
 */
package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;
import com.app.meetup.api.model.Meetup;

public class InvitedByMeetupNotification extends Notice
{

    @SerializedName(value = "inviterUid")
    private int inviterUid;

    /**
     * Gson builds this from a nested JSON object; if the key is absent, the field and getMeetup
     * stay null.
     */
    @SerializedName(value = "meetup")
    private Meetup meetup;

    public InvitedByMeetupNotification()
    {
        super(1001);
    }

    public Meetup getMeetup()
    {
        return meetup;
    }

    @Override
    public String toString()
    {
        return "InvitedByMeetupNotification [id=" + id + ", nType="
                + notificationType + ", timestamp=" + timestamp + ", type="
                + type + ", data=" + data + ", inviterUid=" + inviterUid
                + ", meetup=" + meetup + "]";
    }

}
