/*
 * Tracks one call session: its channel and timestamp, the participant list, and per-uid maps of
 * invite times, online times, member states and record info. Every mutator except setNoUI locks on
 * the instance. The methods that add, update or remove participants first compare the given
 * session id with their own; on a mismatch they only log a warning. Sessions cross processes as
 * Parcelables, and only part of the state makes the trip. Equality rests on channel and timestamp
 * alone.
 */
package cc.alnerex.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.norravo.signal.ring.ExtDInfo;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.util.Md5Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Session implements Parcelable {
    private static final Logger logger = LoggerFactory.getLogger(Session.class);

    private long timestamp;
    private long channel;
    private String sessionId;
    private String meetupId;
    private String name;
    private boolean noUI = false;
    private boolean hold;
    private boolean frozen;

    /**
     * The local user's uid. It is exempt from pruning in syncUsers, it is the uid getCurrentUser
     * looks for, and it is the uid getUsers(false) leaves out.
     */
    private int myUid;
    private ArrayList<Participant> participants = new ArrayList<>(6);
    private HashMap<Integer, Pair<Long, ExtDInfo>> sentTimes = new HashMap<>(6);
    private ArrayList<Integer> debut = new ArrayList<>(6);
    /**
     * Holds a start time after markOnlined. Once recordOnlineTime has run for that uid, it holds
     * an elapsed duration instead.
     */
    private HashMap<Integer, Long> onlined = new HashMap<>(6);
    /**
     * Only the keys matter to getMemberIds; the int values come from setInvited.
     */
    private HashMap<Integer, Integer> invited = new HashMap<>(6);
    /**
     * Member state by uid. The size of this map, not the participant list, drives isGroup (more
     * than two) and getParticipantCount.
     */
    private HashMap<Integer, Short> members = new HashMap<>();
    private ArrayList<Integer> pending = new ArrayList<>(2);

    private String token;
    private long lastSeen;
    /** The uid that started the call; not parceled. */
    private int starterUid;


    public Session(int myUid, long ts,long last_seen, long ch, String token, String id, String meetupId) {
        this.timestamp = ts;
        this.lastSeen = last_seen;

        this.channel = ch;
        this.token = token;
        this.sessionId = id;
        this.meetupId = meetupId;
        this.myUid = myUid;
    }

    /**
     * Field initializers run before readFromParcel, so readList appends into an already created,
     * empty participants list.
     */
    private Session(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later field. name, token, frozen, debut, sentTimes, pending and starterUid are not
     * parceled, so they come back null, false, empty or 0.
     */
    private void readFromParcel(Parcel parcel) {
        timestamp = parcel.readLong();
        lastSeen = parcel.readLong();

        channel = parcel.readLong();
        sessionId = parcel.readString();
        meetupId = parcel.readString();
        noUI = (Boolean)parcel.readValue(Boolean.class.getClassLoader());
        parcel.readList(participants, Participant.class.getClassLoader());

        // These three maps are replaced by the deserialized copies, not merged.
        onlined = (HashMap<Integer, Long>)parcel.readSerializable();
        invited = (HashMap<Integer, Integer>)parcel.readSerializable();

        hold = (Boolean)parcel.readValue(Boolean.class.getClassLoader());
        myUid = parcel.readInt();
        members = (HashMap<Integer, Short>)parcel.readSerializable();
    }

    public synchronized long getChannel() {
        return channel;
    }

    public Participant findUser(int uid) {
        synchronized (this) {
            for (Participant participant : participants) {
                if (participant.getUid() == uid) {
                    return participant;
                }
            }
        }

        return null;
    }


    /**
     * Returning right after remove ends the for-each before its iterator advances again, which
     * avoids a ConcurrentModificationException. A mismatched session id or an unknown uid gives
     * null.
     */
    public Participant removeUser(int uid, String sessionId) {
        synchronized (this) {
            if (this.sessionId.equals(sessionId)) {
                for (Participant participant : participants) {
                    if (participant.getUid() == uid) {
                        participants.remove(participant);
                        return participant;
                    }
                }
            } else {
                logger.warn("not same session " + this.sessionId + " " + sessionId + ", ignore remove user");
            }
        }

        return null;
    }


    public synchronized void setInvited(int uid, int ts) {
        invited.put(uid, ts);
    }

    /**
     * Turns a stored start time into a duration. For example, markOnlined stored 1000, and
     * recordOnlineTime(uid, 4000) then stores 3000. If markOnlined never ran for the uid, nothing
     * is recorded.
     */
    public synchronized void recordOnlineTime(int uid, long onlined) {
        Long start = this.onlined.get(uid);
        if (start != null) {
            this.onlined.put(uid, onlined - start);
        }
    }

    public synchronized void setUserRecord(int uid, ExtDInfo dInfo) {
        sentTimes.put(uid, new Pair<>(System.currentTimeMillis(), dInfo));
    }

    public synchronized void setMemberState(int uid, short state) {
        members.put(uid, state);
    }

    public synchronized void setLastSeen(long ts) {
        lastSeen = ts;
    }

    /**
     * A participant with the same uid takes the new values through copyFrom and keeps its own
     * participantId. A new uid is appended with its participantId stamped from the current time.
     */
    public void addOrUpdateUser(Participant user, String sessionId) {
        synchronized (this) {
            if (this.sessionId.equals(sessionId)) {
                for (Participant participant : participants) {
                    if (participant.getUid() == user.getUid()) {
                        participant.copyFrom(user);
                        return;
                    }
                }

                user.setParticipantId(System.currentTimeMillis());
                participants.add(user);
            } else {
                logger.warn("not same session " + this.sessionId + " " + sessionId + ", ignore add user");
            }
        }
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    /**
     * Works in two passes. The first merges users in the way addOrUpdateUser does, but all new
     * entries share one timestamp. The second drops every participant other than myUid that
     * users.contains does not report. For example, participants {me, 2, 3} with users {4} end as
     * {me, 4}: 4 is appended, and 2 and 3 are pruned.
     */
    public void syncUsers(ArrayList<Participant> users, String sessionId) {
        synchronized (this) {
            if (this.sessionId.equals(sessionId)) {
                long now = System.currentTimeMillis();
                for (Participant user : users) {
                    boolean found = false;
                    for (Participant participant : participants) {
                        if (participant.getUid() == user.getUid()) {
                            participant.copyFrom(user);
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        user.setParticipantId(now);
                        participants.add(user);
                    }
                }

                // Iterator.remove lets entries be dropped during the scan without a
                // ConcurrentModificationException.
                for (Iterator<Participant> iterator = participants.iterator(); iterator.hasNext(); ) {
                    Participant p = iterator.next();
                    if (p.getUid() != myUid && !users.contains(p)) {
                        iterator.remove();
                    }
                }
            } else {
                logger.warn("not same session " + this.sessionId + " " + sessionId + ", ignore add user");
            }
        }
    }

    /**
     * Stores the caller's map itself, so later changes the caller makes to that map also change
     * the session's member states.
     */
    public synchronized void setMembers(HashMap<Integer, Short> members) {
        this.members = members;
    }

    public void setNoUI(boolean noUI) {
        this.noUI = noUI;
    }

    public synchronized long getTimestamp() {
        return timestamp;
    }

    public synchronized void addDebut(int uid) {
        debut.add(uid);
        logger.debug("debut after add " + uid + " " + debut);
    }

    /**
     * Unlike addOrUpdateUser, a participant not yet present is added only if it is the local user,
     * and no participantId is stamped.
     */
    public void setCurrentUser(Participant user, String sessionId) {
        synchronized (this) {
            if (this.sessionId.equals(sessionId)) {
                for (Participant participant : participants) {
                    if (participant.getUid() == user.getUid()) {
                        participant.copyFrom(user);
                        return;
                    }
                }

                if (user.getUid() == myUid) {
                    participants.add(user);
                }
            } else {
                logger.warn("not same session " + this.sessionId + " " + sessionId + ", ignore set current user");
            }
        }
    }

    public synchronized void setHold(boolean hold) {
        this.hold = hold;
    }




    public synchronized void removeDebut(int uid) {
        // The cast to Integer selects remove(Object), which removes the uid value; remove(int)
        // would treat the uid as a list index.
        debut.remove((Integer)uid);
    }

    public synchronized void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    /**
     * A session counts as new when lastSeen is above a fixed constant.
     */
    public synchronized boolean isNew() {
        return lastSeen > 1411627105257L;
    }

    public synchronized long getLastSeen() {
        return lastSeen;
    }


    /**
     * With includeMyself, the caller gets the internal list itself, not a copy, so it reflects
     * later changes. Without it, the caller gets a fresh filtered list.
     */
    public List<Participant> getUsers(boolean includeMyself) {
        synchronized (this) {
            if (!includeMyself) {
                ArrayList<Participant> list = new ArrayList<>();

                for (Participant participant : participants) {
                    if (participant.getUid() != myUid) {
                        list.add(participant);
                    }
                }

                return list;

            } else {
                return participants;
            }
        }
    }

    public synchronized void markOnlined(int uid) {
        onlined.put(uid, System.currentTimeMillis());
    }


    @Override
    public int describeContents() {
        return 0;
    }


    public String getSessionId() {
        return sessionId;
    }

    public synchronized void removeInvited(int uid) {
        invited.remove((Integer)uid);
    }

    /**
     * Identity is the MD5 digest of channel, a fixed separator and timestamp, so sessionId,
     * meetupId and participants play no part. An argument that is not a Session throws
     * IllegalArgumentException instead of returning false.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof Session)) {
            throw new IllegalArgumentException("o should be an instance of Session class");
        }

        Session session = (Session)o;
        String localId = Md5Utils.md5Hex(channel + "_d&@" + timestamp);
        String remoteId = Md5Utils.md5Hex(session.channel + "_d&@" + session.timestamp);

        return remoteId.equals(localId);
    }

    public String getMeetupId() {
        return meetupId;
    }


    /**
     * Returns -1 for a uid with no recorded state.
     */
    public short getMemberState(int uid) {
        if (members.containsKey(uid)) {
            return members.get(uid);
        }

        return -1;
    }

    public boolean isNoUI() {
        return noUI;
    }

    public synchronized boolean isOnlined(int uid) {
        return onlined.containsKey(uid);
    }

    public synchronized boolean isHold() {
        return hold;
    }

    /**
     * Hashes the same digest string that equals compares, so equal sessions get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Md5Utils.md5Hex(channel + "_d&@" + timestamp).hashCode();
    }

    public synchronized boolean isFrozen() {
        return frozen;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized String getToken() {
        return token;
    }

    public boolean isGroup() {
        if (members.size() > 2) return true;

        return false;
    }

    public int getParticipantCount() {
        return members.size();
    }

    public synchronized List<Participant> getUserList() {
        return getUsers(false);
    }

    public Participant getCurrentUser() {
        synchronized (this) {
            for (Participant participant : participants) {
                if (participant.getUid() == myUid) {
                    return participant;
                }
            }
        }

        return null;
    }

    /**
     * Returns sentTimes, the record times from setUserRecord, not the onlined map.
     */
    public synchronized HashMap<Integer, Pair<Long, ExtDInfo>> getOnlinedMap() {
        return sentTimes;
    }

    public synchronized ArrayList<Integer> getDebutList() {
        return debut;
    }

    /**
     * Keeps the invited uids whose member state is 1. For example, invited {5, 6, 7} with members
     * {5: 1, 6: 0} gives [5]: uid 6 has state 0, and uid 7 defaults to -1. The order follows
     * HashMap key order.
     */
    public synchronized int[] getMemberIds() {
        ArrayList<Integer> list = new ArrayList<>(3);

        for(Integer uid : invited.keySet()) {

            if (getMemberState(uid) == 1) {
                list.add(uid);
            }
        }

        int[] arrays = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            arrays[i] = list.get(i);
        }

        return arrays;
    }


    public synchronized HashMap<Integer, Integer> getInvitedMap() {
        return invited;
    }

    public synchronized ArrayList<Integer> getPending() {
        return pending;
    }

    public synchronized void setStarterUid(int uid) {
        starterUid = uid;
    }

    /** Whether this user started the call. */
    public synchronized boolean isStarter() {
        return starterUid == myUid;
    }

    /** The participants reached on the phone network (call type 1). */
    public synchronized List<Participant> getPhoneUsers() {
        ArrayList<Participant> list = new ArrayList<>();
        for (Participant participant : participants) {
            if (participant.getCallType() == 1) {
                list.add(participant);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        synchronized (this) {
            StringBuilder builder = new StringBuilder();
            // build flavour check, fixed at compile time
            boolean enableLog = "standalone".equals("okcall");
            // The two literals differ, so this branch is skipped and the participants are shown
            // only as a count.
            if (enableLog) {
                if (participants != null) {
                    boolean hasUser = false;
                    builder.append("[");
                    for (Participant participant : participants) {
                        builder.append(participant.toString());
                        builder.append(", ");
                        hasUser = true;
                    }

                    if (hasUser) {
                        builder.replace(builder.length() - 2, builder.length() - 1, "]");
                    } else {
                        builder.append("]");
                    }
                } else {
                    builder.append("null");
                }
            } else {
                builder.append(participants != null ? participants.size() : 0);
            }
            return "CallSession{" +
                "myUid=" + myUid +
                ", timestamp=" + timestamp +
                ", channel=" + channel +
                ", session='" + sessionId + '\'' +
                ", meetup='" + meetupId + '\'' +
                ", noUI=" + noUI +
                ", hold=" + hold +
                ", frozen=" + frozen +
                ", participants=" + builder +
                ", debut=" + debut +
                ", onlined=" + onlined +
                ", invited=" + invited +
                ", members=" + members +
                '}';
        }
    }

    /**
     * The booleans go through writeValue to match readValue with a Boolean cast on the reading
     * side.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(timestamp);
        parcel.writeLong(lastSeen);
        parcel.writeLong(channel);
        parcel.writeString(sessionId);
        parcel.writeString(meetupId);
        parcel.writeValue(noUI);
        parcel.writeList(participants);
        parcel.writeSerializable(onlined);
        parcel.writeSerializable(invited);
        parcel.writeValue(hold);
        parcel.writeInt(myUid);
        parcel.writeSerializable(members);
    }


    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel parcel) {
            return new Session(parcel);
        }

        @Override
        public Session[] newArray(int i) {
            return new Session[i];
        }
    };



}
