package io.agora.rtc;

/**
 * Stand-in for the Agora RTC voice SDK (not served): the callbacks the engine reports to the app.
 * Every method does nothing unless overridden. Quality values run from 0 (unknown) and 1
 * (excellent) to 6 (down).
 */
public abstract class IRtcEngineEventHandler {

    /** Call statistics, reported on leave and periodically while in a channel. */
    public static class RtcStats {
        public int totalDuration;
        public int txBytes;
        public int rxBytes;
        public int txKBitRate;
        public int rxKBitRate;
    }

    /** One speaker of a volume indication; uid 0 is the local user. */
    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
    }

    public void onError(int err) {}

    public void onWarning(int warn) {}

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onLeaveChannel(RtcStats stats) {}

    public void onRtcStats(RtcStats stats) {}

    public void onLastmileQuality(int quality) {}

    public void onConnectionLost() {}

    public void onAudioQuality(int uid, int quality, short delay, short lost) {}

    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {}

    public void onUserJoined(int uid, int elapsed) {}

    public void onUserOffline(int uid, int reason) {}

    public void onUserMuteAudio(int uid, boolean muted) {}

    public void onAudioRouteChanged(int routing) {}
}
