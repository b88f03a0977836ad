package cc.alnerex.net.stats.model;

import static org.junit.Assert.assertEquals;

import cc.alnerex.util.JsonUtils;

import org.junit.Test;

public class StatsBatchTest {

    @Test
    public void itemsGoUnderItemsWithTheFieldsTheStatsServerReads() {
        StatsItem login = new StatsItem();
        login.setUid(7);
        login.setEventType("login");
        login.setSuccess(true);
        login.setElapse(120);
        login.getData().put("pNum", "+8613800000000");
        StatsItem start = new StatsItem();
        start.setEventType("registerStart");

        // StatsSender posts this JSON as the form field "data"
        assertEquals("{\"items\":["
                + "{\"ver\":\"1113011500\",\"uid\":7,\"success\":true,\"elapse\":120,"
                + "\"eventType\":\"login\",\"data\":{\"pNum\":\"+8613800000000\"}},"
                + "{\"ver\":\"1113011500\",\"uid\":0,\"success\":false,\"elapse\":0,"
                + "\"eventType\":\"registerStart\",\"data\":{}}]}",
                JsonUtils.getGson().toJson(new StatsBatch(new StatsItem[] {login, start})));
    }
}
