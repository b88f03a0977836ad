/*
 * Holds one meetup record as a Serializable value: row id, meetup id, a second id kept in repId,
 * name, creator, creation time, favourite flag, sync flag and last event time. The shorter
 * constructors chain into the full one and fill the gaps with defaults. Most fields have setters,
 * but rowId, creator and createTime stay fixed once constructed.
 */
package cc.alnerex.core.model;

import java.io.Serializable;

public class Meetup implements Serializable {
    private long rowId;
    private String meetupId;
    private String repId;
    private String name;
    private int creator;
    private long createTime;
    private int favourite;
    private boolean sync;
    private long lastEventTime;

    /**
     * Chains down to rowId 0, null ids and name, creator 0, createTime 0, favourite 0, sync true
     * and lastEventTime 0.
     */
    public Meetup() {
        this(null, 0, true, 0L);
    }

    public Meetup(long rowId, String meetupId, String repId, String name, int creator, long createTime, int favourite, boolean sync,
                  long lastEventTime) {
        this.rowId = rowId;
        this.meetupId = meetupId;
        this.repId = repId;
        this.name = name;
        this.creator = creator;
        this.createTime = createTime;
        this.favourite = favourite;
        this.sync = sync;
        this.lastEventTime = lastEventTime;
    }

    public Meetup(String meetupId, int creator, boolean sync, long lastEventTime) {
        // Leaves name null and sets createTime and favourite to 0.
        this(meetupId, null, creator, 0L, 0, sync, lastEventTime);
    }

    public Meetup(String meetupId, String name, int creator, long createTime, int favourite, boolean sync, long lastEventTime) {
        // rowId is set to 0, and repId starts equal to meetupId: id "m1" gives repId "m1" until
        // setRepId changes it.
        this(0L, meetupId, meetupId, name, creator, createTime, favourite, sync, lastEventTime);
    }

    public boolean isSync() {
        return sync;
    }

    public void setFavourite(int favourite) {
        this.favourite = favourite;
    }

    public void setLastEventTime(long lastEventTime) {
        this.lastEventTime = lastEventTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public void setMeetupId(String meetupId) {
        // Changing meetupId does not touch repId.
        this.meetupId = meetupId;
    }

    public String getMeetupId() {
        return meetupId;
    }

    public void setRepId(String repId) {
        this.repId = repId;
    }

    public String getName() {
        return name;
    }

    public int getCreator() {
        return creator;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getFavourite() {
        return favourite;
    }

    public long getLastEventTime() {
        return lastEventTime;
    }

    public long getRowId() {
        return rowId;
    }

    public String getRepId() {
        return repId;
    }

    @Override
    public String toString() {
        return "Meetup{" +
                "_id=" + rowId +
                ", meetupId='" + meetupId + '\'' +
                ", repId='" + repId + '\'' +
                ", name='" + name + '\'' +
                ", creator='" + creator + '\'' +
                ", createTime=" + createTime +
                ", favourite=" + favourite +
                ", sync=" + sync +
                ", lastEventTime=" + lastEventTime +
                '}';
    }

}
