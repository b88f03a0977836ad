package cc.alnerex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.account.AppPrefs;
import cc.alnerex.binding.BoundServiceManager;
import cc.alnerex.core.AppProcContext;
import cc.alnerex.core.CallServiceThread;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.net.ApiClient;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.provider.MessageDao;
import cc.alnerex.provider.database.DatabaseFactory;
import cc.alnerex.service.BKService;
import cc.alnerex.service.link.ILinkManager;
import cc.alnerex.ui.chat.ActivityChat;
import cc.alnerex.ui.chat.ChatEntry;
import cc.alnerex.ui.chat.internal.ActivityRatingCall;
import cc.alnerex.stubs.apiserver.SignUps;
import cc.alnerex.stubs.sigserver.SignalServer;
import cc.alnerex.push.Peer.Login;
import cc.alnerex.ui.home.ActivityHome;
import cc.alnerex.ui.home.widgets.HomeItemAdapter;
import cc.alnerex.ui.rc.ActivityReadinessCheck;
import cc.alnerex.ui.settings.ActivitySettings;
import cc.alnerex.util.DeviceUtils;

import com.chat.protocol.packet.Message2;
import com.chat.protocol.packet.Response;
import com.chat.protocol.packet.command.CreateSession;
import com.chat.protocol.packet.command.GetProfiles;
import com.chat.protocol.packet.command.GetUserOnlineStates2;
import com.chat.protocol.packet.command.JoinSession;
import com.chat.protocol.packet.command.LeaveSession;
import com.norravo.signal.notify.MeetupUpdatedNotification;
import com.norravo.signal.notify.MessageSentNotification;
import com.norravo.signal.notify.SessionEndedNotification;
import com.norravo.signal.notify.SessionStartedNotification;
import com.norravo.signal.notify.SessionUserJoinedNotification;
import com.norravo.signal.notify.SessionUserLeftNotification;
import com.norravo.signal.notify.SessionUserMutedNotification;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Two users on one signalling server: one is this app with its whole link stack (RtmSignalingClient
 * in LinkService, BKService with the link MessageService, NotificationThread and the stores, and
 * the UI thread bound to them), the other a second RTM peer speaking the same packets.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalLinkTest {
    private final SignUps api = new SignUps();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);
    private SignalServer server;
    private Peer peer;
    private int peerUid, myUid;
    private String peerTicket;
    private AppServices services;

    @Before
    public void setUp() throws Exception {
        services = new AppServices();
        // each test has a new application and data directory: drop the per-process singletons
        for (Field single : new Field[]{AppPrefs.class.getDeclaredField("instance"),
                DatabaseFactory.class.getDeclaredField("helper"), AppProcContext.class.getDeclaredField("mInstance")}) {
            single.setAccessible(true);
            single.set(null, null);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the link's keep-alive ticks every second here (tearDown sets the defaults back)
        RtmSignalingClient.pollInterval = 1;
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        System.setProperty("io.agora.rtm.port", String.valueOf(free.getLocalPort()));
        free.close();
        api.start(0);
        System.setProperty("alnerex.server", "127.0.0.1:" + api.port());
        server = new SignalServer(api);
        server.start();
        Object[] peerUser = api.signUp("+8613800000001"), myUser = api.signUp("+8613800000002");
        peerUid = (Integer) peerUser[0];
        peerTicket = (String) peerUser[1];
        myUid = (Integer) myUser[0];
        AppPrefs.getInstance().saveUserInfo(myUid, "+8613800000002", (String) myUser[1], "+86", "CN");

        // the host creates the services and hands their binders out; the UI binds to them (a device
        // calls nothing back after the app's own unbind, as when it signs out)
        host.setUnbindServiceCallsOnServiceDisconnected(false);
        services.start(app);

        peer = new Peer(peerUid);
        peer.call(new Login(peerUid, (String) peerUser[1]), Response.class);
    }

    @After
    public void tearDown() throws Exception {
        // a call still on ends here, and a chat screen's duration timer ticks once more, finds no
        // call and stops (else it would tick on into the next test's app)
        BoundServiceManager ui = AppProcContext.getInstance().getBKInterface();
        cc.alnerex.core.Session call = ui != null && ui.isBound() ? ui.getAccount() : null;
        if (call != null) {
            AppProcContext.getInstance().getAppThread().leaveSession(0, call.getSessionId(), true);
            long end = System.currentTimeMillis() + 1100;
            until(() -> ui.getAccount() == null && System.currentTimeMillis() > end);
        }
        // the link ends with its process, which a device kills when LinkService stops
        Field session = LinkService.class.getDeclaredField("session");
        session.setAccessible(true);
        if (session.get(services.link) != null) {
            ((RtmSignalingClient) session.get(services.link)).disconnect();
        }
        services.bk.onDestroy();
        peer.rtm.logout(null);
        server.stop();
        api.stop();
        RtmSignalingClient.pollInterval = 60;
        RtmSignalingClient.requestTimeoutMs = 15000;
        services.close();
    }

    private void until(Callable<Boolean> done) throws Exception {
        services.until(done);
    }

    @Test
    public void theAppStoresAPeersMessageAndAnswersItsCallWhichEndsForBothWhenThePeerHangsUp() throws Exception {
        BoundServiceManager ui = AppProcContext.getInstance().getBKInterface();
        CreateSession.CreateSessionResp created = peerCalls();
        String sessionId = created.getSession().getId();
        peer.send(new Message2(created.getMeetup().getId(), null, 1, "hello"));
        long msgId = peer.notice(100, MessageSentNotification.class).getMessageId();

        until(() -> MessageDao.queryMessage(msgId, false) != null);
        assertEquals("hello", MessageDao.queryMessage(msgId, false).getBody());

        Intent ringing = nextStarted();
        assertEquals(ActivityReadinessCheck.class.getName(), ringing.getComponent().getClassName());
        Robolectric.buildActivity(ActivityReadinessCheck.class, ringing).setup().get()
                .findViewById(R.id.rc_answer).performClick();

        assertEquals(myUid, peer.notice(2010, SessionUserJoinedNotification.class).getUid());
        until(() -> ui.getAccount() != null);
        assertEquals(sessionId, ui.getAccount().getSessionId());
        // stored from the start notice, which has no end time while the call runs
        assertEquals(created.getSession().getStartTime(), MeetupDataHelper.getSessionById(sessionId).getStartTime());

        peer.call(new LeaveSession(sessionId), Response.class);
        assertEquals(sessionId, peer.notice(2002, SessionEndedNotification.class).getSessionId());
        until(() -> MeetupDataHelper.getSessionById(sessionId).getStatus() == -1);
        assertNull(ui.getAccount());
    }

    @Test
    public void theAppOpensAMeetupWithAPeerMessagesAndCallsItAndHangsUp() throws Exception {
        BoundServiceManager ui = AppProcContext.getInstance().getBKInterface();
        CallServiceThread appThread = AppProcContext.getInstance().getAppThread();
        ArrayList<Follower> callee = new ArrayList<Follower>();
        callee.add(new Follower(null, peerUid, 1, "Peer", "+8613800000001", null, null, 0, null, null));
        appThread.createSessionWithUser(1, callee, null);
        SessionStartedNotification ringing = peer.notice(2001, SessionStartedNotification.class);
        String sessionId = ringing.getSession().getId(), meetupId = ringing.getMeetup().getId();
        until(() -> ui.getAccount() != null);
        assertEquals(sessionId, ui.getAccount().getSessionId());

        appThread.sendMessage(2, new cc.alnerex.core.model.Message2(null, meetupId, ui.getServerTime(), myUid, 1, "hi", 0));
        Message2 got = peer.next(1, Message2.class);
        assertEquals("hi", got.getContent());
        until(() -> MessageDao.queryMessage(got.getMsgId(), false) != null);

        peer.call(new JoinSession(sessionId), Response.class);
        appThread.leaveSession(3, sessionId, false);
        assertEquals(sessionId, peer.notice(2002, SessionEndedNotification.class).getSessionId());
        assertNull(ui.getAccount());
        // the caller keeps the call and its meetup, and sees it ended
        until(() -> MeetupDataHelper.getSessionById(sessionId).getStatus() == -1);
        assertEquals(meetupId, MeetupDataHelper.getMeetupById(meetupId).getMeetupId());
    }

    /** Home on a device where the app's permissions are allowed. */
    private ActivityController<ActivityHome> home() throws Exception {
        host.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        // a device has an ANDROID_ID; DeviceUtils keeps the one it read when it loaded, maybe in another test
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe"), id = DeviceUtils.class.getField("androidId");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        unsafe.putObject(unsafe.staticFieldBase(id), unsafe.staticFieldOffset(id), "5a1e7c03b9d24f68");
        return Robolectric.buildActivity(ActivityHome.class).setup();
    }

    @Test
    public void homeResumesAfterAnotherScreenClosesWithTheLinkLoggedInAndNoBanner() throws Exception {
        ActivityController<ActivityHome> home = home();
        // another screen opens over home and closes; home asks the link's state five seconds later
        home.pause().stop().restart().resume();
        Thread.sleep(6000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, home.get().findViewById(R.id.network_issue_indicator).getVisibility());
    }

    // ---- a call answered or missed on the ringing screen ----

    /** The peer's call rings here, on a device where the app's permissions are allowed. */
    private ActivityReadinessCheck ringing() throws Exception {
        return ringingPage().get();
    }

    /** As ringing(), with the page's controller, for a test in which the host closes the page. */
    private ActivityController<ActivityReadinessCheck> ringingPage() throws Exception {
        host.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        return Robolectric.buildActivity(ActivityReadinessCheck.class, nextStarted()).setup();
    }

    /** The peer calls this user. */
    private CreateSession.CreateSessionResp peerCalls() throws Exception {
        return peer.call(new CreateSession(new Object[]{"+8613800000002"}), CreateSession.CreateSessionResp.class);
    }

    /** The next activity that the app starts. */
    private Intent nextStarted() throws Exception {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = host.getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void anAnsweredCallShowsItsMembersAndEndsForBothWhenHungUpHere() throws Exception {
        CreateSession.CreateSessionResp created = peerCalls();
        ringing().findViewById(R.id.rc_answer).performClick();
        Intent chat = nextStarted();
        ActivityChat page = Robolectric.buildActivity(ActivityChat.class, chat).setup().get();
        RecyclerView members = page.findViewById(R.id.recycler);
        // both members in the row, and the statistics panel that the first statistics inflate
        until(() -> members.getAdapter().getItemCount() == 2 && page.findViewById(R.id.call_traffic_ui) == null);

        page.findViewById(R.id.fab).performClick();
        String sessionId = created.getSession().getId();
        assertEquals(sessionId, peer.notice(2002, SessionEndedNotification.class).getSessionId());
        until(() -> AppProcContext.getInstance().getBKInterface().getAccount() == null && page.isFinishing());
    }

    @Test
    public void aCallThatRingsAndEndsUnansweredCountsAsMissed() throws Exception {
        CreateSession.CreateSessionResp created = peerCalls();
        ringing();
        peer.call(new LeaveSession(created.getSession().getId()), Response.class);
        until(() -> MeetupDataHelper.getHomeMeetup(created.getMeetup().getId()).getNotificationCount("missed_call") == 1);
    }

    /** This app calls the peer (by phone if byPhone holds its uid), who answers; returns the ringing notice (the call and its meetup). */
    private SessionStartedNotification callPeer(Integer... byPhone) throws Exception {
        return callPeerWith(new ArrayList<Follower>(), byPhone);
    }

    /** As callPeer, with others called in the same call. */
    private SessionStartedNotification callPeerWith(ArrayList<Follower> callee, Integer... byPhone) throws Exception {
        callee.add(new Follower(null, peerUid, 1, "Peer", "+8613800000001", null, null, 0, null, null));
        AppProcContext.getInstance().getAppThread().createSessionWithUser(1, callee, java.util.Arrays.asList(byPhone));
        SessionStartedNotification ringing = peer.notice(2001, SessionStartedNotification.class);
        until(() -> AppProcContext.getInstance().getBKInterface().getAccount() != null);
        peer.call(new JoinSession(ringing.getSession().getId()), Response.class);
        return ringing;
    }

    @Test
    public void theUserMutesAndUnmutesThemselfAndBothSidesSeeEach() throws Exception {
        BoundServiceManager ui = AppProcContext.getInstance().getBKInterface();
        String sessionId = callPeer().getSession().getId();
        for (boolean muted : new boolean[]{true, false}) {
            // as the mute button does: the opposite of the user's own flag
            Participant self = ui.getAccount().findUser(myUid);
            AppProcContext.getInstance().getAppThread().switchParticipant(5, sessionId, myUid, !self.isMuted());
            assertEquals(muted, peer.notice(2040, SessionUserMutedNotification.class).isMuted());
            until(() -> self.isMuted() == muted);
        }
    }

    @Test
    public void afterAnIdleChatClosesTheUserStillSendsAndGetsTheMeetupsMessages() throws Exception {
        CallServiceThread appThread = AppProcContext.getInstance().getAppThread();
        SessionStartedNotification call = callPeer();
        String meetupId = call.getMeetup().getId();
        appThread.leaveSession(3, call.getSession().getId(), false);
        until(() -> AppProcContext.getInstance().getBKInterface().getAccount() == null);
        Robolectric.buildActivity(ActivityChat.class, new Intent(app, ActivityChat.class).putExtra("meetup_id", meetupId))
                .setup().pause();

        appThread.sendMessage(2, new cc.alnerex.core.model.Message2(null, meetupId,
                AppProcContext.getInstance().getBKInterface().getServerTime(), myUid, 1, "bye", 0));
        assertEquals("bye", peer.next(1, Message2.class).getContent());
        peer.send(new Message2(meetupId, null, 1, "see you"));
        long msgId = peer.notice(100, MessageSentNotification.class).getMessageId();
        until(() -> MessageDao.queryMessage(msgId, false) != null);
    }

    @Test
    public void aRenameOfTheMeetupShowsForThePeerAndIsStoredHere() throws Exception {
        String meetupId = callPeer().getMeetup().getId();
        AppProcContext.getInstance().getAppThread().updateMeetupName(8, meetupId, "Team");
        assertEquals("Team", peer.notice(1000, MeetupUpdatedNotification.class).getName());
        until(() -> "Team".equals(MeetupDataHelper.getMeetupById(meetupId).getName()));
    }

    @Test
    public void homesIconOfAnUnnamedMeetupShowsItsNewName() throws Exception {
        String meetupId = callPeer().getMeetup().getId();
        RecyclerView recent = home().get().findViewById(R.id.recent_list);
        until(() -> recent.getChildCount() == 1);
        AppProcContext.getInstance().getAppThread().updateMeetupName(8, meetupId, "Team");
        until(() -> "Team".equals(((HomeItemAdapter) recent.getAdapter()).getMeetup(0).getMeetup().getName()));
        Canvas canvas = new Canvas();
        recent.getChildAt(0).findViewById(R.id.icon).draw(canvas);
        // the name is the last text that the icon draws
        ShadowCanvas drawn = shadowOf(canvas);
        assertEquals("Team", drawn.getDrawnTextEvent(drawn.getTextHistoryCount() - 1).text);
    }

    @Test
    public void afterTheUserMutesThemselfTheDocksFirstTileIsTheUser() throws Exception {
        peerCalls();
        ringing().findViewById(R.id.rc_answer).performClick();
        Intent chat = nextStarted();
        ActivityChat page = Robolectric.buildActivity(ActivityChat.class, chat).setup().get();
        RecyclerView dock = page.findViewById(R.id.recycler);
        // both members in the row
        until(() -> dock.getAdapter().getItemCount() == 2 && dock.getChildCount() == 2);
        // the profile's buttons act once the user's audio is in the call (its duration runs)
        until(() -> AppProcContext.getInstance().getBKInterface().getAccount().isNew());
        // the user's own tile opens their profile, whose button mutes them
        dock.getChildAt(0).performClick();
        Participant self = (Participant) page.findViewById(R.id.profile_container).getTag();
        assertEquals(myUid, self.getUid());
        page.findViewById(R.id.profile_mute_or_kick).performClick();
        until(self::isMuted);
        dock.getChildAt(0).performClick();
        assertEquals(myUid, ((Participant) page.findViewById(R.id.profile_container).getTag()).getUid());
    }

    @Test
    public void theLinkLogsInAgainAfterItsServerRestarts() throws Exception {
        ILinkManager linked = AppProcContext.getInstance().getBKInterface().getSessionService();
        RtmSignalingClient.requestTimeoutMs = 2000;
        server.stop();
        until(() -> !linked.isConnected());
        server = new SignalServer(api);
        server.start();
        until(linked::isConnected);
    }

    /** Runs the app past a few keep-alives (one a second here). */
    private void pastAKeepAlive() throws Exception {
        long end = System.currentTimeMillis() + 2500;
        until(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void afterTheUsersOwnPasswordChangeTheLinkStaysLoggedInPastAKeepAlive() throws Exception {
        // as settings' Change password does: the new token is saved, the running link keeps its ticket
        String[] token = new String[1];
        ApiClient.changePassword("+8613800000002", "h", "h2", r -> token[0] = r.optString("token"), e -> { });
        until(() -> token[0] != null);
        AppPrefs.getInstance().updateTicket(myUid, token[0]);
        pastAKeepAlive();

        assertEquals(myUid, AppPrefs.getInstance().getUserId());
        GetUserOnlineStates2.GetUserOnlineStates2Resp seen = peer.call(new GetUserOnlineStates2(new int[]{myUid}),
                GetUserOnlineStates2.GetUserOnlineStates2Resp.class);
        assertEquals(1, seen.getStates().length);
    }

    @Test
    public void aLinkLoggingInWithARevokedTicketIsRefusedWithReason2() throws Exception {
        // the password changed on another device: the link keeps working until it logs in again
        ILinkManager linked = AppProcContext.getInstance().getBKInterface().getSessionService();
        boolean[] changed = new boolean[1];
        ApiClient.changePassword("+8613800000002", "h", "h2", r -> changed[0] = true, e -> { });
        until(() -> changed[0]);
        pastAKeepAlive();
        assertEquals(myUid, AppPrefs.getInstance().getUserId());

        RtmSignalingClient.requestTimeoutMs = 2000;
        server.stop();
        until(() -> !linked.isConnected());
        server = new SignalServer(api);
        server.start();
        until(() -> AppPrefs.getInstance().getUserId() == 0);
        assertEquals("2", AppPrefs.getInstance().getSavedUserFields()[3]);
    }

    @Test
    public void aPeersProfileOfTheUserCarriesThePathOfTheUploadedPhoto() throws Exception {
        String picPath = uploadPhoto(myUid, new cc.alnerex.account.UserInfo(app).ticket);

        GetProfiles.GetProfilesResp got = peer.call(new GetProfiles(new int[]{myUid}), GetProfiles.GetProfilesResp.class);
        assertEquals(picPath, got.getProfiles()[0].getPicPath());
    }

    /** Uploads a photo of uid as the photo screens do; returns its path on the server. */
    private String uploadPhoto(int uid, String ticket) throws Exception {
        java.io.File photo = java.io.File.createTempFile("photo", ".jpg");
        java.nio.file.Files.write(photo.toPath(), new byte[]{1, 2, 3});
        String[] picPath = new String[1];
        ApiClient.uploadPhoto(uid, ticket, photo, r -> picPath[0] = ((org.json.JSONObject) r).optString("picPath"), e -> { });
        until(() -> picPath[0] != null);
        return picPath[0];
    }

    @Test
    public void aSecondSignInOfTheAccountSignsTheFirstDeviceOutWithReason1() throws Exception {
        ApiClient.signIn("+8613800000002", "h", r -> { }, e -> { });
        until(() -> AppPrefs.getInstance().getUserId() == 0);
        assertEquals("1", AppPrefs.getInstance().getSavedUserFields()[3]);
    }

    @Test
    public void logOutEndsSignedOut() throws Exception {
        // what Log out in settings calls
        AppProcContext.getInstance().getBKInterface().getSessionService().shutdown();
        until(() -> AppPrefs.getInstance().getUserId() == 0);
    }

    // ---- a sent message, the rating page ----

    @Test
    public void aMessageSentFromTheChatWhileTheMessageStoreIsBusyEndsAsOneSentEntry() throws Exception {
        SessionStartedNotification call = callPeer();
        String sessionId = call.getSession().getId();
        AppProcContext.getInstance().getAppThread().leaveSession(3, sessionId, false);
        until(() -> MeetupDataHelper.getSessionById(sessionId).getStatus() == -1);
        // the call's end has gone through the link, the daemon and the app thread before the user opens its chat
        shadowOf(looper("NotificationThread")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(looper("CallServiceThread")).idle();
        ActivityChat page = Robolectric.buildActivity(ActivityChat.class,
                new Intent(app, ActivityChat.class).putExtra("meetup_id", call.getMeetup().getId())).setup().get();
        ExpandableListAdapter thread = ((ExpandableListView) page.findViewById(R.id.chat_message_list)).getExpandableListAdapter();
        // the daemon's message thread is busy: what it is handed now waits
        Looper store = looper("MessageThread");
        shadowOf(store).pause();
        try {
            ((TextView) page.findViewById(R.id.message_input)).setText("hi");
            page.findViewById(R.id.message_input_send).performClick();
            long msgId = peer.next(1, Message2.class).getMsgId();
            until(() -> !entries(thread, "hi").isEmpty() && entries(thread, "hi").get(0).getStatus() != 0);
            ArrayList<cc.alnerex.core.model.Message2> sent = entries(thread, "hi");
            assertEquals(1, sent.size());
            assertEquals(1, sent.get(0).getStatus());
            assertEquals(msgId, sent.get(0).getMessageId());
        } finally {
            shadowOf(store).unPause();
        }
    }

    @Test
    public void aTimerTickBetweenTheHangUpAndTheCallsEndLeavesTheDurationForTheRatingPage() throws Exception {
        BoundServiceManager ui = AppProcContext.getInstance().getBKInterface();
        CreateSession.CreateSessionResp created = peerCalls();
        String sessionId = created.getSession().getId();
        ActivityController<ActivityReadinessCheck> rc = ringingPage();
        rc.get().findViewById(R.id.rc_answer).performClick();
        Intent chat = nextStarted();
        // the host closes the answered ringing page; the chat page opens on the joined call
        rc.pause().stop().destroy();
        until(() -> ui.getAccount() != null);
        ActivityController<ActivityChat> controller = Robolectric.buildActivity(ActivityChat.class, chat).setup();
        ActivityChat page = controller.get();
        until(() -> page.sessionDurations != null && page.sessionDurations.containsKey(sessionId));
        // a minute into the call (the timer's value is its count of ticks)
        page.sessionDurations.put(sessionId, 65000L);

        // hung up here: the page closes, and the host destroys it once the timer has ticked after the call ended
        page.findViewById(R.id.fab).performClick();
        until(() -> ui.getAccount() == null && page.isFinishing());
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        Intent rating = null;
        for (Intent next; (next = host.getNextStartedActivity()) != null; ) {
            rating = ActivityRatingCall.class.getName().equals(next.getComponent().getClassName()) ? next : rating;
        }
        assertNotNull("the rating page opens", rating);
        assertTrue(rating.getLongExtra("call_duration", 0) >= 65000L);
    }

    // ---- peers' photos ----

    @Test
    public void aCallStartedByAPeerWithAnUploadedPhotoLeavesThePeersMemberRowWithADownloadedPhotoFile() throws Exception {
        uploadPhoto(peerUid, peerTicket);

        String meetupId = peerCalls().getMeetup().getId();
        until(() -> MeetupDataHelper.getFollowerByIdAndMeetup(peerUid, meetupId) != null
                && MeetupDataHelper.getFollowerByIdAndMeetup(peerUid, meetupId).getUserPhotoUri() != null);
        String uri = MeetupDataHelper.getFollowerByIdAndMeetup(peerUid, meetupId).getUserPhotoUri();
        assertTrue(uri, new java.io.File(android.net.Uri.parse(uri).getPath()).isFile());
    }

    // ---- a second update download ----

    @Test
    public void homeBehindSettingsKeepsNoDownloadDialogAndASecondDownloadShowsInSettings() throws Exception {
        ActivityController<ActivityHome> home = home();
        home.pause().stop();
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        CallServiceThread appThread = AppProcContext.getInstance().getAppThread();
        // as UpgradeManager reports a download that ends, then a second one
        appThread.notifyUiWithMessage(110, null, 0);
        until(() -> downloadDialog(settings) != null);
        appThread.notifyUiWithMessage(111, new File(Environment.getExternalStorageDirectory(), "cc.alnerex/600.apk").getPath(), false);
        until(() -> downloadDialog(settings) == null);
        assertNull(downloadDialog(home.get()));
        appThread.notifyUiWithMessage(110, null, 0);
        until(() -> downloadDialog(settings) != null && downloadDialog(settings).getDialog() != null);
        appThread.notifyUiWithMessage(110, null, 40);
        until(() -> "40%".equals(((TextView) downloadDialog(settings).getDialog().findViewById(R.id.cursor)).getText().toString()));
    }

    private static DialogFragment downloadDialog(android.app.Activity screen) {
        return (DialogFragment) screen.getFragmentManager().findFragmentByTag("tag_downloading_apk");
    }

    /** The looper of the newest running thread of this name. */
    private static Looper looper(String thread) {
        Looper newest = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive() && looper.getThread().getName().startsWith(thread + "-")
                    && (newest == null || looper.getThread().getId() > newest.getThread().getId())) {
                newest = looper;
            }
        }
        return newest;
    }

    /** The chat messages with this text that the chat's list shows. */
    private static ArrayList<cc.alnerex.core.model.Message2> entries(ExpandableListAdapter thread, String body) {
        ArrayList<cc.alnerex.core.model.Message2> shown = new ArrayList<cc.alnerex.core.model.Message2>();
        for (int i = 0; i < thread.getGroupCount(); i++) {
            Object payload = ((ChatEntry) thread.getGroup(i)).getPayload();
            if (payload instanceof cc.alnerex.core.model.Message2 && body.equals(((cc.alnerex.core.model.Message2) payload).getBody())) {
                shown.add((cc.alnerex.core.model.Message2) payload);
            }
        }
        return shown;
    }

    // ---- the call's duration, a member who joined by phone, answering ----

    @Test
    public void anAnsweredCallsDurationStartsAtTheAnswerNotAtTheCallsCreation() throws Exception {
        String sessionId = peerCalls().getSession().getId();
        ActivityReadinessCheck rc = ringing();
        // it rings five seconds before the user answers
        long end = System.currentTimeMillis() + 5000;
        until(() -> System.currentTimeMillis() > end);
        rc.findViewById(R.id.rc_answer).performClick();
        ActivityChat page = Robolectric.buildActivity(ActivityChat.class, nextStarted()).setup().get();
        until(() -> page.sessionDurations != null && page.sessionDurations.containsKey(sessionId));
        assertTrue(page.sessionDurations.get(sessionId) < 4000L);
    }

    @Test
    public void aMemberWhoJoinedByPhoneIsNotBeingRungAndTheUserCanAskThemToLeave() throws Exception {
        BoundServiceManager ui = AppProcContext.getInstance().getBKInterface();
        // a second peer, called over the internet with the peer that the call reaches by phone
        Object[] otherUser = api.signUp("+8613800000003");
        int otherUid = (Integer) otherUser[0];
        Peer other = new Peer(otherUid);
        other.call(new Login(otherUid, (String) otherUser[1]), Response.class);
        ArrayList<Follower> others = new ArrayList<Follower>();
        others.add(new Follower(null, otherUid, 1, "Other", "+8613800000003", null, null, 0, null, null));
        SessionStartedNotification call = callPeerWith(others, peerUid);
        other.call(new JoinSession(call.getSession().getId()), Response.class);
        // the peer's join has come through (ringing the peer was state 0)
        until(() -> ui.getAccount().getInvitedMap().get(peerUid) != 0);
        assertTrue(ui.getAccount().getInvitedMap().get(peerUid) != 1);
        host.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        // the ongoing-call notification opens the chat (CallNotifier's extras)
        ActivityChat page = Robolectric.buildActivity(ActivityChat.class, new Intent(app, ActivityChat.class)
                .putExtra("meetup_id", call.getMeetup().getId()).putExtra("session_id", call.getSession().getId())
                .putExtra("active_call_launch_way", 2)).setup().get();
        RecyclerView dock = page.findViewById(R.id.recycler);
        until(() -> dock.getChildCount() == 3 && ui.getAccount().isNew());
        // the peer's tile opens their profile, whose button asks them to leave
        int tile = 0;
        do {
            dock.getChildAt(tile++).performClick();
        } while (((Participant) page.findViewById(R.id.profile_container).getTag()).getUid() != peerUid);
        assertEquals(View.VISIBLE, page.findViewById(R.id.profile_mute_or_kick).getVisibility());
        page.findViewById(R.id.profile_mute_or_kick).performClick();
        assertEquals(peerUid, other.notice(2020, SessionUserLeftNotification.class).getUid());
        // the call goes on with the other peer, and the user's own call no longer has the peer present
        until(() -> ui.getAccount().findUser(peerUid) == null || ui.getAccount().findUser(peerUid).getStatus() != 2);
        assertEquals(call.getSession().getId(), ui.getAccount().getSessionId());
        assertEquals(2, ui.getAccount().findUser(otherUid).getStatus());
        other.rtm.logout(null);
    }

    @Test
    public void withTheJoinAnswerDelayedAnswerOpensTheChatWithTheCallAndNoJoinQuestion() throws Exception {
        server.joinAnswerDelay = 2500;
        String sessionId = peerCalls().getSession().getId();
        ringing().findViewById(R.id.rc_answer).performClick();
        ActivityChat page = Robolectric.buildActivity(ActivityChat.class, nextStarted()).setup().get();
        // the page is in the call: its duration runs
        until(() -> page.sessionDurations != null && page.sessionDurations.containsKey(sessionId));
        assertNull(page.getSupportFragmentManager().findFragmentByTag("confirm_join_call"));
    }
}
