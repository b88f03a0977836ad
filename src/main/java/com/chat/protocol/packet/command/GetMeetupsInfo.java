/*
 * Command requesting details for several meetups at once by id; the reply returns them as a Meetup
 * array.
 */
package com.chat.protocol.packet.command;

import java.util.Arrays;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;
import com.app.meetup.api.model.Meetup;
import com.google.gson.annotations.SerializedName;

public class GetMeetupsInfo extends Command {
	
	public GetMeetupsInfo(String[] meetupIds) {
	    super("getMeetupsInfo");
	    putValue("meetupIds", meetupIds);
	}

	public static final class GetMeetupsInfoResp extends Response {
	    @SerializedName("meetups")
	    private Meetup[] meetups;

	    public Meetup[] getMeetups() {
	        return meetups;
	    }

	    @Override
	    public String toString() {
	    	// Arrays.toString prints "null" when the reply carried no meetups.
	    	return "GetMeetupsInfoResp [meetups=" + Arrays.toString(meetups) + "]";
	    }
	}
}
