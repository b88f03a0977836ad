package cc.alnerex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.account.AppPrefs;
import cc.alnerex.account.UserInfo;
import cc.alnerex.core.Constants;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.provider.MeetupProvider;
import cc.alnerex.stubs.apiserver.ApiServer;
import cc.alnerex.ui.account.ActivityLogin;
import cc.alnerex.ui.account.ActivityRegisterNumber;
import cc.alnerex.ui.account.ActivityRegisterVerify;
import cc.alnerex.util.Md5Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's account and money requests against the API server stand-in, as the screens make them. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private static final String PHONE = "+12015550123";
    private String sms;
    private final ApiServer server = new ApiServer(0, null) {
        @Override protected void sendSms(String pNum, String text) {
            sms = text;
        }
    };
    private Object reply;
    private int uid;
    private String ticket;

    private final Response.Listener<JSONObject> keep = new Response.Listener<JSONObject>() {
        @Override public void onResponse(JSONObject response) {
            reply = response;
        }
    };
    private final Response.ErrorListener keepError = new Response.ErrorListener() {
        @Override public void onErrorResponse(VolleyError error) {
            reply = error;
        }
    };

    /** Each test has a new application and data directory: drop the per-process singletons. */
    @Before public void start() throws Exception {
        for (String[] field : new String[][] { { "cc.alnerex.provider.database.DatabaseFactory", "helper" },
                { "cc.alnerex.account.AppPrefs", "instance" } }) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        server.start(0);
        System.setProperty(ServerConfig.PROPERTY, "127.0.0.1:" + server.port());
    }

    /** The setting stays: stats threads may still send after a test, and must not leave the machine. */
    @After public void stop() {
        server.stop();
    }

    /** Runs the main looper, where Volley delivers, until done is true. */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer in time", done.call());
    }

    private JSONObject awaitReply() throws Exception {
        await(() -> reply != null);
        Object r = reply;
        reply = null;
        if (r instanceof VolleyError) throw new AssertionError(r);
        return (JSONObject) r;
    }

    /** Signs the number up and in through ApiClient, keeping uid and ticket. */
    private void signUp(String phone) throws Exception {
        String password = Md5Utils.md5Hex("secret1");
        ApiClient.signUp(phone, keep, keepError);
        awaitReply();
        ApiClient.verifyRegistration(phone, sms.replaceAll("\\D", ""), password, keep, keepError);
        awaitReply();
        ApiClient.signIn(phone, password, keep, keepError);
        JSONObject in = awaitReply();
        uid = in.getInt("uid");
        ticket = in.getString("token");
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }

    @Test public void signUpWithTheTextedCodeLeavesTheAppSignedInWithItsInviter() throws Exception {
        signUp("+12015550100");
        File photo = File.createTempFile("photo", ".jpg");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", photo);
        ApiClient.uploadPhoto(uid, ticket, photo, keep, keepError);
        awaitReply();
        ApiClient.inviteUsers(ticket, uid, PHONE, keep, keepError);
        awaitReply();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        Activity number = Robolectric.buildActivity(ActivityRegisterNumber.class).setup().get();
        ((EditText) number.findViewById(R.id.phone_number)).setText("2015550123");
        number.findViewById(R.id.button_confirm_number).performClick();
        await(() -> shadowOf(number).peekNextStartedActivity() != null);
        Intent toVerify = shadowOf(number).getNextStartedActivity();

        Activity verify = Robolectric.buildActivity(ActivityRegisterVerify.class, toVerify).setup().get();
        ((EditText) verify.findViewById(R.id.verify_code)).setText(sms.replaceAll("\\D", ""));
        ((EditText) verify.findViewById(R.id.password)).setText("secret1");
        verify.findViewById(R.id.button_confirm_code).performClick();
        await(() -> AppPrefs.getInstance().getUserId() > 0);
        // the next screen clears the task, which closes this one and stops its resend countdown (its
        // ticks would lay out this screen in a later test's set-up)
        verify.finish();

        UserInfo saved = new UserInfo(RuntimeEnvironment.getApplication());
        assertEquals(PHONE, saved.phoneNumber);
        assertTrue(server.signedIn(saved.userId, saved.ticket));
        assertNotNull(MeetupDataHelper.getMeetupById(Constants.logTag));
        // the inviter is a follower, with the photo downloaded
        await(() -> {
            try (Cursor c = verify.getContentResolver().query(MeetupProvider.followersUri, new String[] { "user_photo_uri" },
                    "uid=?", new String[] { String.valueOf(uid) }, null)) {
                return c.moveToNext() && c.getString(0) != null && new File(Uri.parse(c.getString(0)).getPath()).length() > 0;
            }
        });
    }

    @Test public void loginScreenRefusesAWrongPasswordAndAnUnknownNumber() throws Exception {
        signUp(PHONE);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        EditText phone = login.findViewById(R.id.phone_number);
        phone.setText("2015550123");
        ((EditText) login.findViewById(R.id.password)).setText("secret2");
        login.onClickLogin(login.findViewById(R.id.button_login));
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.label_password_phone_not_match), toast());

        ShadowToast.reset();
        phone.setText("2015550199");
        login.onClickLogin(login.findViewById(R.id.button_login));
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.msg_sign_in_failed) + " no account for this number", toast());
    }

    @Test public void aSecondTapOnSignInWhileTheFirstRunsShowsOneLoadingDialog() throws Exception {
        signUp(PHONE);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.phone_number)).setText("2015550123");
        ((EditText) login.findViewById(R.id.password)).setText("secret2");
        login.onClickLogin(login.findViewById(R.id.button_login));
        login.onClickLogin(login.findViewById(R.id.button_login));
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(login.getString(R.string.label_password_phone_not_match), toast());
    }

    @Test public void aTokenRefreshLeavesTheOlderTokenValid() throws Exception {
        signUp(PHONE);
        // what home sends once the token is ten days old; the link keeps the older one
        ApiClient.updateToken(uid, ticket, keep, keepError);
        awaitReply();
        ApiClient.fetchUserCredit(uid, ticket, keep, keepError);
        assertEquals(0, awaitReply().getJSONObject("balance").getInt("amount"));
    }

    @Test public void aWeChatOrderCreditsOnlyOncePaidAndOnce() throws Exception {
        signUp(PHONE);
        ApiClient.enqueueRegisterRequest(uid, ticket, "p100", "CNY", keep, keepError);
        String orderId = awaitReply().getString("prepayid");
        ApiClient.enqueueStringRequest(uid, ticket, orderId, keep, keepError);
        assertEquals("NOTPAY", awaitReply().getString("status"));
        ApiClient.fetchUserCredit(uid, ticket, keep, keepError);
        assertEquals(0, awaitReply().getJSONObject("balance").getInt("amount"));

        server.markPaid(orderId);
        ApiClient.enqueueStringRequest(uid, ticket, orderId, keep, keepError);
        JSONObject paid = awaitReply();
        assertEquals("SUCCESS", paid.getString("status"));
        assertEquals(100, paid.getInt("points"));
        // the products screen adds the answered points: a second query of the order answers none
        ApiClient.enqueueStringRequest(uid, ticket, orderId, keep, keepError);
        assertEquals(0, awaitReply().getInt("points"));
    }

    @Test public void theBalanceAndItsLogReadBackTheServer() throws Exception {
        signUp(PHONE);
        for (String product : new String[] { "p100", "p500" }) {
            ApiClient.enqueueRegisterRequest(uid, ticket, product, "CNY", keep, keepError);
            server.markPaid(awaitReply().getString("prepayid"));
        }

        ApiClient.fetchUserCredit(uid, ticket, keep, keepError);
        assertEquals(60000, awaitReply().getJSONObject("balance").getInt("amount"));

        ApiClient.fetchBalanceChangeLog(uid, ticket, -99L, -99L, -99, keep, keepError);
        JSONArray log = awaitReply().getJSONArray("log");
        assertEquals(2, log.length());
        assertEquals(50000, log.getJSONObject(0).getInt("amount"));
        assertEquals(10000, log.getJSONObject(1).getInt("amount"));
        // the log screen pages on with the last entry's time
        ApiClient.fetchBalanceChangeLog(uid, ticket, log.getJSONObject(1).getLong("created"), -99L, -99, keep, keepError);
        assertEquals(0, awaitReply().getJSONArray("log").length());

        ApiClient.fetchUserCredit(uid, "stale", keep, keepError);
        await(() -> reply != null);
        assertEquals("invalid token", ErrorMessages.getErrorMessage(reply, RuntimeEnvironment.getApplication()));
        // the failed attempt is reported to the stats host, which the setting points here too
        await(() -> server.events().containsKey("http"));
    }
}
