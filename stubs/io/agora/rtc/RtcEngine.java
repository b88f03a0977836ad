package io.agora.rtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Agora RTC voice SDK (not served). It carries no audio: engines of one process
 * that join the same channel name are reported to each other (joined, offline, muted), and the
 * volume, quality and statistics callbacks fire on a callback thread while in a channel, with
 * volume 0 since nothing is recorded or played. Methods return 0 on success and a negative code
 * for a bad argument (-2) or a call outside a channel (-3).
 */
public abstract class RtcEngine {

    private static final List<RtcEngine> engines = new ArrayList<RtcEngine>();

    public static synchronized RtcEngine create(Context context, String appId,
            IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty() || handler == null) {
            throw new IllegalArgumentException("context, app id and handler are required");
        }
        RtcEngine engine = new LoopbackEngine(appId, handler);
        engines.add(engine);
        return engine;
    }

    /** Leaves the channel of the engine created last, and drops it. */
    public static synchronized void destroy() {
        if (!engines.isEmpty()) {
            ((LoopbackEngine) engines.remove(engines.size() - 1)).release();
        }
    }

    public static String getSdkVersion() {
        return "stand-in";
    }

    public static String getMediaEngineVersion() {
        return "stand-in";
    }

    public abstract int setChannelProfile(int profile);

    public abstract int disableVideo();

    public abstract void setExternalVideoSource(boolean enable, boolean useTexture, boolean pushMode);

    public abstract int setParameters(String parameters);

    public abstract int enableLastmileTest();

    public abstract int disableLastmileTest();

    public abstract int joinChannel(String key, String channelName, String optionalInfo, int uid);

    public abstract int leaveChannel();

    public abstract int startEchoTest();

    public abstract int stopEchoTest();

    public abstract int setEnableSpeakerphone(boolean enabled);

    public abstract int muteLocalAudioStream(boolean muted);

    public abstract int muteRemoteAudioStream(int uid, boolean muted);

    public abstract int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle);

    public abstract int stopAudioMixing();

    public abstract int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad);

    public abstract String getCallId();

    public abstract int rate(String callId, int rating, String description);
}
