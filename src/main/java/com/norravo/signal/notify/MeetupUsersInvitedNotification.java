/*
 * Holds a meetup id, the inviter's uid and two arrays, invitees as MeetupUser objects and ct as
 * IdCt objects, which Gson fills from JSON arrays in a notice built with code 1002.
 */
package com.norravo.signal.notify;

import java.util.Arrays;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;
import com.app.meetup.api.model.IdCt;
import com.app.meetup.api.model.MeetupUser;

public class MeetupUsersInvitedNotification extends Notice
{

    @SerializedName(value = "meetupId")
    private String meetupId;

    @SerializedName(value = "inviterUid")
    private int inviterUid;

    @SerializedName(value = "invitees")
    private MeetupUser[] invitees;

    @SerializedName(value = "ct")
    private IdCt[] ct;

    public MeetupUsersInvitedNotification()
    {
        super(1002);
    }

    public String getMeetupId()
    {
        return meetupId;
    }

    public int getInviterUid()
    {
        return inviterUid;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to its elements show in this
     * notice.
     */
    public MeetupUser[] getInvitees()
    {
        return invitees;
    }

    public IdCt[] getCt()
    {
        return ct;
    }

    @Override
    public String toString()
    {
        // Arrays.toString prints the array elements, or null for an absent array, where plain
        // concatenation would print only a type and hash code.
        return "MeetupUsersInvitedNotification [id=" + id + ", nType="
                + notificationType + ", timestamp=" + timestamp + ", type="
                + type + ", data=" + data + ", meetupId=" + meetupId
                + ", inviterUid=" + inviterUid + ", invitees="
                + Arrays.toString(invitees) + ", ct=" + Arrays.toString(ct)
                + "]";
    }
}
