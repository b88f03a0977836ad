/*
 * Command requesting several sessions at once by id; the reply returns them as a Session array.
 */
package com.chat.protocol.packet.command;

import java.util.Arrays;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Response;
import com.app.meetup.api.model.Session;
import com.google.gson.annotations.SerializedName;

public class GetSessionsInfo extends Command {
    public GetSessionsInfo(String[] sessionIds) {
        super("getSessionsInfo");
        putValue("sessionIds", sessionIds);
    }
    
    public static final class GetSessionsInfoResp extends Response {
        @SerializedName("sessions")
        private Session[] sessions = null;

        public Session[] getSessions() {
            return sessions;
        }
        
        @Override
        public String toString() {
			return "GetSessionInfosResp [sessions=" + Arrays.toString(sessions) + "]";
		}
    }
}
