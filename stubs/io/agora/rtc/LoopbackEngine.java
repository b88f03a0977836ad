package io.agora.rtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Agora RTC voice SDK (not served): the engine behind RtcEngine.create. Channels
 * live in this process; every callback runs on one shared callback thread, as the SDK calls back
 * on a thread of its own.
 */
final class LoopbackEngine extends RtcEngineEx {

    private static final Map<String, List<LoopbackEngine>> channels =
            new HashMap<String, List<LoopbackEngine>>();
    private static final ScheduledExecutorService callbacks =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "rtc-callback");
                t.setDaemon(true);
                return t;
            });
    private static final int STATS_INTERVAL_MS = 2000;

    private final IRtcEngineEventHandler handler;
    private final Map<String, Object> parameters = new HashMap<String, Object>();
    private final Set<Integer> mutedRemotes = new HashSet<Integer>();
    private String channel;
    private int uid;
    private long joinedAt;
    private String callId;
    private boolean localMuted;
    private boolean speakerphone;
    private boolean echoTest;
    private String mixing;
    private ScheduledFuture<?> volumeTask;
    private ScheduledFuture<?> statsTask;
    private ScheduledFuture<?> lastmileTask;
    private boolean released;

    LoopbackEngine(String appId, IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    @Override
    public int setChannelProfile(int profile) {
        return profile < 0 ? -2 : 0;
    }

    @Override
    public int disableVideo() {
        return 0;
    }

    @Override
    public void setExternalVideoSource(boolean enable, boolean useTexture, boolean pushMode) {}

    @Override
    public synchronized int setParameters(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            for (java.util.Iterator<String> it = jo.keys(); it.hasNext(); ) {
                String key = it.next();
                parameters.put(key, jo.get(key));
            }
            return 0;
        } catch (JSONException | NullPointerException e) {
            return -2;
        }
    }

    @Override
    public synchronized int setProfile(String profile, boolean merge) {
        return setParameters(profile);
    }

    @Override
    public synchronized int enableLastmileTest() {
        if (lastmileTask == null) {
            // The probe runs over loopback, so the last mile is always excellent (1).
            lastmileTask = callbacks.scheduleAtFixedRate(() -> handler.onLastmileQuality(1),
                    STATS_INTERVAL_MS, STATS_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
        return 0;
    }

    @Override
    public synchronized int disableLastmileTest() {
        if (lastmileTask != null) {
            lastmileTask.cancel(false);
            lastmileTask = null;
        }
        return 0;
    }

    @Override
    public int joinChannel(String key, String channelName, String optionalInfo, int uid) {
        if (key == null || channelName == null || channelName.isEmpty()) {
            return -2;
        }
        final List<LoopbackEngine> peers;
        synchronized (channels) {
            synchronized (this) {
                if (released || channel != null) {
                    return -3;
                }
                this.channel = channelName;
                this.uid = uid != 0 ? uid : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
                this.joinedAt = System.currentTimeMillis();
                this.callId = UUID.randomUUID().toString();
                statsTask = callbacks.scheduleAtFixedRate(this::reportStats,
                        STATS_INTERVAL_MS, STATS_INTERVAL_MS, TimeUnit.MILLISECONDS);
            }
            List<LoopbackEngine> members = channels.get(channelName);
            if (members == null) {
                members = new ArrayList<LoopbackEngine>();
                channels.put(channelName, members);
            }
            peers = new ArrayList<LoopbackEngine>(members);
            members.add(this);
        }
        final int me = this.uid;
        callbacks.execute(() -> {
            handler.onJoinChannelSuccess(channelName, me, 0);
            for (LoopbackEngine peer : peers) {
                handler.onUserJoined(peer.uid, 0);
                peer.handler.onUserJoined(me, 0);
            }
        });
        return 0;
    }

    @Override
    public int leaveChannel() {
        final List<LoopbackEngine> peers = leave();
        if (peers == null) {
            return -3;
        }
        final IRtcEngineEventHandler.RtcStats stats = stats();
        final int me = uid;
        callbacks.execute(() -> {
            handler.onLeaveChannel(stats);
            for (LoopbackEngine peer : peers) {
                peer.handler.onUserOffline(me, 0);
            }
        });
        return 0;
    }

    /** Takes this engine out of its channel; returns the members left, or null when not in one. */
    private List<LoopbackEngine> leave() {
        synchronized (channels) {
            synchronized (this) {
                if (channel == null) {
                    return null;
                }
                List<LoopbackEngine> members = channels.get(channel);
                members.remove(this);
                if (members.isEmpty()) {
                    channels.remove(channel);
                }
                cancel(volumeTask);
                cancel(statsTask);
                volumeTask = statsTask = null;
                channel = null;
                return new ArrayList<LoopbackEngine>(members);
            }
        }
    }

    void release() {
        leaveChannel();
        disableLastmileTest();
        synchronized (this) {
            released = true;
        }
    }

    private static void cancel(ScheduledFuture<?> task) {
        if (task != null) {
            task.cancel(false);
        }
    }

    @Override
    public synchronized int startEchoTest() {
        if (channel != null || echoTest) {
            return -3;
        }
        echoTest = true;
        // The app waits for the join of the echo test's own channel before it runs the test.
        final int me = 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        callbacks.execute(() -> handler.onJoinChannelSuccess("echo-test", me, 0));
        return 0;
    }

    @Override
    public synchronized int stopEchoTest() {
        if (!echoTest) {
            return -3;
        }
        echoTest = false;
        return 0;
    }

    @Override
    public synchronized int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    @Override
    public int muteLocalAudioStream(boolean muted) {
        List<LoopbackEngine> peers;
        synchronized (channels) {
            synchronized (this) {
                if (localMuted == muted) {
                    return 0;
                }
                localMuted = muted;
                List<LoopbackEngine> members = channel == null ? null : channels.get(channel);
                peers = members == null ? new ArrayList<LoopbackEngine>() : new ArrayList<LoopbackEngine>(members);
                peers.remove(this);
            }
        }
        final int me = uid;
        callbacks.execute(() -> {
            for (LoopbackEngine peer : peers) {
                peer.handler.onUserMuteAudio(me, muted);
            }
        });
        return 0;
    }

    @Override
    public synchronized int muteRemoteAudioStream(int uid, boolean muted) {
        if (muted) {
            mutedRemotes.add(uid);
        } else {
            mutedRemotes.remove(uid);
        }
        return 0;
    }

    @Override
    public synchronized int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        if (filePath == null || filePath.isEmpty()) {
            return -2;
        }
        mixing = filePath;
        return 0;
    }

    @Override
    public synchronized int stopAudioMixing() {
        mixing = null;
        return 0;
    }

    @Override
    public synchronized int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        cancel(volumeTask);
        volumeTask = null;
        if (interval <= 0) {
            return 0;
        }
        if (channel == null) {
            return -3;
        }
        volumeTask = callbacks.scheduleAtFixedRate(this::reportVolumes, interval, interval,
                TimeUnit.MILLISECONDS);
        return 0;
    }

    /** Reports each remote user who sends audio that this engine hears, at volume 0: no sound. */
    private void reportVolumes() {
        List<IRtcEngineEventHandler.AudioVolumeInfo> speakers =
                new ArrayList<IRtcEngineEventHandler.AudioVolumeInfo>();
        for (LoopbackEngine peer : peers()) {
            if (!peer.localMuted && !isMuted(peer.uid)) {
                IRtcEngineEventHandler.AudioVolumeInfo info = new IRtcEngineEventHandler.AudioVolumeInfo();
                info.uid = peer.uid;
                info.volume = 0;
                speakers.add(info);
            }
        }
        handler.onAudioVolumeIndication(speakers.isEmpty() ? null
                : speakers.toArray(new IRtcEngineEventHandler.AudioVolumeInfo[0]), 0);
    }

    private void reportStats() {
        for (LoopbackEngine peer : peers()) {
            // Loopback: no delay, no loss, excellent quality.
            handler.onAudioQuality(peer.uid, 1, (short) 0, (short) 0);
        }
        handler.onRtcStats(stats());
    }

    private synchronized boolean isMuted(int uid) {
        return mutedRemotes.contains(uid);
    }

    private List<LoopbackEngine> peers() {
        synchronized (channels) {
            List<LoopbackEngine> members = channel == null ? null : channels.get(channel);
            List<LoopbackEngine> peers = members == null ? new ArrayList<LoopbackEngine>()
                    : new ArrayList<LoopbackEngine>(members);
            peers.remove(this);
            return peers;
        }
    }

    private synchronized IRtcEngineEventHandler.RtcStats stats() {
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = joinedAt == 0 ? 0 : (int) ((System.currentTimeMillis() - joinedAt) / 1000);
        return stats;
    }

    @Override
    public int enableRecap(int interval) {
        return interval < 0 ? -2 : 0;
    }

    @Override
    public int playRecap() {
        return 0;
    }

    @Override
    public synchronized String getCallId() {
        return callId;
    }

    @Override
    public int rate(String callId, int rating, String description) {
        return callId == null || rating < 1 || rating > 5 ? -2 : 0;
    }
}
