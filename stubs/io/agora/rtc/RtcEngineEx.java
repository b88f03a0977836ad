package io.agora.rtc;

/**
 * Stand-in for the Agora RTC voice SDK (not served): the engine with its extended members.
 * Profiles are kept as given; recap is a no-op, since the stand-in records no audio.
 */
public abstract class RtcEngineEx extends RtcEngine {

    public abstract int setProfile(String profile, boolean merge);

    public abstract int enableRecap(int interval);

    public abstract int playRecap();
}
