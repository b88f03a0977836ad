/*
 * Holds one call session as a Serializable value: row id, session and meetup ids, creator, an
 * array of participants, status, flag, the create, scheduled, start and end times, and a channel
 * number. Three shorter constructors all end in the full one and set any value they do not take to
 * 0. Only the members array can be replaced after construction.
 */
package cc.alnerex.core.model;

import cc.alnerex.core.model2.Participant;

import java.io.Serializable;
import java.util.Arrays;

public class Session implements Serializable {
    private static final long serialVersionUID = -5650981305013191743L;

    private long rowId;
    private String sessionId;
    private String meetupId;
    private int creator;
    /**
     * Stored and returned as the same array reference, so changes made through getMembers show up
     * here.
     */
    private Participant[] members;
    private int status;
    private int flag;
    private long createTime;
    private long scheduledTime;
    private long startTime;
    private long endTime;
    private long channel;

    public Session(long rowId, String sessionId, String meetupId, int creator, Participant[] members,
                   int status, int flag, long createTime, long scheduledTime, long startTime, long endTime,
                   long channel) {
        this.rowId = rowId;
        this.sessionId = sessionId;
        this.meetupId = meetupId;
        this.creator = creator;
        this.members = members;
        this.status = status;
        this.flag = flag;
        this.createTime = createTime;
        this.scheduledTime = scheduledTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.channel = channel;
    }

    public Session(String sessionId, String meetupId, int creator, Participant[] members, int status,
                   int flag, long createTime, long startTime, long endTime, long channel) {
        // rowId and scheduledTime become 0.
        this(0, sessionId, meetupId, creator, members, status, flag, createTime, 0, startTime, endTime,
                channel);
    }

    public Session(String sessionId, String meetupId, int creator, Participant[] members, int status, long createTime, long channel) {
        // Delegates with startTime 0, so rowId, flag and every time except createTime end as 0.
        this(sessionId, meetupId, creator, members, status, createTime, 0, channel);
    }

    public Session(String sessionId, String meetupId, int creator, Participant[] members, int status, long createTime,
                   long startTime, long channel) {
        // rowId, flag, scheduledTime and endTime are 0; only createTime and startTime come from
        // the caller.
        this(0, sessionId, meetupId, creator, members, status, 0, createTime, 0, startTime, 0, channel);
    }

    public long getRowId() {
        return rowId;
    }

    public void setMembers(Participant[] members) {
        this.members = members;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getMeetupId() {
        return meetupId;
    }

    public int getCreator() {
        return creator;
    }

    public Participant[] getMembers() {
        return members;
    }

    public int getStatus() {
        return status;
    }

    public boolean isActive() {
        // Status 1 counts as active; any other value, including 0, does not.
        return status == 1;
    }

    public int getFlag() {
        return flag;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getScheduledTime() {
        return scheduledTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getChannel() {
        return channel;
    }

    @Override
    public String toString() {
        return "Session{" +
                "_id=" + rowId +
                ", sessionId='" + sessionId + '\'' +
                ", meetupId='" + meetupId + '\'' +
                ", creator='" + creator + '\'' +
                ", members=" + Arrays.toString(members) +
                ", status=" + status +
                ", flag=" + flag +
                ", createTime=" + createTime +
                ", scheduledTime=" + scheduledTime +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", channel=" + channel +
                '}';
    }

}
