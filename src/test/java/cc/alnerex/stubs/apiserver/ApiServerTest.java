package cc.alnerex.stubs.apiserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ApiServerTest {
    private String sms;
    private final ApiServer server = new ApiServer(0, null) {
        @Override protected void sendSms(String pNum, String text) {
            sms = text;
        }
    };
    private int status;
    private String token = "";

    @Before public void start() throws Exception {
        server.start(0);
    }

    @After public void stop() {
        server.stop();
    }

    private JsonObject call(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        c.setRequestProperty("token", token);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        status = c.getResponseCode();
        assertNotNull(c.getHeaderField("Date"));
        byte[] body = ApiServer.readAll(status < 400 ? c.getInputStream() : c.getErrorStream());
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Signs up +8613800000000 with password hash "h1" and signs in: {uid, token}. */
    private JsonObject signUp() throws Exception {
        assertEquals(1, call("/app/createRegistrant", "pNum=%2B8613800000000").get("success").getAsInt());
        String form = "pNum=%2B8613800000000&password=h1&verCode=";
        assertEquals(4, call("/app/verifyRegistrant", form + "x").get("triesLeft").getAsInt());
        JsonObject verified = call("/app/verifyRegistrant", form + sms.replaceAll("\\D", ""));
        assertEquals(0, verified.getAsJsonArray("inviters").size());
        JsonObject in = call("/app/authenticate", form);
        token = in.get("token").getAsString();
        return in;
    }

    private int balance(int uid) throws Exception {
        return call("/credit/getUserCredit?uid=" + uid, null).getAsJsonObject("balance").get("amount").getAsInt();
    }

    @Test public void signUpWithTheTextedCodeGivesUidAndTicket() throws Exception {
        JsonObject in = signUp();
        assertEquals(1, in.get("success").getAsInt());
        assertEquals(0, balance(in.get("uid").getAsInt()));
    }

    @Test public void wrongPasswordAndWrongTokenAreRefusedWithTheirMessage() throws Exception {
        int uid = signUp().get("uid").getAsInt();
        JsonObject refused = call("/app/authenticate", "pNum=%2B8613800000000&password=h2");
        assertEquals(0, refused.get("success").getAsInt());
        assertEquals(2, refused.get("error_code").getAsInt());
        assertEquals("the password does not match the number", refused.get("error").getAsString());
        token = "t";
        assertEquals("invalid token", call("/credit/getUserCredit?uid=" + uid, null).get("error").getAsString());
        assertEquals(401, status);
    }

    @Test public void anOrderCreditsOnlyOnceMarkedPaid() throws Exception {
        int uid = signUp().get("uid").getAsInt();
        String auth = "uid=" + uid + "&token=" + token;
        String tradeId = call("/buy/google/generateOrder", auth + "&productId=p100").get("tradeId").getAsString();
        String validate = auth + "&signature=s&signedData=%7B%22developerPayload%22%3A%22" + tradeId + "%22%7D";
        assertEquals(1, call("/buy/google/validate", validate).get("status").getAsInt());
        assertEquals(0, balance(uid));

        server.markPaid(tradeId);
        JsonObject paid = call("/buy/google/validate", validate);
        assertEquals(0, paid.get("status").getAsInt());
        assertEquals(100, paid.get("points").getAsInt());
        assertEquals(10000, balance(uid));
        assertEquals(2, call("/api/getBalanceChangeLog?uid=" + uid, null).getAsJsonArray("log").get(0).getAsJsonObject().get("actionId").getAsInt());
    }
}
