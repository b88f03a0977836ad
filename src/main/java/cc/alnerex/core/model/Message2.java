/*
 * Holds one chat message as a Serializable value: row id, message id, session and meetup ids,
 * server time, sender, type, body and status. The shorter constructors chain downward, filling
 * rowId and then messageId with 0. setStatus and setRowId return this for chaining. Equality tries
 * the ids first and falls back to comparing content, and hashCode is kept constant to stay
 * consistent with that.
 */
package cc.alnerex.core.model;

import cc.alnerex.util.PhoneUtils;

import java.io.Serializable;

public class Message2 implements Serializable {
    private static final long serialVersionUID = -6142049382755310008L;

    private long rowId;
    private long messageId;
    private String sessionId;
    private String meetupId;
    private long serverTime;
    private int sender;
    private int type;
    private String body;
    private int status;

    public Message2(long rowId, long messageId, String sessionId, String meetupId, long serverTime, int sender, int type,
                    String body, int status) {
        this.rowId = rowId;
        this.messageId = messageId;
        this.sessionId = sessionId;
        this.meetupId = meetupId;
        this.serverTime = serverTime;
        this.sender = sender;
        this.type = type;
        this.body = body;
        this.status = status;
    }

    public Message2(long messageId, String sessionId, String meetupId, long serverTime, int sender, int type, String body,
                    int status) {
        // rowId is 0 here; setRowId can assign it later.
        this(0, messageId, sessionId, meetupId, serverTime, sender, type, body, status);
    }

    public Message2(String sessionId, String meetupId, long serverTime, int sender, int type, String body, int status) {
        // Both ids start at 0, so until one is set to a positive value, equals can match this
        // message only on its content fields.
        this(0, sessionId, meetupId, serverTime, sender, type, body, status);
    }

    public long getRowId() {
        return rowId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Message2 setStatus(int status) {
        this.status = status;
        return this;
    }

    public Message2 setRowId(long rowId) {
        this.rowId = rowId;
        return this;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMeetupId(String meetupId) {
        this.meetupId = meetupId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getMeetupId() {
        return meetupId;
    }

    public long getServerTime() {
        return serverTime;
    }

    public int getSender() {
        return sender;
    }

    public int getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Message2)) {
            return false;
        }

        Message2 other = (Message2) obj;

        // A shared positive messageId alone makes two messages equal: two messages with messageId
        // 5 match even if their bodies differ. Differing ids do not return false here, so the next
        // checks still run.
        if (messageId == other.messageId && messageId > 0) {
            return true;
        }

        // The same rule applies to a positive rowId, and it is checked even when the messageIds
        // differ.
        if (rowId == other.rowId && rowId > 0) {
            return true;
        }

        // With no id match, all seven content fields must agree, status included.
        if (!PhoneUtils.equalsNullSafe(meetupId, other.meetupId) ||
                !PhoneUtils.equalsNullSafe(sessionId, other.sessionId) ||
                serverTime != other.serverTime ||
                !PhoneUtils.equalsNullSafe(body, other.body) ||
                sender != other.sender ||
                type != other.type ||
                status != other.status) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // equals may match on messageId, on rowId or on the remaining fields alone, so no field is
        // shared by every equal pair; a constant keeps equal objects at equal hash codes.
        return 0;
    }

    @Override
    public String toString() {
        // The body is left out and shown as a fixed word, while every other field is printed.
        return "Message{" +
                "_id=" + rowId +
                ", messageId=" + messageId +
                ", sessionId=" + sessionId +
                ", meetupId='" + meetupId + '\'' +
                ", serverTime=" + serverTime +
                ", sender='" + sender + '\'' +
                ", type=" + type +
                ", body=hidden" +
                ", status=" + status +
                '}';
    }
}
