package com.chat.protocol.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import com.app.meetup.api.model.IdCt;
import com.app.meetup.api.model.Session;
import com.chat.protocol.packet.command.CreateSession;
import com.chat.protocol.packet.command.JoinSession;
import com.chat.protocol.packet.command.SetUserAttribute;
import com.chat.protocol.packet.command.SetUserNetworkState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norravo.signal.notify.MeetupUsersInvitedNotification;

import cc.alnerex.util.JsonUtils;

public class WirePacketsTest {

    @Test
    public void commandCarriesTypeNameDataAndEpochMillis() {
        JoinSession command = new JoinSession("s1");
        command.setId(42);
        command.setTimestamp(new Date(1700000000123L));

        JsonObject json = JsonParser.parseString(JsonUtils.toJson(command)).getAsJsonObject();

        assertEquals(42, json.get("id").getAsLong());
        assertEquals(3, json.get("type").getAsInt());
        assertEquals("joinSession", json.get("cmd").getAsString());
        assertEquals("s1", json.getAsJsonObject("data").get("sessionId").getAsString());
        assertEquals(1700000000123L, json.get("timestamp").getAsLong());
    }

    @Test
    public void aUserAttributeCarriesItsKeyAndValue() {
        JsonObject data = JsonParser.parseString(JsonUtils.toJson(new SetUserAttribute("lang", "fr")))
                .getAsJsonObject().getAsJsonObject("data");

        assertEquals("lang", data.get("key").getAsString());
        assertEquals("fr", data.get("value").getAsString());
    }

    @Test
    public void aCommandReadFromTheWireGivesItsNumbersBackAndZeroForAMissingOne() {
        SetUserNetworkState sent = new SetUserNetworkState(13, 4);

        SetUserNetworkState got = JsonUtils.fromJson(JsonUtils.toJson(sent), SetUserNetworkState.class);

        assertEquals(13, got.getInt("netType"));
        assertEquals(4, got.getInt("netQuality"));
        assertEquals(0, got.getInt("sessionId"));
    }

    @Test
    public void responseReadsTheServerSessionWithItsMembersAndTimes() {
        String json = "{\"id\":42,\"type\":4,\"cmd\":\"createSession\",\"success\":true,\"code\":200,"
                + "\"timestamp\":1700000000999,\"token\":\"tk\","
                + "\"session\":{\"id\":\"s1\",\"meetupId\":\"m1\",\"creator\":5,\"status\":1,\"channel\":77,"
                + "\"created\":1700000000000,\"started\":1700000000500,"
                + "\"members\":[{\"uid\":5,\"status\":2,\"ct\":1},{\"uid\":6,\"status\":3,\"ct\":0}]},"
                + "\"meetup\":{\"id\":\"m1\",\"status\":1,\"createdAt\":1690000000000,"
                + "\"members\":[{\"id\":6,\"pNum\":\"+14155550100\",\"nick\":\"Bo\",\"status\":1}]}}";

        CreateSession.CreateSessionResp resp = JsonUtils.fromJson(json, CreateSession.CreateSessionResp.class);

        assertEquals(42, resp.getId());
        assertTrue(resp.isSuccess());
        assertEquals("tk", resp.getToken());
        Session session = resp.getSession();
        assertEquals("s1", session.getSessionId());
        assertEquals(5, session.getStarterUid());
        assertEquals(77, session.getChannelId());
        assertEquals(1700000000500L, session.getStartTime());
        assertEquals(1, session.getUsers()[0].getIndex());
        assertEquals(3, session.getUsers()[1].getRole());
        assertEquals(1690000000000L, resp.getMeetup().getCreatedAt().getTime());
        assertEquals("+14155550100", resp.getMeetup().getMembers()[0].getPhoneNumber());
    }

    @Test
    public void noticeRoundTripsWithItsTypesAndArrays() {
        String json = "{\"id\":0,\"type\":2,\"nType\":1002,\"timestamp\":1700000000001,\"meetupId\":\"m1\","
                + "\"inviterUid\":5,\"invitees\":[{\"id\":6,\"pNum\":\"+1\"}],\"ct\":[{\"id\":6,\"ct\":1}]}";

        MeetupUsersInvitedNotification n = JsonUtils.fromJson(
                JsonUtils.toJson(JsonUtils.fromJson(json, MeetupUsersInvitedNotification.class)),
                MeetupUsersInvitedNotification.class);

        assertEquals(2, n.getType());
        assertEquals(1002, n.getNotificationType());
        assertEquals(1700000000001L, n.getTimestamp().getTime());
        assertEquals(5, n.getInviterUid());
        assertEquals(6, n.getInvitees()[0].getUid());
        IdCt state = n.getCt()[0];
        assertEquals(6, state.getUid());
        assertEquals(1, state.getState());
    }

    @Test
    public void chatMessageRoundTripsItsContentAndTime() {
        Message2 sent = new Message2("m1", "s1", 2, "{\"code\":3}");
        sent.setTimestamp(new Date(1700000000042L));

        Message2 got = JsonUtils.fromJson(JsonUtils.toJson(sent), Message2.class);

        assertEquals(1, got.getType());
        assertEquals("m1", got.getMeetupId());
        assertEquals("s1", got.getSessionId());
        assertEquals(2, got.getContentType());
        assertEquals("{\"code\":3}", got.getContent());
        assertEquals(sent.getTimestamp(), got.getTimestamp());
    }
}
