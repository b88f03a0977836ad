package com.chat.protocol.packet.command;

import java.util.Arrays;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;
import com.app.meetup.api.model.MeetupUser;
import com.google.gson.annotations.SerializedName;

/**
 * inviteUsersToMeetup
 */
public class InviteUsersToMeetup extends Command {

	/**
	 * Each invitee is a phone number, or a PNumStamp for one reached on the phone network.
	 */
	public InviteUsersToMeetup(String meetupId, Object[] inviteePNums) {
		super("inviteUsersToMeetup");
		putValue("meetupId", meetupId);
		putValue("inviteePNums", inviteePNums);
	}

	public String getMeetupId() {
		return getString("meetupId");
	}

	public static final class InviteUsersToMeetupResp extends Response {
		@SerializedName("invitees")
		private MeetupUser[] invitees = new MeetupUser[0];

		public MeetupUser[] getInvitees() {
			return invitees;
		}

		@Override
		public String toString() {
			return "InviteUsersToMeetupResp [code=" + getCode() + ", invitees=" + Arrays.toString(invitees) + "]";
		}
	}
}
