package com.app.meetup.api.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import com.google.gson.annotations.SerializedName;

/**
 * A session (a call within a meetup) as the signalling server sends it. Status 1 is active, -1
 * ended; channel is the media channel of the call.
 */
public class Session implements Serializable {
	@SerializedName("id")
	private String sessionId;
	@SerializedName("meetupId")
	private String meetupId;
	@SerializedName("name")
	private String name;
	@SerializedName("creator")
	private int creator;
	@SerializedName("members")
	private SessionUser[] members;
	@SerializedName("leftUids")
	private int[] leftUids;
	@SerializedName("status")
	private int status;
	@SerializedName("channel")
	private long channel;
	@SerializedName("created")
	private Date created;
	@SerializedName("updated")
	private Date updated;
	@SerializedName("started")
	private Date started;
	@SerializedName("ended")
	private Date ended;

	public String getSessionId() {
		return sessionId;
	}

	public String getId() {
		return sessionId;
	}

	public String getRowId() {
		return sessionId;
	}

	public String getMeetupId() {
		return meetupId;
	}

	public int getStarterUid() {
		return creator;
	}

	public int getCreatorUid() {
		return creator;
	}

	public int getHostId() {
		return creator;
	}

	public SessionUser[] getUsers() {
		return members;
	}

	public SessionUser[] getMembers() {
		return members;
	}

	public int getState() {
		return status;
	}

	public int getStatus() {
		return status;
	}

	public Date getCreated() {
		return created;
	}

	public Date getStarted() {
		return started;
	}

	public Date getStartDate() {
		return started;
	}

	/**
	 * The start time in epoch milliseconds, 0 when the session has not started.
	 */
	public long getStartTime() {
		return started != null ? started.getTime() : 0L;
	}

	public Date getEndDate() {
		return ended;
	}

	public long getChannelId() {
		return channel;
	}

	public long getVersion() {
		return channel;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setMeetupId(String meetupId) {
		this.meetupId = meetupId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCreator(int creator) {
		this.creator = creator;
	}

	public void setMembers(SessionUser[] members) {
		this.members = members;
	}

	public void setLeftUids(int[] leftUids) {
		this.leftUids = leftUids;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setChannel(long channel) {
		this.channel = channel;
	}

	public void setCreateTime(Date created) {
		this.created = created;
	}

	public void setUpdateTime(Date updated) {
		this.updated = updated;
	}

	public void setStartTime(Date started) {
		this.started = started;
	}

	public void setEndTime(Date ended) {
		this.ended = ended;
	}

	@Override
	public String toString() {
		return "Session [id=" + sessionId + ", meetupId=" + meetupId + ", name=" + name + ", creator=" + creator
				+ ", members=" + Arrays.toString(members) + ", leftUids=" + Arrays.toString(leftUids)
				+ ", status=" + status + ", channel=" + channel + ", created=" + created + ", updated=" + updated
				+ ", started=" + started + ", ended=" + ended + "]";
	}
}
