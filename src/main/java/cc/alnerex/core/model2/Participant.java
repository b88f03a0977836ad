/*
 * Extends a follower with one member's live state inside a session: mute, hold, audio quality,
 * volume, call type and per-slot counters. Each constructor passes a null meetup id and the
 * follower's identity up the chain, and records selfUid, the uid treated as the local user when
 * ordering. Instances sort through compareTo, which puts the local user above everyone else and
 * ranks the rest by status and, for status 2, by whether a volume is known. putParams and
 * getParamsByIndex share the counter map under the object's lock.
 */
package cc.alnerex.core.model2;

import cc.alnerex.util.StatsUploader;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Participant extends Follower implements Comparable {
    private static final Logger logger = LoggerFactory.getLogger(Participant.class);

    private long participantId;
    private final String sessionId;
    private boolean muted;
    /**
     * Both start at -99, the same value reset writes back.
     */
    private int audioQuality = -99;
    private int volume = -99;
    private boolean onHold;
    private short callType;
    private HashMap<Integer, Short[]> paramsByIndex; // init in putParams() only
    private final int selfUid;

    public Participant(int selfUid, Follower follower, int status, short callType) {
        this(selfUid, null, follower, status, callType);
    }

    public Participant(int selfUid, Follower follower) {
        // Takes the status from the follower, sets call type to -1, and uses no session id.
        this(selfUid, follower, follower.getStatus(), (short) -1);
    }

    public Participant(int selfUid, String sessionId, Follower follower, int status, short callType) {
        super(null, follower.getUid(), follower.getRegStatus(), follower.getContactName(),
                follower.getPhoneNumber(), follower.getContactPhotoUri(), follower.getContactUri(), status,
                follower.getNickname(), follower.getUserPhotoUri());
        this.selfUid = selfUid;
        this.sessionId = sessionId;
        this.callType = callType;
    }

    public Participant(int selfUid, String sessionId, int uid, int regStatus, String contactName,
                       String phoneNumber, String contactPhotoUri, String contactUri,
                       String nickname, String userPhotoUri, int status, short callType) {
        super(null, uid, regStatus, contactName, phoneNumber, contactPhotoUri, contactUri, status,
                nickname, userPhotoUri);
        this.selfUid = selfUid;
        this.sessionId = sessionId;
        this.callType = callType;
    }

    public synchronized void putParams(int slot, short lost,
                                       short discarded, short repaired){
        if (paramsByIndex == null) {
            // The map is created on first use under the lock, so getParamsByIndex returns null
            // until the first putParams call.
            paramsByIndex = new HashMap<>();
        }
        StatsUploader.incrementCounters(paramsByIndex, slot, lost, discarded, repaired);
    }

    public void setParticipantId(long participantId) {
        this.participantId = participantId;
    }

    public void copyFrom(Participant participant) {
        // Copies status and call state only; identity, sessionId, participantId and the counters
        // stay as they were.
        setStatus(participant.getStatus());
        muted = participant.isMuted();
        audioQuality = participant.getAudioQuality();
        volume = participant.volume;
        onHold = participant.onHold;
        callType = participant.callType;
    }

    public void setCallType(short callType) {
        this.callType = callType;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }

    public void setAudioQuality(int audioQuality) {
        this.audioQuality = audioQuality;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }


    public int comparePriority(Participant other) {
        // This check runs first, so if both sides have selfUid the result is 1.
        if (this.getUid() == selfUid) {
            // Self is always on top
            return 1;
        }
        if (other.getUid() == selfUid) {
            // Self is always on top
            return -1;
        }

        final int otherPriority = other.priorityOf(other.getStatus());
        // A positive result means this participant ranks higher: status 2 with volume 40 scores 3
        // against 1 for status 0, so the result is 2.
        return priorityOf(getStatus()) - otherPriority;
    }

    public int priorityOf(int status) {
        switch (status) {
            case -1:
            case 0:
            case 1:
            case 3:
            case 4:
                return 1;
            case 2:
                 // Higher priority while a volume is known
                return volume >= 0 ? 3 : 2;
            default:
                // Any other status, including the -99 set by reset, ranks lowest at 0.
                return 0;
        }
    }

    public long getParticipantId() {
        return participantId;
    }

    public synchronized HashMap<Integer, Short[]> getParamsByIndex() {
        return paramsByIndex;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isMuted() {
        return muted;
    }

    public int getAudioQuality() {
        return audioQuality;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public short getCallType() {
        return callType;
    }

    public void reset() {
        setStatus(-99);
        muted = false;
        audioQuality = -99;
        volume = -99;
        onHold = false;
    }


    @Override
    public int compareTo(Object obj) {
        // Throws ClassCastException if obj is not a Participant.
        return comparePriority((Participant) obj);
    }

    @Override
    public String toString() {
        return "Participant{" +
                super.toString() +
                ", audioQuality=" + audioQuality +
                ", isMuted=" + muted +
                ", volume=" + volume +
                ", isHold=" + onHold +
                ", callType=" + callType +
                '}';
    }
}
