package com.app.meetup.api.model;

import java.io.Serializable;
import java.util.Date;

import com.google.gson.annotations.SerializedName;

/**
 * A user's profile as the signalling server sends it (getProfiles). Status 1 means registered.
 */
public class UserProfile implements Serializable {
	@SerializedName("id")
	protected int id;
	@SerializedName("pNum")
	protected String pNum;
	@SerializedName("nick")
	protected String nick;
	@SerializedName("picPath")
	protected String picPath;
	@SerializedName("status")
	protected int status;
	@SerializedName("joinedAt")
	protected Date joinedAt;

	public int getId() {
		return id;
	}

	public String getPNum() {
		return pNum;
	}

	public String getPhoneNumber() {
		return pNum;
	}

	public String getNick() {
		return nick;
	}

	public String getNickname() {
		return nick;
	}

	public String getPicPath() {
		return picPath;
	}

	public String getPhotoPath() {
		return picPath;
	}

	public int getStatus() {
		return status;
	}

	public Date getJoinedAt() {
		return joinedAt;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + id + ", pNum=" + pNum + ", nick=" + nick + ", picPath="
				+ picPath + ", status=" + status + ", joinedAt=" + joinedAt + "]";
	}
}
