/*
 * Carries the uid of the inviter and a Session object parsed from the nested session JSON, in a
 * notice built with the fixed code 2031 and read back through the two getters.
 */
package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;
import com.app.meetup.api.model.Session;

public class InvitedBySessionNotification extends Notice
{

    @SerializedName(value = "inviterUid")
    private int inviterUid;

    /**
     * If the JSON has no session key, this stays null, and so does getSession.
     */
    @SerializedName(value = "session")
    private Session session;

    public InvitedBySessionNotification()
    {
        super(2031);
    }

    public int getInviterUid()
    {
        return inviterUid;
    }

    public Session getSession()
    {
        return session;
    }

    @Override
    public String toString()
    {
        return "InvitedBySessionNotification [id=" + id + ", nType="
                + notificationType + ", timestamp=" + timestamp + ", type="
                + type + ", data=" + data + ", inviterUid=" + inviterUid
                + ", session=" + session + "]";
    }

}
