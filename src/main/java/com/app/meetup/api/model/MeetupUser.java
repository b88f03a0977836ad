package com.app.meetup.api.model;

import java.util.Date;

/**
 * A member of a server meetup: a user profile whose status 1 means a member.
 */
public class MeetupUser extends UserProfile {

	public MeetupUser() {
	}

	public int getUid() {
		return id;
	}

	public void setPhoneNumber(String pNum) {
		this.pNum = pNum;
	}

	public void setNickname(String nick) {
		this.nick = nick;
	}

	public void setPhotoPath(String picPath) {
		this.picPath = picPath;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setJoinedAt(Date joinedAt) {
		this.joinedAt = joinedAt;
	}
}
