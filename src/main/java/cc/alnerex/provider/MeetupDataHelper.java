package cc.alnerex.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;

import cc.alnerex.R;
import cc.alnerex.core.BaseContext;
import cc.alnerex.core.Constants;
import cc.alnerex.core.model.Meetup;
import cc.alnerex.core.model.Message2;
import cc.alnerex.core.model.Session;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.core.model2.SysMessage;
import cc.alnerex.core.model2.User;
import cc.alnerex.provider.database.DatabaseFactory;
import cc.alnerex.service.contacts.MeetupConverter;
import cc.alnerex.service.link.Handler2;
import cc.alnerex.ui.chat.ChatEntry;
import cc.alnerex.ui.chat.ChatEntryGroup;
import cc.alnerex.ui.home.MeetupCacheItem;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.IntArrays;
import cc.alnerex.util.PhoneUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.app.meetup.api.model.MeetupUser;
import com.app.meetup.api.model.SessionUser;
import com.app.meetup.api.model.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetupDataHelper {

    private static final Logger logger = LoggerFactory.getLogger(MeetupDataHelper.class);

    private static final String[] missCountColumns = { "COUNT(_id) AS miss_count", "rep_id" };

    public static class MeetupColumns {
        public static final String[] meetupColumns = { "_id", "meetup_id", "rep_id", "last_event_time", "headId",
                "name", "creator", "create_time", "favourite", "sync" };
    }

    public static class SessionColumns {
        public static final String[] sessionColumns = { "_id", "session_id", "meetup_id", "rep_id", "creator",
                "members", "status", "flag", "create_time", "start_time", "end_time", "channel" };
    }

    // ========================
    // Meetup table
    // ========================

    /**
     * @return the number of updated rows
     */
    public static int updateMeetup(Meetup meetup, String meetupIdIn) {
        if (meetup == null || PhoneUtils.isBlank(meetup.getMeetupId())) {
            logger.error("meetupId is null in this record " + meetupIdIn + " " + meetup);
            return 0;
        }
        Context context = BaseContext.getApplication();

        ContentValues values = new ContentValues();
        values.put("meetup_id", meetup.getMeetupId());
        values.put("name", meetup.getName());
        values.put("sync", meetup.isSync() ? 1 : 0);
        values.put("last_event_time", meetup.getLastEventTime());

        int count =
                context.getContentResolver().update(
                        MeetupProvider.meetupsUri,
                        values,
                        "meetup_id=? AND last_event_time<?",
                        new String[] { meetupIdIn, String.valueOf(meetup.getLastEventTime()) });
        logger.debug("updateMeetup w/ LastEventTime, updated count: " +
                count +
                " " +
                meetupIdIn);

        if (count <= 0) {
            values.remove("last_event_time");
            count =
                    context.getContentResolver().update(MeetupProvider.meetupsUri, values,
                            "meetup_id=?", new String[] { meetupIdIn });
            logger.debug("updateMeetup w/o LastEventTime, updated count: " + count + " " + meetupIdIn);
        }

        if (count > 1 || count < 0) {
            logger.error("update meetup error " + meetupIdIn + " updatedCount " + count);
        }
        return count;
    }

    public static int deleteMeetup(String meetupIdIn) {
        return BaseContext.getApplication().getContentResolver().delete(MeetupProvider.meetupsUri,
                "meetup_id=?", new String[] { meetupIdIn });
    }

    public static int updateFollowerStatus(@NonNull String meetupIdIn, int registeredId, int status) {
        Context context = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("status", status);
        return context.getContentResolver().update(MeetupProvider.followersUri, values,
                "meetup_id=? AND uid=?",
                new String[] { meetupIdIn, "" + registeredId });
    }

    public static int updateMeetupLastEventTime(@NonNull String meetupIdIn,
            long lastEventTimeIn) {
        Context context = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("last_event_time", lastEventTimeIn);
        return context.getContentResolver().update(MeetupProvider.meetupsUri, values,
                "meetup_id=?", new String[] { meetupIdIn });
    }

    public static int updateUnreadCount(String meetupIdIn, ContentValues values) {
        logger.debug("updateUnread " + values);
        if (values.size() == 0) {
            return 0;
        }
        return BaseContext.getApplication().getContentResolver().update(MeetupProvider.meetupsUri,
                values, "meetup_id=?", new String[] { meetupIdIn });
    }

    /**
     * @return row id of the updated session, 0 if no session was updated
     */
    public static long updateSession(Session model) {
        Context context = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("status", model.getStatus());
        values.put("scheduled_time", model.getScheduledTime());
        values.put("start_time", model.getStartTime());
        values.put("end_time", model.getEndTime());
        int count = context.getContentResolver().update(MeetupProvider.sessionsUri, values,
                "session_id=?", new String[] { model.getSessionId() });
        if (count == 1) {
            return getSessionById(model.getSessionId()).getRowId();
        }
        if (count != 0) {
            throw new IllegalStateException("multiple records in database for session " + model.getSessionId());
        }
        return 0L;
    }

    @Nullable
    public static Uri insertMeetup(@NonNull Meetup meetup) {
        Context context = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("meetup_id", meetup.getMeetupId());
        values.put("rep_id", meetup.getRepId());
        values.put("name", meetup.getName());
        values.put("creator", meetup.getCreator());
        values.put("create_time", meetup.getCreateTime());
        values.put("favourite", meetup.getFavourite());
        values.put("last_event_time", meetup.getLastEventTime());
        return context.getContentResolver().insert(MeetupProvider.meetupsUri, values);
    }

    /**
     * updates the session if it exists, otherwise inserts it
     *
     * @return the inserted uri, null if the session was updated
     */
    public static Uri addOrUpdateSession(@NonNull Session session, String repIdIn) {
        final String sessionId = session.getSessionId();
        if (updateSession(session) > 0L) {
            for (Participant p : session.getMembers()) {
                markFollowerInSession(sessionId, session.getStartTime(), p.getUid());
            }
            return null;
        }
        Context context = BaseContext.getApplication();
        String members = MeetupConverter.joinMemberIds(session.getMembers());
        logger.debug(session + " addOrUpdateSession " + members);
        ContentValues values = new ContentValues();
        values.put("session_id", session.getSessionId());
        values.put("meetup_id", session.getMeetupId());
        values.put("rep_id", repIdIn == null ? session.getMeetupId() : repIdIn);
        values.put("creator", session.getCreator());
        values.put("members", members);
        values.put("status", session.getStatus());
        values.put("flag", session.getFlag());
        values.put("create_time", session.getCreateTime());
        values.put("scheduled_time", session.getScheduledTime());
        values.put("start_time", session.getStartTime());
        values.put("end_time", session.getEndTime());
        values.put("channel", session.getChannel());
        return context.getContentResolver().insert(MeetupProvider.sessionsUri, values);
    }

    @NonNull
    public static ArrayMap<Integer, Participant> fetchParticipants(int selfUidIn, @NonNull String sessionIdIn,
            ArrayMap<Integer, Integer> remaining, @NonNull HashMap<Integer, Short> callTypeMap,
            @Nullable Handler2 handler) {
        ArrayMap<Integer, Participant> participants = new ArrayMap<>();
        if (remaining.size() == 0) {
            return participants;
        }
        Context context = BaseContext.getApplication();
        Integer[] uids = new Integer[remaining.size()];
        remaining.keySet().toArray(uids);
        String uidStr = MeetupConverter.joinIntegers(uids);
        Cursor followers = context.getContentResolver().query(MeetupProvider.followersUri,
                null,
                "uid IN(" + uidStr + ")",
                null, null);
        try {
            while (followers != null && followers.moveToNext()) {
                int currentUid = followers.getInt(followers.getColumnIndex("uid"));
                if (!participants.containsKey(currentUid)) {
                    Participant pa =
                            new Participant(selfUidIn, sessionIdIn, currentUid,
                                    followers.getInt(followers.getColumnIndex("reg_status")),
                                    followers.getString(followers.getColumnIndex("contact_name")),
                                    followers.getString(followers.getColumnIndex("phone")),
                                    followers.getString(followers.getColumnIndex("contact_photo_uri")),
                                    followers.getString(followers.getColumnIndex("contact_lookup_uri")),
                                    followers.getString(followers.getColumnIndex("nickname")),
                                    followers.getString(followers.getColumnIndex("user_photo_uri")),
                                    remaining.get(currentUid), callTypeMap.get(currentUid));
                    participants.put(currentUid, pa);
                }
            }
            if (participants.size() == remaining.size()) {
                return participants;
            }
        } finally {
            closeCursor(followers);
        }

        Integer[] ids2 = new Integer[participants.size()];
        participants.keySet().toArray(ids2);
        int[] notExistUids = IntArrays.difference(uids, ids2);

        if (notExistUids.length > 0 && handler != null) {
            Object profileObj = handler.handle(new Object[] { notExistUids });
            if (profileObj != null) {
                UserProfile[] profiles = (UserProfile[]) profileObj;
                for (UserProfile profile : profiles) {
                    int regStatus = profile.getStatus() == 1 ? 1 : -1;
                    participants.put(profile.getId(),
                            new Participant(selfUidIn, sessionIdIn, profile.getId(), regStatus,
                                    null, profile.getPNum(), null, null,
                                    profile.getNick(), profile.getPicPath(),
                                    remaining.get(profile.getId()), callTypeMap.get(profile.getId())));
                }
            }
        }

        Integer[] ids3 = new Integer[participants.size()];
        participants.keySet().toArray(ids3);

        // the remaining unknown users are faked
        for (int id : IntArrays.difference(uids, ids3)) {
            int volume = remaining.get(id);
            logger.info("fake a part " + sessionIdIn + " " + id + " " + volume);
            participants.put(id, new Participant(selfUidIn, sessionIdIn, id,
                    0,
                    null, null, null, null, null,
                    "android.resource://cc.alnerex/2131231011",
                    volume, callTypeMap.get(id)));
        }
        return participants;
    }

    /* item 1: repId, item 2: lastActiveTime, 3: isFavourite, 4: meetupIds */
    @NonNull
    public static SparseArray<Object> getSingledMeetupByUid(int registeredIdIn) {
        Context context = BaseContext.getApplication();
        SparseArray<Object> meetupInfos = new SparseArray<Object>();
        ArrayList<String> oldSingleMeetups = new ArrayList<String>();
        String repId = null;
        long lastActiveTime = 0L;
        boolean firstFavourite = false;
        String selection;
        if (AvatarUtils.isUserUid(registeredIdIn)) {
            selection = "uid BETWEEN " + Constants.systemContact.getUid() + " AND " + 1099;
        } else {
            selection = "uid=" + registeredIdIn;
        }
        // 1. find out all meetups that this follower involved
        Cursor membersWithThisUid = context.getContentResolver().query(MeetupProvider.followersUri,
                new String[] { "meetup_id" }, selection, null, null);
        Cursor membersWithPhone = null;
        Cursor meetups = null;

        try {
            if (membersWithThisUid.moveToFirst()) {
                StringBuilder sb = new StringBuilder();
                int meetupIdIndex1 = membersWithThisUid.getColumnIndex("meetup_id");
                sb.append("'").append(membersWithThisUid.getString(meetupIdIndex1)).append("'");
                while (membersWithThisUid.moveToNext()) {
                    sb.append(",'").append(membersWithThisUid.getString(meetupIdIndex1)).append("'");
                }

                logger.debug("getSingledMeetup membersWithThisUid " + registeredIdIn + " " + sb);
                // 2. try to find out the meetups which only have 1 user
                membersWithPhone = context.getContentResolver().query(MeetupProvider.followersUri,
                        new String[] { "meetup_id" },
                        "meetup_id IN (" + sb + ")",
                        null,
                        null);

                Map<String, Integer> meetupMembersCount = new HashMap<String, Integer>();
                while (membersWithPhone.moveToNext()) {
                    String id = membersWithPhone.getString(0);
                    Integer count = meetupMembersCount.get(id);
                    meetupMembersCount.put(id, (count == null ? 0 : count) + 1);
                }
                logger.debug("getSingledMeetup memberCountGrpByMeetup " + registeredIdIn + " " + meetupMembersCount);
                // unOrderedIds list has the unordered singled meetup id list
                StringBuilder unOrderedIds = new StringBuilder();
                for (String meetupId : meetupMembersCount.keySet()) {
                    if (meetupMembersCount.get(meetupId) == 1) {
                        if (unOrderedIds.length() == 0) {
                            unOrderedIds.append("'").append(meetupId);
                        } else {
                            unOrderedIds.append(",'").append(meetupId);
                        }
                        unOrderedIds.append("'");
                    }
                }
                logger.debug("getSingledMeetup unOrderedIds " + registeredIdIn + " " + unOrderedIds);

                // 3. order that list by last_event_time DESC
                meetups = context.getContentResolver().query(MeetupProvider.meetupsUri,
                        new String[] { "meetup_id", "rep_id", "favourite", "last_event_time" },
                        "meetup_id IN (" + unOrderedIds + ")", null,
                        "last_event_time DESC");

                // 4. iterate this meetups id list and check the follower see
                // current meetup
                while (meetups.moveToNext()) {
                    if (firstFavourite || meetups.getInt(2) == 1) {
                        firstFavourite = true;
                    }
                    String meetupId2 = meetups.getString(0);
                    String repId2 = meetups.getString(1);
                    if (repId == null) {
                        lastActiveTime = meetups.getLong(3);
                        repId = repId2;
                    }
                    if (!PhoneUtils.equalsNullSafe(repId2, repId)) { // safety check, should never happen
                        logger.error("getSingledMeetup wrong status " + registeredIdIn + " " + meetupId2 + " " + repId2 + " " + repId);
                    }
                    oldSingleMeetups.add(meetupId2);
                }
                logger.debug("getSingledMeetup result " + registeredIdIn + " " + oldSingleMeetups + " " + firstFavourite + " " + repId + " " + lastActiveTime);
            }
            meetupInfos.put(1, repId);
            meetupInfos.put(2, lastActiveTime);
            meetupInfos.put(3, firstFavourite);
            meetupInfos.put(4, oldSingleMeetups);
        } finally {
            closeCursor(membersWithThisUid);
            closeCursor(membersWithPhone);
            closeCursor(meetups);
        }
        return meetupInfos;
    }

    @Nullable
    public static Follower getFollowerByIdAndMeetup(int uidIn, @Nullable String meetupIdIn) {
        if (PhoneUtils.isBlank(meetupIdIn)) {
            logger.error("getFollowerByIDAndMeetup meetupId is null");
            return null;
        }
        Context context = BaseContext.getApplication();
        Cursor follower = uidIn == 0 ?
                context.getContentResolver().query(MeetupProvider.followersUri, null,
                        "meetup_id=?", new String[] { meetupIdIn }, null) :
                context.getContentResolver().query(MeetupProvider.followersUri, null,
                        "uid=? AND meetup_id=?",
                        new String[] { String.valueOf(uidIn), meetupIdIn }, null);
        try {
            if (follower != null && follower.moveToFirst()) {
                return new Follower(
                        follower.getLong(follower.getColumnIndex("_id")), meetupIdIn, uidIn,
                        follower.getInt(follower.getColumnIndex("reg_status")),
                        follower.getString(follower.getColumnIndex("contact_name")),
                        follower.getString(follower.getColumnIndex("phone")),
                        follower.getString(follower.getColumnIndex("contact_photo_uri")),
                        follower.getString(follower.getColumnIndex("contact_lookup_uri")),
                        follower.getInt(follower.getColumnIndex("status")),
                        follower.getString(follower.getColumnIndex("nickname")),
                        follower.getString(follower.getColumnIndex("user_photo_uri")));
            }
            logger.warn("cursor is null for follower or there is NO data " + uidIn + " " + meetupIdIn + " " + follower);
        } finally {
            closeCursor(follower);
        }
        return null;
    }

    @NonNull
    public static Participant getParticipantBySession(int selfUidIn, @NonNull String sessionIdIn,
            int uidIn, short callTypeIn, int volumeIn, @Nullable Handler2 handler) {
        Context context = BaseContext.getApplication();
        String meetupId = null;
        Cursor session = context.getContentResolver().query(MeetupProvider.sessionsUri, null,
                "session_id=?", new String[] { sessionIdIn }, null);
        try {
            if (session != null && session.moveToFirst()) {
                meetupId = session.getString(session.getColumnIndex("meetup_id"));
            }
        } finally {
            closeCursor(session);
        }
        if (!PhoneUtils.isBlank(meetupId)) {
            Cursor follower = context.getContentResolver().query(MeetupProvider.followersUri, null,
                    "uid=? AND meetup_id=?",
                    new String[] { String.valueOf(uidIn), meetupId }, null);
            try {
                if (follower != null && follower.moveToFirst()) {
                    return new Participant(selfUidIn, sessionIdIn, uidIn,
                            follower.getInt(follower.getColumnIndex("reg_status")),
                            follower.getString(follower.getColumnIndex("contact_name")),
                            follower.getString(follower.getColumnIndex("phone")),
                            follower.getString(follower.getColumnIndex("contact_photo_uri")),
                            follower.getString(follower.getColumnIndex("contact_lookup_uri")),
                            follower.getString(follower.getColumnIndex("nickname")),
                            follower.getString(follower.getColumnIndex("user_photo_uri")),
                            volumeIn, callTypeIn);
                }
                if (handler != null) {
                    Object profileObj = handler.handle(uidIn, meetupId);
                    if (profileObj != null) {
                        UserProfile profile = (UserProfile) profileObj;
                        ArrayList<Follower> userList = new ArrayList<Follower>();
                        HashMap<Integer, String> picMap = new HashMap<Integer, String>();
                        HashMap<Integer, String> nickMap = new HashMap<Integer, String>();
                        int regStatus = profile.getStatus() == 1 ? 1 : -1;
                        Follower userContact = new Follower(meetupId,
                                uidIn, regStatus, null,
                                profile.getPNum(), null, null, -11,
                                profile.getNick(), profile.getPicPath());
                        userList.add(userContact);
                        picMap.put(uidIn, profile.getPicPath());
                        nickMap.put(uidIn, profile.getNick());
                        addFollowers(userList, picMap, nickMap);
                        return new Participant(selfUidIn, sessionIdIn, userContact, volumeIn, callTypeIn);
                    }
                }
            } finally {
                closeCursor(follower);
            }
        }
        logger.info("fake a part " + sessionIdIn + " " + uidIn + " " + meetupId + " " + volumeIn);
        return new Participant(selfUidIn, sessionIdIn, uidIn,
                0, null, null, null, null, null,
                "android.resource://cc.alnerex/2131231011",
                volumeIn, callTypeIn);
    }

    /**
     * @return Session (overall status flag separated from individual status
     *         flag)
     */
    @Nullable
    public static Session getSessionBySessionId(Follower follower, @NonNull String sessionIdIn) {
        Cursor session = BaseContext.getApplication().getContentResolver().query(
                MeetupProvider.sessionsUri, SessionColumns.sessionColumns,
                "session_id=?", new String[] { sessionIdIn }, null);
        try {
            if (session.getCount() > 0) {
                session.moveToFirst();
                return new Session(session.getLong(0), session.getString(1), session.getString(2),
                        session.getInt(4),
                        buildMembers(follower, session.getString(5),
                                session.getString(session.getColumnIndex("meetup_id")), 3),
                        session.getInt(6),  // status
                        session.getInt(7),  // flag
                        session.getLong(8),
                        0L,  // sessionExpiration
                        session.getLong(9),
                        session.getLong(10),
                        session.getInt(11));
            }
            logger.debug("no session found for session id[" + sessionIdIn + "]");
        } finally {
            closeCursor(session);
        }
        return null;
    }

    public static String getMeetupDisplayName(int selfUidIn, @Nullable Meetup repIn, List<? extends User> members) {
        if (repIn == null || members == null) {
            return "";
        }
        String name = repIn.getName();
        if (!PhoneUtils.isBlank(name)) {
            return name;
        }
        List<User> otherMembers = new ArrayList<User>();
        for (User user : members) {
            if (user.getUid() != selfUidIn) {
                otherMembers.add(user);
            }
        }
        return MeetupConverter.joinUserNames(otherMembers, false);
    }

    @NonNull
    public static String getUserDisplayName(int uidIn, String meetupIdIn, int selfUidIn) {
        if (uidIn == selfUidIn) {
            return BaseContext.getApplication().getString(R.string.label_you);
        }
        Follower user = getFollowerByIdAndMeetup(uidIn, meetupIdIn);
        if (user != null) {
            return AvatarUtils.getDisplayName(user, false);
        }
        logger.warn("can not retrieve user by " + uidIn + " " + meetupIdIn + " " + selfUidIn);
        return "?";
    }

    public static String getMeetupNameOrMembers(int selfUidIn,
            @Nullable String repIdIn,
            List<? extends User> members) {
        if (PhoneUtils.isBlank(repIdIn) || members == null) {
            return "";
        }
        Cursor meetup = BaseContext.getApplication().getContentResolver().query(MeetupProvider.meetupsUri, null,
                "meetup_id=?", new String[] { repIdIn }, null);
        try {
            if (meetup.getCount() > 0) {
                meetup.moveToFirst();
                String name = meetup.getString(meetup.getColumnIndex("name"));
                if (!PhoneUtils.isBlank(name)) {
                    return name;
                }
            } else {
                logger.debug("no meetup name found for meetup id[" + repIdIn + "]");
            }
        } finally {
            closeCursor(meetup);
        }
        List<User> otherMembers = new ArrayList<User>();
        for (User user : members) {
            if (user.getUid() != selfUidIn) {
                otherMembers.add(user);
            }
        }
        return MeetupConverter.joinUserNames(otherMembers, false);
    }

    /**
     * @param regionInfo
     *            [0] the default region, [1] the prefix that may lead the phone number
     * @return the phones of the followers that were updated
     */
    public static ArrayList<String> updateUserContactInfo(int uidIn, String phoneIn, String[] regionInfo,
            PhoneNumberUtil phoneUtil, Phonenumber.PhoneNumber number, int selfUidIn, String selfPhoneIn,
            ContentValues values) {
        String e164Phone = phoneIn;
        Context context = BaseContext.getApplication();
        ArrayList<String> phones = new ArrayList<String>(5);
        ArrayList<Long> rowIds = new ArrayList<Long>(5);
        try {
            phoneUtil.parse(phoneIn, phoneIn.startsWith("+") ? null : regionInfo[0], number);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        String nationalNumber;
        if (phoneUtil.isValidNumber(number)) {
            nationalNumber = Long.toString(number.getNationalNumber());
            String leadingZeros = "";
            if (number.isItalianLeadingZero()) {
                int zeroCount = number.getNumberOfLeadingZeros();
                StringBuilder zeros = new StringBuilder();
                for (int i = 0; i < zeroCount; i++) {
                    zeros.append(0);
                }
                leadingZeros = zeros.toString();
            }
            e164Phone = "+" + Long.toString(number.getCountryCode()) + leadingZeros + nationalNumber;
        } else {
            nationalNumber = phoneIn.replace(phoneIn.startsWith(regionInfo[1]) ? regionInfo[1] : "+", "");
        }
        if (AvatarUtils.isUserUid(uidIn) || PhoneUtils.equalsNullSafe(phoneIn, Constants.systemContact.getPhoneNumber())) {
            values.put("contact_name", Constants.systemContact.getContactName());
        }
        if (!PhoneUtils.equalsNullSafe(e164Phone, selfPhoneIn) && uidIn != selfUidIn) {
            String[] projection = { "_id", "phone" };
            if (uidIn <= 0) {
                values.remove("uid"); // -99: the screens know no user for the number, the follower keeps its own
            }
            if (uidIn > 0) {
                Cursor byUid = context.getContentResolver().query(MeetupProvider.followersUri, projection,
                        "uid=?", new String[] { Integer.toString(uidIn) }, null);
                while (byUid.moveToNext()) {
                    rowIds.add(byUid.getLong(0));
                    phones.add(byUid.getString(1));
                }
                closeCursor(byUid);
            }
            Cursor byPhone = context.getContentResolver().query(MeetupProvider.followersUri, projection,
                    "phone LIKE ?", new String[] { "%" + nationalNumber }, null);
            try {
                while (byPhone.moveToNext()) {
                    String phone = byPhone.getString(1);
                    try {
                        phoneUtil.parse(phone, phone.startsWith("+") ? null : regionInfo[0], number);
                    } catch (NumberParseException e) {
                        // an unparsable number is compared as it is
                    }
                    String candidate;
                    String prefixedCandidate;
                    if (phoneUtil.isValidNumber(number)) {
                        String leadingZeros = "";
                        if (number.isItalianLeadingZero()) {
                            int zeroCount = number.getNumberOfLeadingZeros();
                            StringBuilder zeros = new StringBuilder();
                            for (int i = 0; i < zeroCount; i++) {
                                zeros.append(0);
                            }
                            leadingZeros = zeros.toString();
                        }
                        candidate = "+" + number.getCountryCode() + leadingZeros + number.getNationalNumber();
                        prefixedCandidate = null;
                    } else if (!phone.startsWith("+")) {
                        candidate = "+" + phone;
                        prefixedCandidate = regionInfo[1] + phone;
                    } else {
                        candidate = phone;
                        prefixedCandidate = null;
                    }
                    if (!PhoneUtils.equalsNullSafe(candidate, e164Phone)
                            && !PhoneUtils.equalsNullSafe(prefixedCandidate, e164Phone)) {
                        continue;
                    }
                    rowIds.add(byPhone.getLong(0));
                    phones.add(phone);
                }
                closeCursor(byPhone);
                if (rowIds.size() > 0) {
                    StringBuilder ids = new StringBuilder();
                    ids.append("'").append(rowIds.get(0)).append("'");
                    for (int i = 1; i < rowIds.size(); i++) {
                        ids.append(",'").append(rowIds.get(i)).append("'");
                    }
                    int count = context.getContentResolver().update(MeetupProvider.followersUri, values,
                            "_id IN (" + ids.toString() + ")", null);
                    logger.debug("updateUserContactInfo " + phones + " " + rowIds + " " + count);
                }
            } finally {
                closeCursor(byPhone);
            }
        } else {
            values.remove("uid");
            AccountStore.updateAccount(values);
            phones.add(selfPhoneIn);
            logger.debug("updateUserContactInfo self " + values);
        }
        return phones;
    }

    /**
     * @return all active sessions
     */
    @NonNull
    public static ArrayList<Session> getActiveSessions(Follower follower) {
        ArrayList<Session> sessions = new ArrayList<Session>();
        Cursor cursor = BaseContext.getApplication().getContentResolver().query(MeetupProvider.sessionsUri,
                SessionColumns.sessionColumns, "status=?",
                new String[] { String.valueOf(1) }, null);
        try {
            while (cursor.moveToNext()) {
                sessions.add(new Session(
                        cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getInt(4),
                        buildMembers(follower, cursor.getString(cursor.getColumnIndex("members")),
                                cursor.getString(cursor.getColumnIndex("meetup_id")), 3),
                        cursor.getInt(6), // status
                        cursor.getInt(7), // flag
                        cursor.getLong(8), // createTime
                        0L, // sessionExpiration
                        cursor.getLong(9),
                        cursor.getLong(10),
                        cursor.getInt(11)));
            }
        } finally {
            closeCursor(cursor);
        }
        return sessions;
    }

    public static ArrayList<ChatEntry> getMeetupHistory(Follower friend,
            @NonNull String repIdIn, boolean isSynced, long fromId, int toId) {
        ArrayList<ChatEntry> items = new ArrayList<>(toId);
        StringBuilder ids = new StringBuilder();

        // Step 1: merge messages and sessions
        int selfUid = friend.getUid();
        List<Object> source = getMergedHistory(friend, repIdIn, isSynced, fromId, toId, ids);

        // Step 2: retrieve user info involved in this chat
        Map<Integer, User> contacts = getFollowersByMeetup(repIdIn);

        String sessionsIn = ids.toString();
        Map<String, Integer> groupCounts;
        if (!PhoneUtils.isBlank(sessionsIn)) {
            groupCounts = MessageDao.countBySessions(sessionsIn);
        } else {
            groupCounts = null;
        }

        // Step 3: organize info and parse results
        for (Object value : source) {
            ChatEntry item;
            if (value instanceof Message2) {
                final Message2 message2 = (Message2) value;
                int type = message2.getType();
                User sender = message2.getSender() == 0 ? null :
                        message2.getSender() == selfUid ? friend : contacts.get(message2.getSender());
                item = new ChatEntry(type, value, sender);
            } else {
                if (!(value instanceof Session)) {
                    logger.warn("getMeetupHistoryCache item content wrong " + value);
                    continue;
                }
                Session session = (Session) value;
                List<User> participants = new ArrayList<>(session.getMembers().length);
                for (Participant p : session.getMembers()) {
                    participants.add(p.getUid() == selfUid ? friend : contacts.get(p.getUid()));
                }
                Integer count;
                int sessionCount;
                if (groupCounts != null && (count = groupCounts.get(session.getSessionId())) != null) {
                    sessionCount = count;
                } else {
                    sessionCount = 0;
                }
                item = new ChatEntryGroup(0, value, participants, sessionCount);
            }

            item.updateHeader(items.isEmpty() ? null : items.get(items.size() - 1));
            items.add(item);
        }
        return items;
    }

    /**
     * @param operator
     *            "=" "!=" "<" ">" "<=" ">="
     */
    @NonNull
    public static ArrayList<Follower> getFollowersByStatus(String meetupIn, @NonNull String operator, int status) {
        if (PhoneUtils.isBlank(meetupIn)) {
            return new ArrayList<Follower>(0);
        }
        Cursor followers = BaseContext.getApplication().getContentResolver().query(MeetupProvider.followersUri, null,
                "meetup_id=? AND status" + operator + "?",
                new String[] { meetupIn, "" + status }, null);
        try {
            ArrayList<Follower> followerList = new ArrayList<Follower>(followers.getCount());
            while (followers.moveToNext()) {
                followerList.add(new Follower(
                        followers.getLong(followers.getColumnIndex("_id")), meetupIn,
                        followers.getInt(followers.getColumnIndex("uid")),
                        followers.getInt(followers.getColumnIndex("reg_status")),
                        followers.getString(followers.getColumnIndex("contact_name")),
                        followers.getString(followers.getColumnIndex("phone")),
                        followers.getString(followers.getColumnIndex("contact_photo_uri")),
                        followers.getString(followers.getColumnIndex("contact_lookup_uri")),
                        followers.getInt(followers.getColumnIndex("status")),
                        followers.getString(followers.getColumnIndex("nickname")),
                        followers.getString(followers.getColumnIndex("user_photo_uri"))));
            }
            return followerList;
        } finally {
            closeCursor(followers);
        }
    }

    @NonNull
    public static ArrayList<Follower> getFollowersByUids(String meetupId, Integer[] uids) {
        Cursor followers = BaseContext.getApplication().getContentResolver().query(MeetupProvider.followersUri,
                null,
                "uid in (" + MeetupConverter.joinIntegers(uids) + ") AND meetup_id = ?",
                new String[] { meetupId },
                null);
        try {
            ArrayList<Follower> contacts = new ArrayList<Follower>(uids.length);
            while (followers.moveToNext()) {
                contacts.add(new Follower(
                        followers.getLong(followers.getColumnIndex("_id")), meetupId,
                        followers.getInt(followers.getColumnIndex("uid")),
                        followers.getInt(followers.getColumnIndex("reg_status")),
                        followers.getString(followers.getColumnIndex("contact_name")),
                        followers.getString(followers.getColumnIndex("phone")),
                        followers.getString(followers.getColumnIndex("contact_photo_uri")),
                        followers.getString(followers.getColumnIndex("contact_lookup_uri")),
                        followers.getInt(followers.getColumnIndex("status")),
                        followers.getString(followers.getColumnIndex("nickname")),
                        followers.getString(followers.getColumnIndex("user_photo_uri"))));
            }
            return contacts;
        } finally {
            closeCursor(followers);
        }
    }

    @NonNull
    public static ArrayList<String> getMeetupIdsIn(List<String> meetupIdIn) {
        StringBuilder inCondition = new StringBuilder().append("'").append(meetupIdIn.get(0)).append("'");
        for (int i = 1; i < meetupIdIn.size(); i++) {
            inCondition.append(",'" + meetupIdIn.get(i)).append("'");
        }
        ArrayList<String> outValues = new ArrayList<String>();
        Cursor meetups = BaseContext.getApplication().getContentResolver().query(MeetupProvider.meetupsUri,
                new String[] { "meetup_id" }, "meetup_id IN (" + inCondition + ")", null, null);
        try {
            while (meetups.moveToNext()) {
                outValues.add(meetups.getString(0));
            }
        } finally {
            closeCursor(meetups);
        }
        return outValues;
    }

    @NonNull
    public static HashMap<Integer, Participant> generateParticipantsByIdAndSessionId(int selfUidIn,
            @NonNull String sessionIdIn, @NonNull int[] notExistUidsIn,
            HashMap<Integer, Short> callTypeMap, HashMap<Integer, Integer> volumeMapIn,
            @Nullable Handler2 handler) {
        Context context = BaseContext.getApplication();
        String meetupId = null;
        Cursor session = context.getContentResolver().query(MeetupProvider.sessionsUri, null,
                "session_id=?", new String[] { sessionIdIn }, null);
        try {
            if (session != null && session.moveToFirst()) {
                meetupId = session.getString(session.getColumnIndex("meetup_id"));
            }
        } finally {
            closeCursor(session);
        }

        HashMap<Integer, Participant> participants = new HashMap<Integer, Participant>();
        HashSet<Integer> notExistUids = new HashSet<Integer>(notExistUidsIn.length);
        for (int uid : notExistUidsIn) {
            notExistUids.add(uid);
        }
        if (!PhoneUtils.isBlank(meetupId)) {
            Cursor follower = context.getContentResolver().query(MeetupProvider.followersUri, null,
                    "uid in (" + MeetupConverter.joinIds(notExistUidsIn) + ") AND meetup_id=?",
                    new String[] { meetupId }, null);
            try {
                if (follower != null) {
                    while (follower.moveToNext()) {
                        int currentUid = follower.getInt(follower.getColumnIndex("uid"));
                        participants.put(currentUid,
                                new Participant(selfUidIn, sessionIdIn, currentUid,
                                        follower.getInt(follower.getColumnIndex("reg_status")),
                                        follower.getString(follower.getColumnIndex("contact_name")),
                                        follower.getString(follower.getColumnIndex("phone")),
                                        follower.getString(follower.getColumnIndex("contact_photo_uri")),
                                        follower.getString(follower.getColumnIndex("contact_lookup_uri")),
                                        follower.getString(follower.getColumnIndex("nickname")),
                                        follower.getString(follower.getColumnIndex("user_photo_uri")),
                                        volumeMapIn.get(currentUid), callTypeMap.get(currentUid)));
                        notExistUids.remove(currentUid);
                    }
                }
                if (handler != null) {
                    Integer[] remains = new Integer[notExistUids.size()];
                    notExistUids.toArray(remains);
                    Object profileObj = handler.handle(IntArrays.toPrimitive(remains), meetupId);
                    if (profileObj != null) {
                        UserProfile[] profiles = (UserProfile[]) profileObj;
                        ArrayList<Follower> userList = new ArrayList<Follower>();
                        HashMap<Integer, String> picMap = new HashMap<Integer, String>();
                        HashMap<Integer, String> nickMap = new HashMap<Integer, String>();
                        for (UserProfile profile : profiles) {
                            int regStatus = profile.getStatus() == 1 ? 1 : -1;
                            int uid = profile.getId();
                            Follower userContact = new Follower(meetupId,
                                    uid, regStatus, null,
                                    profile.getPNum(), null, null, -11,
                                    profile.getNick(), profile.getPicPath());
                            userList.add(userContact);
                            picMap.put(uid, profile.getPicPath());
                            nickMap.put(uid, profile.getNick());
                            participants.put(uid,
                                    new Participant(selfUidIn, sessionIdIn, userContact, volumeMapIn.get(uid), callTypeMap.get(uid)));
                            notExistUids.remove(uid);
                        }
                        addFollowers(userList, picMap, nickMap);
                    }
                }
            } finally {
                closeCursor(follower);
            }
        }
        logger.debug("generateParticipantsByIDAndSessionId notExistUids " + notExistUids + " " + participants);
        for (Iterator<Integer> i = notExistUids.iterator(); i.hasNext(); ) {
            int uid = i.next();
            logger.info("fake a part " + sessionIdIn + " " + uid + " " + meetupId + " " + volumeMapIn);
            participants.put(uid,
                    new Participant(selfUidIn, sessionIdIn, uid,
                            0, null, null, null, null, null,
                            "android.resource://cc.alnerex/2131231011",
                            volumeMapIn.get(uid),
                            callTypeMap.get(uid)));
            i.remove();
        }
        logger.debug("generateParticipantsByIDAndSessionId " + participants);
        return participants;
    }

    /**
     * @return uid to new user photo uri of the users whose photo changed
     */
    public static HashMap<Integer, String> saveSMeetupUsersToLocal(int selfUidIn, String meetupIdIn,
            MeetupUser[] mUsers) {
        StringBuilder uids = new StringBuilder();
        StringBuilder phonesQuery = new StringBuilder();
        StringBuilder formattedRegionsQuery = new StringBuilder();
        PhoneNumberUtil mPhoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber p = new Phonenumber.PhoneNumber();
        String localRegion = AvatarUtils.getAccountNames()[0];
        String myRegion = AvatarUtils.getFormattedNumber(localRegion);
        HashMap<String, String> phoneMaps = new HashMap<String, String>();
        HashMap<Integer, String> u2p = new HashMap<Integer, String>();
        HashMap<String, ArrayList<String>> u2NickViaMeetupApi = new HashMap<String, ArrayList<String>>();
        HashMap<Integer, String> u2RegionViaMeetupApi = new HashMap<Integer, String>();

        for (int index = 0; index < mUsers.length; index++) {
            String currentPhone = mUsers[index].getPNum();
            int currentUid = mUsers[index].getId();
            if (currentUid != selfUidIn) {
                if (currentUid > 0) {
                    uids.append(uids.length() == 0 ? "'" : ",'");
                    uids.append(currentUid).append("'");
                    u2p.put(currentUid, currentPhone);
                }
                if (phonesQuery.length() > 0) {
                    phonesQuery.append(",");
                }
                phonesQuery.append(DatabaseUtils.sqlEscapeString(String.valueOf(currentPhone)));
                phoneMaps.put(currentPhone, currentPhone);
                try {
                    p = mPhoneUtil.parse(currentPhone, localRegion);
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
                if (mPhoneUtil.isValidNumber(p)) {
                    String region = mPhoneUtil.getRegionCodeForCountryCode(p.getCountryCode());
                    String formattedRegion = AvatarUtils.getFormattedNumber(region);
                    String phoneNo = Long.toString(p.getNationalNumber());
                    String prefix = Integer.toString(p.getCountryCode());
                    String alias1 = mPhoneUtil.getNddPrefixForRegion(region, true) + phoneNo;
                    String alias3 = myRegion + prefix;
                    String alias5 = formattedRegion + prefix;
                    String alias6 = "+" + prefix;
                    formattedRegionsQuery.append(formattedRegionsQuery.length() == 0 ? "'" : ",'");
                    formattedRegionsQuery.append(phoneNo).append("'");
                    formattedRegionsQuery.append(",'").append(alias6).append(phoneNo).append("'");
                    formattedRegionsQuery.append(",'").append(prefix).append(phoneNo).append("'");
                    formattedRegionsQuery.append(",'").append(alias3).append(phoneNo).append("'");
                    formattedRegionsQuery.append(",'").append(alias1).append("'");
                    formattedRegionsQuery.append(",'").append(alias6).append(alias1).append("'");
                    formattedRegionsQuery.append(",'").append(prefix).append(alias1).append("'");
                    formattedRegionsQuery.append(",'").append(alias3).append(alias1).append("'");
                    phoneMaps.put(phoneNo, currentPhone);
                    phoneMaps.put(alias6 + phoneNo, currentPhone);
                    phoneMaps.put(prefix + phoneNo, currentPhone);
                    phoneMaps.put(alias3 + phoneNo, currentPhone);
                    phoneMaps.put(alias1, currentPhone);
                    phoneMaps.put(alias6 + alias1, currentPhone);
                    phoneMaps.put(prefix + alias1, currentPhone);
                    phoneMaps.put(alias3 + alias1, currentPhone);
                    if (!PhoneUtils.equalsNullSafe(alias3, alias5)) {
                        formattedRegionsQuery.append(",'").append(alias5).append(phoneNo).append("'");
                        formattedRegionsQuery.append(",'").append(alias5).append(alias1).append("'");
                        phoneMaps.put(alias5 + phoneNo, currentPhone);
                        phoneMaps.put(alias5 + alias1, currentPhone);
                    }

                    u2RegionViaMeetupApi.put(currentUid, region);
                } else {
                    if (formattedRegionsQuery.length() > 0) {
                        formattedRegionsQuery.append(",");
                    }
                    formattedRegionsQuery.append(DatabaseUtils.sqlEscapeString(String.valueOf(currentPhone)));
                }
            }
        }
        String uidQuery = uids.toString();
        String phonesQueryStr = phonesQuery.toString();
        String formattedRegionsQueryStr = formattedRegionsQuery.toString();

        HashMap<String, ContentValues> contacts = new HashMap<String, ContentValues>(mUsers.length);
        HashMap<Integer, String> photoUpdates = new HashMap<Integer, String>(mUsers.length);
        ArrayList<ContentValues> toInserts = new ArrayList<ContentValues>();
        ArrayList<ContentValues> toUpdates = new ArrayList<ContentValues>();
        ArrayList<ContentValues> update2 = new ArrayList<ContentValues>();
        ArrayList<ContentValues> update3 = new ArrayList<ContentValues>();

        String query1, query2;
        if (PhoneUtils.isBlank(uidQuery)) {
            query1 = "uid=0 AND phone IN (" + phonesQueryStr + ")";
            query2 = "phone IN (" + formattedRegionsQueryStr + ")";
        } else {
            query1 = "uid IN (" + uidQuery + ") OR (uid=0 AND phone IN (" + phonesQueryStr + "))";
            query2 = "uid IN (" + uidQuery + ") OR (phone IN (" + formattedRegionsQueryStr + "))";
        }

        Context context = BaseContext.getApplication();
        // step 1: collect the local info of other users
        Cursor users =
                context.getContentResolver().query(
                        MeetupProvider.usersUri, null, null, new String[] { query1, query2 }, null);
        try {
            while (users.moveToNext()) {
                int uid = users.getInt(2);
                int regStatus = users.getInt(9);
                String rowMeetupId = users.getString(8);
                long rowId = users.getLong(0);
                String phone = users.getString(1);
                String phoneKey = regStatus == 1 ? u2p.get(uid) : null;
                if (PhoneUtils.isBlank(phoneKey)) {
                    phoneKey = phoneMaps.get(phone);
                }
                ContentValues usr = contacts.get(phoneKey);
                if (usr == null) {
                    ContentValues v = new ContentValues();
                    v.put("nickname", users.getString(3));
                    v.put("user_photo_uri", users.getString(4));
                    v.put("contact_name", users.getString(5));
                    v.put("contact_photo_uri", users.getString(6));
                    v.put("contact_lookup_uri", users.getString(7));
                    if (PhoneUtils.equalsNullSafe(rowMeetupId, meetupIdIn)) {
                        v.put("meetup_id", meetupIdIn);
                        v.put("_id", rowId);
                    }
                    contacts.put(phoneKey, v);
                } else if (!usr.containsKey("meetup_id") && PhoneUtils.equalsNullSafe(rowMeetupId, meetupIdIn)) {
                    usr.put("meetup_id", meetupIdIn);
                    usr.put("_id", rowId);
                }

                // local numbers without uid which are not in any meetup
                if (PhoneUtils.isBlank(rowMeetupId) && uid <= 0) {
                    ArrayList<String> info = u2NickViaMeetupApi.get(phoneKey);
                    boolean isNewList = info == null;
                    if (isNewList) {
                        info = new ArrayList<String>();
                    }
                    info.add(phone);
                    if (isNewList) {
                        u2NickViaMeetupApi.put(phoneKey, info);
                    }
                }
            }
        } finally {
            closeCursor(users);
        }

        // step 2: update meetup users info
        for (MeetupUser info : mUsers) {
            int currentUid = info.getId();
            if (currentUid != selfUidIn) {
                int regStatus = info.getStatus();
                String phone = info.getPNum();

                ContentValues usr = contacts.get(phone);
                String originalUserPhotoUri = usr != null ? usr.getAsString("user_photo_uri") : null;
                if (AvatarUtils.isNotSubstring(originalUserPhotoUri, info.getPicPath())) {
                    photoUpdates.put(currentUid, info.getPicPath());
                }

                boolean toInsert = usr == null || !usr.containsKey("meetup_id");
                boolean updateNickname =
                        usr != null && !PhoneUtils.equalsNullSafe(info.getNick(), usr.getAsString("nickname"));
                if (toInsert) { // not exist in meetup database yet
                    if (usr == null) {
                        usr = new ContentValues();
                        usr.put("nickname", info.getNick());
                    }
                    usr.put("uid", currentUid);
                    usr.put("phone", info.getPNum());
                    usr.put("status", -11);
                    usr.put("reg_status", regStatus);
                    usr.put("rep_id", meetupIdIn);
                    usr.put("meetup_id", meetupIdIn);
                    toInserts.add(usr);
                } else { // already exists in local meetup database
                    usr.put("status", -11);
                    usr.put("rep_id", meetupIdIn);
                    toUpdates.add(usr);
                }

                if (updateNickname) {
                    ContentValues usr2 = new ContentValues();
                    usr2.put("nickname", info.getNick());
                    usr2.put("uid", currentUid);
                    update2.add(usr2);
                }

                // step 3: mark local numbers of registered users
                ArrayList<String> numbers = u2NickViaMeetupApi.get(phone);
                if (numbers != null && regStatus == 1) {
                    for (String ph : numbers) {
                        ContentValues usr3 = new ContentValues();
                        usr3.put("uid", currentUid);
                        usr3.put("country_iso", u2RegionViaMeetupApi.get(currentUid));
                        usr3.put("phone", ph);
                        update3.add(usr3);
                    }
                }
            }
        }

        DatabaseFactory.initialize(context);
        SQLiteDatabase db = DatabaseFactory.getDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement step1 = db.compileStatement("UPDATE OR IGNORE contact SET registered = ?, uid=?, country_iso=? WHERE phone=? AND account_uid=?;");
            SQLiteStatement ins = db.compileStatement("INSERT OR IGNORE INTO follower(account_uid, uid,phone, meetup_id,rep_id,status,reg_status,contact_name,contact_photo_uri,contact_lookup_uri,nickname,user_photo_uri) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
            SQLiteStatement upd = db.compileStatement("UPDATE OR IGNORE follower SET rep_id = ?, status = ?, contact_name = ?, contact_photo_uri = ?, contact_lookup_uri = ? WHERE _id = ? AND account_uid=?;");
            SQLiteStatement upd2 = db.compileStatement("UPDATE OR IGNORE follower SET nickname = ? WHERE uid = ? AND account_uid=?;");
            SQLiteStatement upd3 = db.compileStatement("UPDATE OR IGNORE contact SET nickname = ?, nick_pinyin=? WHERE uid = ? AND account_uid=?;");
            for (ContentValues cv : update3) {
                step1.clearBindings();
                step1.bindLong(1, 2L);
                step1.bindLong(2, cv.getAsInteger("uid"));
                String countryIso = cv.getAsString("country_iso");
                if (countryIso != null) {
                    step1.bindString(3, countryIso);
                }
                step1.bindString(4, cv.getAsString("phone"));
                step1.bindLong(5, selfUidIn);
                step1.execute();
            }
            for (ContentValues cv : toInserts) {
                ins.clearBindings();
                ins.bindLong(1, selfUidIn);
                ins.bindLong(2, cv.getAsInteger("uid"));
                ins.bindString(3, cv.getAsString("phone"));
                ins.bindString(4, cv.getAsString("meetup_id"));
                ins.bindString(5, cv.getAsString("rep_id"));
                ins.bindLong(6, cv.getAsInteger("status"));
                ins.bindLong(7, cv.getAsInteger("reg_status"));
                String contactName = cv.getAsString("contact_name");
                if (contactName != null) {
                    ins.bindString(8, contactName);
                }
                String contactPhotoUri = cv.getAsString("contact_photo_uri");
                if (contactPhotoUri != null) {
                    ins.bindString(9, contactPhotoUri);
                }
                String contactLookupUri = cv.getAsString("contact_lookup_uri");
                if (contactLookupUri != null) {
                    ins.bindString(10, contactLookupUri);
                }
                String nickname = cv.getAsString("nickname");
                if (nickname != null) {
                    ins.bindString(11, nickname);
                }
                String userPhotoUri = cv.getAsString("user_photo_uri");
                if (userPhotoUri != null) {
                    ins.bindString(12, userPhotoUri);
                }
                ins.execute();
            }
            for (ContentValues cv : toUpdates) {
                upd.clearBindings();
                upd.bindString(1, cv.getAsString("rep_id"));
                upd.bindLong(2, cv.getAsInteger("status"));
                String contactName = cv.getAsString("contact_name");
                if (contactName != null) {
                    upd.bindString(3, contactName);
                }
                String contactPhotoUri = cv.getAsString("contact_photo_uri");
                if (contactPhotoUri != null) {
                    upd.bindString(4, contactPhotoUri);
                }
                String contactLookupUri = cv.getAsString("contact_lookup_uri");
                if (contactLookupUri != null) {
                    upd.bindString(5, contactLookupUri);
                }
                upd.bindLong(6, cv.getAsLong("_id"));
                upd.bindLong(7, selfUidIn);
                upd.execute();
            }
            for (ContentValues cv : update2) {
                String nickname = cv.getAsString("nickname");
                if (nickname == null) {
                    continue;
                }
                upd2.clearBindings();
                upd2.bindString(1, nickname);
                upd2.bindLong(2, cv.getAsInteger("uid"));
                upd2.bindLong(3, selfUidIn);
                upd2.execute();

                upd3.clearBindings();
                upd3.bindString(1, nickname);
                upd3.bindString(2, PhoneUtils.toPinyin(nickname, PhoneUtils.getRegistry()));
                upd3.bindLong(3, cv.getAsInteger("uid"));
                upd3.bindLong(4, selfUidIn);
                upd3.execute();
            }
            ins.close();
            upd.close();
            upd2.close();
            upd3.close();
            step1.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        logger.debug("saveSMeetupUsersToLocal " + toInserts.size() + " " + toUpdates.size() + " " + update2.size() + " " + update3.size());

        return photoUpdates;
    }

    /**
     * @return uid to user photo uri of the followers whose photo should be
     *         updated
     */
    public static HashMap<Integer, String> addFollowers(ArrayList<Follower> followers,
            HashMap<Integer, String> registerId2PhotoUriMaps,
            HashMap<Integer, String> registerId2NickNameMap) {
        Context context = BaseContext.getApplication();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ArrayList<ContentProviderOperation> contactOperations = new ArrayList<ContentProviderOperation>();
        HashMap<Integer, String> registerId2PhotoUpdates = new HashMap<Integer, String>();

        for (Follower follower : followers) {
            int id = follower.getUid();
            String userPhotoUri = registerId2PhotoUriMaps != null ? registerId2PhotoUriMaps.get(id) : null;
            String userNickName = registerId2NickNameMap != null ? registerId2NickNameMap.get(id) : null;
            String where = "uid IN ('" + id + "')";
            String where2 = "uid IN ('" + id + "')";
            Cursor cursor = context.getContentResolver().query(
                    MeetupProvider.usersUri, null, null, new String[] { where, where2 }, null);
            String localPhoto;
            String localNick;
            if (cursor.moveToFirst()) {
                localNick = cursor.getString(3);
                localPhoto = cursor.getString(4);
                // 1. check to see we need to replace local photos
                if (AvatarUtils.isNotSubstring(localPhoto, userPhotoUri)) {
                    registerId2PhotoUpdates.put(id, userPhotoUri);
                }

                // 2. update nick names when server decides to make the change
                if (!PhoneUtils.isBlank(userNickName) &&
                        !PhoneUtils.equalsNullSafe(userNickName, localNick)) {
                    ContentValues nicknameValues = new ContentValues();
                    nicknameValues.put("nickname", userNickName);
                    operations.add(ContentProviderOperation.newUpdate(MeetupProvider.followersUri)
                            .withValues(nicknameValues)
                            .withSelection("uid=?", new String[] { String.valueOf(id) })
                            .build());

                    // 2.1 update contacts nick as well
                    nicknameValues.put("nick_pinyin", PhoneUtils.toPinyin(userNickName, PhoneUtils.getRegistry()));
                    contactOperations.add(ContentProviderOperation.newUpdate(ContactProvider.CONTACTS_URI)
                            .withValues(nicknameValues)
                            .withSelection("uid=?", new String[] { String.valueOf(id) })
                            .build());
                }
            } else {
                if (!PhoneUtils.isBlank(userPhotoUri)) {
                    registerId2PhotoUpdates.put(id, userPhotoUri);
                }
                localPhoto = null;
                localNick = null;
            }

            closeCursor(cursor);
            ContentValues values = new ContentValues();
            values.put("meetup_id", follower.getMeetupId());
            values.put("rep_id", follower.getMeetupId());
            values.put("uid", follower.getUid());
            values.put("contact_name", follower.getContactName());
            values.put("phone", follower.getPhoneNumber());
            values.put("contact_photo_uri", follower.getContactPhotoUri());
            values.put("contact_lookup_uri", follower.getContactUri());
            values.put("reg_status", follower.getRegStatus());
            values.put("status", follower.getStatus());
            values.put("user_photo_uri", localPhoto);
            if (PhoneUtils.isBlank(userNickName)) {
                userNickName = localNick;
            }
            values.put("nickname", userNickName);

            operations.add(ContentProviderOperation.newInsert(MeetupProvider.followersUri)
                    .withValues(values).build());
        }
        logger.debug("addFollowers " + followers + " " + registerId2PhotoUriMaps + " " + registerId2NickNameMap + " " + registerId2PhotoUpdates);

        try {
            if (!operations.isEmpty()) {
                context.getContentResolver().applyBatch("cc.alnerex.provider.meetup", operations);
            }
            if (!contactOperations.isEmpty()) {
                context.getContentResolver().applyBatch("cc.alnerex.provider.contact", contactOperations);
            }
        } catch (RemoteException | OperationApplicationException e) {
            logger.error(Log.getStackTraceString(e));
        }
        return registerId2PhotoUpdates;
    }

    /**
     * retrieve all the personal meetups
     */
    @NonNull
    public static List<MeetupCacheItem> getHomeMeetups(int fromRow, int count) {
        List<MeetupCacheItem> meetups = new ArrayList<MeetupCacheItem>(count);
        Cursor pMeetups = BaseContext.getApplication().getContentResolver().query(
                MeetupProvider.meetupsUri,
                MeetupColumns.meetupColumns,
                "meetup_id=rep_id AND status<>1", new String[0],
                "favourite DESC, last_event_time DESC LIMIT " + fromRow + ", " + count);
        try {
            StringBuilder sb = new StringBuilder();
            if (pMeetups.moveToFirst()) {
                sb.append("'").append(pMeetups.getString(1)).append("'");
                while (pMeetups.moveToNext()) {
                    sb.append(",'").append(pMeetups.getString(1)).append("'");
                }
                pMeetups.moveToPosition(-1);
            }
            String ids = sb.toString();
            Map<String, List<User>> followers = getFollowersByMeetupIds(ids);
            Map<String, Integer> missCalls = getMissCountsByRep(ids);
            Map<String, Message2> events = MessageDao.queryLatestByRepId(ids);
            Map<String, Integer> unreadCount = new HashMap<String, Integer>();
            Map<String, Map<String, Bundle>> unreadInfos = new HashMap<String, Map<String, Bundle>>();
            loadHomeExtras(ids, unreadCount, unreadInfos);
            Map<String, Session> activeSessions = getActiveSessionsByMeetupIds(ids);
            Map<String, Session> endedSessions = getLatestEndedSessions(ids);

            while (pMeetups.moveToNext()) {
                String repId = pMeetups.getString(1);
                Meetup meetup = new Meetup(pMeetups.getLong(0), repId,
                        pMeetups.getString(2), pMeetups.getString(5), pMeetups.getInt(6),
                        pMeetups.getLong(7), pMeetups.getInt(8), pMeetups.getInt(9) == 1,
                        pMeetups.getLong(3));
                Session session = activeSessions.get(repId);
                if (session == null) {
                    session = endedSessions.get(repId);
                }
                List<User> followerContactList = followers.get(repId);
                if (followerContactList == null) {
                    followerContactList = new ArrayList<User>();
                }

                Integer missCall = missCalls.get(repId);
                if (missCall == null) {
                    missCall = 0;
                }
                Integer unread = unreadCount.get(repId);
                if (unread == null) {
                    unread = 0;
                }
                Map<String, Bundle> unreads = unreadInfos.get(repId);

                Message2 event = events.get(repId);

                meetups.add(new MeetupCacheItem(meetup, missCall, unread,
                        (ArrayList<User>) followerContactList, unreads, event, session));
            }
        } finally {
            closeCursor(pMeetups);
        }
        return meetups;
    }

    public static List<Session> getSessionsByStatus(Follower follower, @NonNull String sessionIds, int status) {
        Cursor values = BaseContext.getApplication().getContentResolver().query(
                MeetupProvider.sessionsUri,
                SessionColumns.sessionColumns,
                "session_id IN (" + sessionIds + ") AND status=?",
                new String[] { String.valueOf(status) },
                "create_time DESC");

        List<Session> sessionList = new ArrayList<>(values.getCount());

        try {
            if (values.moveToLast()) {
                do {
                    sessionList.add(new Session(values.getLong(0),
                            values.getString(1),
                            values.getString(2),
                            values.getInt(4),
                            buildMembers(follower, values.getString(values.getColumnIndex("members")),
                                    values.getString(values.getColumnIndex("meetup_id")), 3),
                            values.getInt(6),
                            values.getInt(7),
                            values.getLong(8),
                            0L,
                            values.getLong(9),
                            values.getLong(10),
                            values.getInt(11)));
                } while (values.moveToPrevious());
            }
        } finally {
            closeCursor(values);
        }
        return sessionList;
    }

    @NonNull
    public static List<ChatEntry> getSessionsAsHistory(Follower friend, @NonNull String repIdIn,
            String sessionIds) {
        List<ChatEntry> entries = new ArrayList<>();
        Map<Integer, User> idToContactMap = getFollowersByMeetup(repIdIn);
        List<Session> values = getSessionsByStatus(friend, sessionIds, -1);
        Map<String, Integer> counts = MessageDao.countBySessions(sessionIds);
        logger.debug("getSessionsAsHistoryCache " + repIdIn + " " + sessionIds + " " + values + " " + counts);
        for (Session session : values) {
            List<User> participants = new ArrayList<>(session.getMembers().length);
            for (Participant p : session.getMembers()) {
                participants.add(p.getUid() == friend.getUid() ? friend : idToContactMap.get(p.getUid()));
            }
            Integer count;
            int sessionCount;
            if (counts != null && (count = counts.get(session.getSessionId())) != null) {
                sessionCount = count;
            } else {
                sessionCount = 0;
            }
            entries.add(new ChatEntryGroup(0, session, participants, sessionCount));
        }
        logger.debug("getSessionsAsHistoryCache " + entries);
        return entries;
    }

    private static List<Object> getMergedHistory(Follower friend, String repIdIn,
            boolean isSynced, long fromId, int toId, StringBuilder selectedIds) {
        List<Message2> events;
        if (isSynced) {
            events = getMergedMessages(repIdIn, fromId, toId);
        } else {
            events = getLocalMessages(repIdIn, fromId, toId);
        }

        // Step 1: collect the ended sessions referenced by the messages and
        // drop those reference messages
        List<String> sessionIds = new ArrayList<>();
        Iterator<Message2> iterator = events.iterator();
        while (iterator.hasNext()) {
            Message2 event = iterator.next();
            if (event.getType() == 99) {
                if (event.getStatus() == -1) {
                    sessionIds.add(event.getBody());
                }
                iterator.remove();
            }
        }
        List<Session> sleepingSessions = null;
        if (sessionIds.size() > 0) {
            StringBuilder ids = new StringBuilder();
            ids.append("'").append(sessionIds.get(0)).append("'");
            for (int i = 1; i < sessionIds.size(); i++) {
                ids.append(",'").append(sessionIds.get(i)).append("'");
            }
            String sessionIdsIn = ids.toString();
            selectedIds.append(sessionIdsIn);
            sleepingSessions = getSessionsByStatus(friend, sessionIdsIn, -1);
        }

        // Step 2: merge session timeline and message timeline
        if (sleepingSessions == null) {
            List<Object> eventCopy = new ArrayList<Object>(events.size());
            eventCopy.addAll(events);
            return eventCopy;
        }
        List<Object> sequenced = new ArrayList<Object>(events.size() + sleepingSessions.size());

        int eventIndex = 0;
        int sessionIndex = 0;
        while (eventIndex < events.size() && sessionIndex < sleepingSessions.size()) {
            if (events.get(eventIndex).getServerTime() == sleepingSessions.get(sessionIndex).getCreateTime()) {
                sequenced.add(events.get(eventIndex));
                sequenced.add(sleepingSessions.get(sessionIndex));
                eventIndex++;
            } else if (events.get(eventIndex).getServerTime() < sleepingSessions.get(sessionIndex).getCreateTime()) {
                sequenced.add(events.get(eventIndex));
                eventIndex++;
                continue;
            } else {
                sequenced.add(sleepingSessions.get(sessionIndex));
            }
            sessionIndex++;
        }

        for (; eventIndex < events.size(); eventIndex++) {
            sequenced.add(events.get(eventIndex));
        }

        for (; sessionIndex < sleepingSessions.size(); sessionIndex++) {
            sequenced.add(sleepingSessions.get(sessionIndex));
        }
        return sequenced;
    }

    public static List<ChatEntry> getMessagesHistory(String sessionIdIn, long fromId, int toId, boolean hasSystemMessage) {
        Context context = BaseContext.getApplication();
        String where;
        String[] whereArgs;
        if (fromId <= 0L) {
            where = "session_id=?";
            whereArgs = new String[] { sessionIdIn };
        } else {
            whereArgs = new String[] { "" + fromId, sessionIdIn };
            where = "server_time<? AND session_id=?";
        }
        if (!hasSystemMessage) {
            where = where + " AND type<90";
        }
        Cursor events =
                context.getContentResolver().query(MessageProvider.messagesUri, null, where, whereArgs,
                        "server_time DESC LIMIT " + toId);

        List<ChatEntry> items;
        try {
            items = new ArrayList<>(events.getCount());
            if (events.moveToLast()) {
                do {
                    int type = events.getInt(events.getColumnIndex("type"));
                    Message2 message = new Message2(events.getLong(events.getColumnIndex("_id")),
                            events.getLong(events.getColumnIndex("message_id")),
                            events.getString(events.getColumnIndex("session_id")),
                            events.getString(events.getColumnIndex("meetup_id")),
                            events.getLong(events.getColumnIndex("server_time")),
                            events.getInt(events.getColumnIndex("sender")),
                            events.getInt(events.getColumnIndex("type")),
                            events.getString(events.getColumnIndex("body")),
                            events.getInt(events.getColumnIndex("status")));
                    User sender = message.getSender() == 0 ? null :
                            getFollowerBySession(message.getSender(), sessionIdIn);
                    ChatEntry item = new ChatEntry(type, message, sender);
                    item.updateHeader(items.isEmpty() ? null : items.get(items.size() - 1));
                    items.add(item);
                } while (events.moveToPrevious());
            }
        } finally {
            closeCursor(events);
        }
        return items;
    }

    /*
     * item 1: repId, item 2: sum of the unread counts
     */
    public static Map<String, Integer> getRepUnreadCounts() {
        Context context = BaseContext.getApplication();
        Cursor meetups = context.getContentResolver().query(MeetupProvider.meetupsUri,
                new String[] { "rep_id", "unread_count" }, "unread_count>0", null, null);
        Map<String, Integer> unreadCount = new HashMap<String, Integer>();
        try {
            while (meetups.moveToNext()) {
                String repId = meetups.getString(0);
                int unread = meetups.getInt(1);
                Integer repUnread = unreadCount.get(repId);
                if (repUnread != null) {
                    unread += repUnread;
                }
                unreadCount.put(repId, unread);
            }
        } finally {
            closeCursor(meetups);
        }
        return unreadCount;
    }

    public static void addCareMeetup(long createTime, boolean flag) {
        Context context = BaseContext.getApplication();
        File avatar = AvatarUtils.getExistingUserPhotoFile(Constants.systemContact.getUid(), "");
        if (avatar == null) {
            avatar = AvatarUtils.getUserPhotoFile(Constants.systemContact.getUid(), "");
            int resId = Integer.valueOf(Uri.parse(Constants.systemContact.getContactPhotoUri()).getLastPathSegment());
            AvatarUtils.saveBitmap(BitmapFactory.decodeResource(context.getResources(), resId), avatar);
        }
        ContentValues values = new ContentValues();
        values.put("meetup_id", Constants.logTag);
        values.put("rep_id", Constants.logTag);
        values.put("creator", Constants.systemContact.getUid());
        values.put("create_time", createTime);
        values.put("last_event_time", createTime);
        values.put("favourite", 0);
        values.put("sync", 0);
        values.put("unread_count", 1);
        Meetup meetup = new Meetup(Constants.logTag, Constants.systemContact.getUid(), false, createTime);
        Follower careFollower = new Follower(Constants.systemContact, Constants.logTag, -11);
        careFollower.setUserPhotoUri(Uri.fromFile(avatar).toString());
        careFollower.setContactPhotoUri(Uri.fromFile(avatar).toString());
        ArrayList<Follower> followers = new ArrayList<Follower>();
        followers.add(careFollower);
        addFollowers(followers, null, null);
        context.getContentResolver().insert(MeetupProvider.meetupsUri, values);
        MessageDao.insertMessage(new SysMessage.SysMessageBuilder(0L, 1, 51,
                context.getString(R.string.fake_message_alnerex_care_welcome), createTime, 10).build());
        resolveRepId(meetup);
    }

    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * moves the given meetups to the given rep id
     */
    public static void updateRepId(@Nullable String repIdName1,
            @NonNull List<String> oldRepIds1, @NonNull String repId1, boolean isFavourite) {
        Context context = BaseContext.getApplication();
        if (oldRepIds1.isEmpty() || PhoneUtils.isBlank(repId1)) {
            throw new IllegalArgumentException("updateRepId " + oldRepIds1 + " " + repId1);
        }

        StringBuilder ids = new StringBuilder();
        ids.append("'").append(oldRepIds1.get(0)).append("'");
        for (int i = 1; i < oldRepIds1.size(); i++) {
            ids.append(",'").append(oldRepIds1.get(i)).append("'");
        }
        ContentValues newRepId = new ContentValues();
        newRepId.put("rep_id", repId1);

        ContentValues value = new ContentValues();
        value.put("rep_id", repId1);
        value.put("favourite", isFavourite);
        if (repIdName1 != null) {
            value.put("name", repIdName1);
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newUpdate(MeetupProvider.meetupsUri)
                .withValues(value)
                .withSelection("meetup_id IN (" + ids + ")", null)
                .build());
        operations.add(ContentProviderOperation.newUpdate(MeetupProvider.sessionsUri)
                .withValues(newRepId)
                .withSelection("meetup_id IN (" + ids + ")", null)
                .build());
        operations.add(ContentProviderOperation.newUpdate(MeetupProvider.followersUri)
                .withValues(newRepId)
                .withSelection("meetup_id IN (" + ids + ")", null)
                .build());

        int countOldEvent = context.getContentResolver()
                .update(MessageProvider.messagesUri, newRepId, "meetup_id IN (" + ids + ")", null);
        try {
            ContentProviderResult[] results = context.getContentResolver()
                    .applyBatch("cc.alnerex.provider.meetup", operations);
            logger.debug("updateRepId " + oldRepIds1 + " " + repId1 + " " + results + " " + countOldEvent);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    private static void loadHomeExtras(String meetupIdsIn,
            Map<String, Integer> unreadCount,
            Map<String, Map<String, Bundle>> unreadInfos) {
        Context context = BaseContext.getApplication();
        Cursor meetups = context.getContentResolver().query(MeetupProvider.meetupsUri,
                new String[] { "rep_id", "meetup_id", "unread_count", "headId", "readId" },
                "rep_id IN (" + meetupIdsIn + ")", null, null);
        try {
            while (meetups.moveToNext()) {
                String repId = meetups.getString(0);
                String meetupId = meetups.getString(1);
                int unread = meetups.getInt(2);
                Long headId = meetups.getLong(3);
                Long readId = meetups.getLong(4);
                Map<String, Bundle> meetupUnreadInfos = unreadInfos.get(repId);
                if (meetupUnreadInfos == null) {
                    meetupUnreadInfos = new HashMap<String, Bundle>();
                    unreadInfos.put(repId, meetupUnreadInfos);
                }
                Bundle unreadInfo = new Bundle(2);
                unreadInfo.putLong("headId", headId);
                unreadInfo.putLong("readId", readId);
                meetupUnreadInfos.put(meetupId, unreadInfo);

                Integer meetupUnread = unreadCount.get(repId);
                if (meetupUnread != null) {
                    unread += meetupUnread;
                }
                unreadCount.put(repId, unread);
            }
        } finally {
            closeCursor(meetups);
        }
    }

    public static boolean updateSessionFlag(String sessionIdIn, int flagIn) {
        Context context = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("flag", flagIn);
        return context.getContentResolver().update(MeetupProvider.sessionsUri, values,
                "session_id=?", new String[] { sessionIdIn }) == 1;
    }

    /**
     * adds the uid to the members of the session
     *
     * @return true if the uid was not a member of the session before
     */
    public static boolean markFollowerInSession(String sessionIdIn,
            long startTime,
            int uid) {
        boolean isJoin;
        synchronized (MeetupDataHelper.class) {
            Context context = BaseContext.getApplication();
            Cursor currentSession = context.getContentResolver().query(
                    MeetupProvider.sessionsUri,
                    null,
                    "session_id=?",
                    new String[] { sessionIdIn },
                    null);
            try {
                final int countCurrentSession = currentSession.getCount();
                if (countCurrentSession < 1) {
                    logger.error("no session in current database " + sessionIdIn);
                } else if (countCurrentSession > 1) {
                    logger.error("more than 1 session with same session id" + sessionIdIn);
                }

                String members = null;
                long currentTime;
                if (currentSession.moveToNext()) {
                    members = currentSession.getString(currentSession.getColumnIndex("members"));
                    currentTime = currentSession.getLong(currentSession.getColumnIndex("start_time"));
                } else {
                    currentTime = 0L;
                }

                if (!PhoneUtils.isBlank(members)) {
                    String[] membersArray = members.split(",");
                    logger.debug("markFollowerInExistingSession " + Arrays.toString(membersArray) + " " + uid);
                    isJoin = false;
                    for (String member : membersArray) {
                        if (member.equals(String.valueOf(uid))) {
                            isJoin = true;
                            break;
                        }
                    }
                    if (!isJoin) {
                        ContentValues values = new ContentValues();
                        if (currentTime == 0L && startTime != 0L) {
                            values.put("start_time", startTime);
                        }
                        values.put("members", members + "," + uid);
                        context.getContentResolver().update(
                                MeetupProvider.sessionsUri,
                                values,
                                "session_id=?",
                                new String[] { sessionIdIn });
                        logger.debug("update session table for follower false " + uid);
                    }
                } else {
                    ContentValues values = new ContentValues();
                    values.put("members", uid);
                    if (currentTime == 0L && startTime != 0L) {
                        values.put("start_time", startTime);
                    }
                    context.getContentResolver().update(
                            MeetupProvider.sessionsUri,
                            values,
                            "session_id=?",
                            new String[] { sessionIdIn });
                    logger.debug("update session table for follower true " + uid);
                    isJoin = false;
                }
            } finally {
                closeCursor(currentSession);
            }
        }
        return !isJoin;
    }

    public static boolean markMeetupAsUnsync(@Nullable String meetupIdIn,
            @Nullable String sessionIdIn) {
        if (PhoneUtils.isBlank(meetupIdIn) && PhoneUtils.isBlank(sessionIdIn) ||
                !PhoneUtils.isBlank(meetupIdIn) && !PhoneUtils.isBlank(sessionIdIn)) {
            throw new IllegalArgumentException(
                    "only accept one parameter a time " + meetupIdIn + " " + sessionIdIn);
        }

        Context context = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("sync", 0);
        if (!PhoneUtils.isBlank(sessionIdIn)) {
            meetupIdIn = getMeetupIdBySession(sessionIdIn);
        }
        int result = 0;
        if (!PhoneUtils.isBlank(meetupIdIn)) {
            result = context.getContentResolver().update(MeetupProvider.meetupsUri,
                    values, "meetup_id=?", new String[] { meetupIdIn });
        }
        logger.debug("markMeetupAsUnsync " + meetupIdIn + " " + result);
        return result == 1;
    }

    private static Participant[] buildMembers(Follower follower, @Nullable String membersIn,
            String meetupIdIn, int volumeIn) {
        if (!PhoneUtils.isBlank(membersIn) && !PhoneUtils.isBlank(meetupIdIn)) {
            List<Participant> pList = new ArrayList<Participant>();
            String[] memberArray = membersIn.split(",");
            for (String member : memberArray) {
                int uid = Integer.valueOf(member);
                Follower cc = uid != follower.getUid() ? getFollowerByIdAndMeetup(uid, meetupIdIn) : follower;
                if (cc == null) {
                    logger.warn("can't find follower in local database " + uid + " " + meetupIdIn);
                } else {
                    pList.add(new Participant(follower.getUid(), cc, volumeIn, (short) -1));
                }
            }
            Participant[] members = new Participant[pList.size()];
            for (int i = 0; i < pList.size(); i++) {
                members[i] = pList.get(i);
            }
            return members;
        }
        logger.error("members is null or empty, this is not the normal case, fake a object " + meetupIdIn);
        return new Participant[0];
    }

    public static int deleteSessionsByMeetup(String meetupIdIn) {
        return BaseContext.getApplication().getContentResolver().delete(MeetupProvider.sessionsUri,
                "meetup_id=?", new String[] { meetupIdIn });
    }

    public static int markAllSessionsEnded(@NonNull String repIdIn, long endTime) {
        Context context = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("status", -1);
        if (endTime != 0L) {
            values.put("end_time", endTime);
        }
        int result = context.getContentResolver().update(MeetupProvider.sessionsUri,
                values,
                "status=1 AND meetup_id=?",
                new String[] { repIdIn });
        logger.debug("markAllSessionsInMeetupAsEnded " + repIdIn + " " + result + " " + endTime);
        return result;
    }

    /**
     * inserts the meetup only if it can not be updated
     *
     * @return the inserted uri, null if an existing meetup was updated
     */
    @Nullable
    public static Uri insertMeetupIfAbsent(@NonNull Meetup meetup) {
        Context context = BaseContext.getApplication();
        if (updateMeetup(meetup, meetup.getMeetupId()) != 0) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("meetup_id", meetup.getMeetupId());
        values.put("rep_id", meetup.getRepId());
        values.put("name", meetup.getName());
        values.put("creator", meetup.getCreator());
        values.put("create_time", meetup.getCreateTime());
        values.put("favourite", meetup.getFavourite());
        values.put("last_event_time", meetup.getLastEventTime());
        values.put("sync", meetup.isSync() ? 1 : 0);
        return context.getContentResolver().insert(MeetupProvider.meetupsUri, values);
    }

    @Nullable
    public static Follower getFollowerBySession(int uidIn, String sessionIdIn) {
        Context context = BaseContext.getApplication();
        String meetupId;
        Cursor session = context.getContentResolver().query(MeetupProvider.sessionsUri, null,
                "session_id=?", new String[] { sessionIdIn }, null);
        try {
            if (session != null && session.moveToFirst()) {
                meetupId = session.getString(session.getColumnIndex("meetup_id"));
            } else {
                logger.warn("cursor is NULL for session table or there is NO data " + sessionIdIn + " " + uidIn + " " + session);
                meetupId = null;
            }
        } finally {
            closeCursor(session);
        }
        if (PhoneUtils.isBlank(meetupId)) {
            logger.warn("there is NO meetup for this session " + sessionIdIn);
            return null;
        }
        Cursor follower = context.getContentResolver().query(MeetupProvider.followersUri, null,
                "uid=? AND meetup_id=?", new String[] { String.valueOf(uidIn), meetupId }, null);
        try {
            if (follower != null && follower.moveToFirst()) {
                return new Follower(follower.getLong(follower.getColumnIndex("_id")), meetupId, uidIn,
                        follower.getInt(follower.getColumnIndex("reg_status")),
                        follower.getString(follower.getColumnIndex("contact_name")),
                        follower.getString(follower.getColumnIndex("phone")),
                        follower.getString(follower.getColumnIndex("contact_photo_uri")),
                        follower.getString(follower.getColumnIndex("contact_lookup_uri")),
                        follower.getInt(follower.getColumnIndex("status")),
                        follower.getString(follower.getColumnIndex("nickname")),
                        follower.getString(follower.getColumnIndex("user_photo_uri")));
            }
            logger.warn("cursor is null for follower table or there is NO data " + sessionIdIn + " " + uidIn + " " + follower);
        } finally {
            closeCursor(follower);
        }
        return null;
    }

    @Nullable
    public static Session getActiveSession(Follower follower, String meetupIdIn) {
        if (PhoneUtils.isBlank(meetupIdIn)) {
            logger.error("meetupId is null, no active session returned");
            return null;
        }

        Cursor session = BaseContext.getApplication().getContentResolver().query(
                MeetupProvider.sessionsUri, SessionColumns.sessionColumns,
                "meetup_id=? AND status=?",
                new String[] { meetupIdIn, String.valueOf(1) },
                "1 DESC");
        if (session.getCount() > 1) {
            logger.error("more active sessions found in this meetup " + meetupIdIn + " " + session.getCount());
        }
        try {
            if (!session.moveToNext()) {
                return null;
            }
            return new Session(session.getLong(0),
                    session.getString(1),
                    session.getString(2),
                    session.getInt(4),
                    buildMembers(follower, session.getString(session.getColumnIndex("members")),
                            session.getString(session.getColumnIndex("meetup_id")), 3),
                    session.getInt(6),
                    session.getInt(7),
                    session.getLong(8),
                    0L, // sessionExpiration
                    session.getLong(9),
                    session.getLong(10),
                    session.getInt(11));
        } finally {
            closeCursor(session);
        }
    }

    @Nullable
    public static com.app.meetup.api.model.Session getSessionInfo(String meetupIdIn, String sessionIdIn) {
        Cursor session = BaseContext.getApplication().getContentResolver().query(
                MeetupProvider.sessionsUri, null, "session_id=?", new String[] { sessionIdIn }, null);
        try {
            if (session.getCount() > 0) {
                session.moveToFirst();
                com.app.meetup.api.model.Session info = new com.app.meetup.api.model.Session();
                info.setSessionId(session.getString(session.getColumnIndex("session_id")));
                info.setMeetupId(session.getString(session.getColumnIndex("meetup_id")));
                info.setName((String) null);
                info.setStatus(session.getInt(session.getColumnIndex("status")));
                info.setCreator(session.getInt(session.getColumnIndex("creator")));
                ArrayList<Follower> followers = getFollowersByStatus(meetupIdIn, ">=", -12);
                SessionUser[] members = new SessionUser[followers.size()];
                for (int i = 0; i < followers.size(); i++) {
                    Follower follower = followers.get(i);
                    SessionUser member = new SessionUser();
                    member.setUid(follower.getUid());
                    member.setStatus(1);
                    member.setCallType((short) -1);
                    members[i] = member;
                }
                info.setMembers(members);
                info.setLeftUids(new int[0]);
                info.setChannel(session.getLong(session.getColumnIndex("channel")));
                info.setCreateTime(new Date(session.getLong(session.getColumnIndex("create_time"))));
                info.setUpdateTime(new Date(session.getLong(session.getColumnIndex("create_time"))));
                info.setStartTime(new Date(session.getLong(session.getColumnIndex("start_time"))));
                long endTime = session.getLong(session.getColumnIndex("end_time"));
                info.setEndTime(endTime != 0L ? new Date(endTime) : null);
                return info;
            }
            logger.debug("no session found for session id[" + sessionIdIn + "]");
        } finally {
            closeCursor(session);
        }
        return null;
    }

    @NonNull
    public static ArrayList<Bundle> getFollowerBundles(@NonNull String meetupIn, @NonNull String operator, int status) {
        Cursor followers = BaseContext.getApplication().getContentResolver().query(MeetupProvider.followersUri, null,
                "meetup_id=? AND status" + operator + "?",
                new String[] { meetupIn, "" + status }, null);
        try {
            ArrayList<Bundle> followerList = new ArrayList<Bundle>(followers.getCount());
            while (followers.moveToNext()) {
                Bundle bundle = new Bundle();
                bundle.putInt("uid", followers.getInt(followers.getColumnIndex("uid")));
                bundle.putString("contact_name", followers.getString(followers.getColumnIndex("contact_name")));
                bundle.putString("phone", followers.getString(followers.getColumnIndex("phone")));
                bundle.putString("contact_photo_uri", followers.getString(followers.getColumnIndex("contact_photo_uri")));
                bundle.putString("contact_lookup_uri", followers.getString(followers.getColumnIndex("contact_lookup_uri")));
                bundle.putInt("status", followers.getInt(followers.getColumnIndex("status")));
                bundle.putInt("reg_status", followers.getInt(followers.getColumnIndex("reg_status")));
                bundle.putString("nickname", followers.getString(followers.getColumnIndex("nickname")));
                bundle.putString("user_photo_uri", followers.getString(followers.getColumnIndex("user_photo_uri")));
                followerList.add(bundle);
            }
            return followerList;
        } finally {
            closeCursor(followers);
        }
    }

    @NonNull
    public static HashMap<String, Integer> getRepUnreadMissCalls() {
        Context context = BaseContext.getApplication();
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        Cursor sessions = context.getContentResolver()
                .query(MeetupProvider.sessionsUri, new String[] { "rep_id" },
                        "flag=? AND meetup_id IS NOT NULL", new String[] { String.valueOf(1) }, null);
        try {
            while (sessions.moveToNext()) {
                String repId = sessions.getString(0);
                Integer value = result.get(repId);
                result.put(repId, value == null ? 1 : value + 1);
            }
        } finally {
            closeCursor(sessions);
        }
        return result;
    }

    @NonNull
    private static List<Message2> getLocalMessages(@NonNull String sessionId, long serverTime, int limit) {
        Cursor events = BaseContext.getApplication().getContentResolver().query(MeetupProvider.eventsUri, null, null,
                new String[] { sessionId, "" + serverTime, "" + limit }, null);
        List<Message2> mergedEvents = new ArrayList<>();
        try {
            if (events.moveToLast()) {
                do {
                    mergedEvents.add(
                            new Message2(events.getLong(events.getColumnIndex("_id")),
                                    events.getLong(events.getColumnIndex("message_id")),
                                    events.getString(events.getColumnIndex("session_id")),
                                    events.getString(events.getColumnIndex("meetup_id")),
                                    events.getLong(events.getColumnIndex("server_time")),
                                    events.getInt(events.getColumnIndex("sender")),
                                    events.getInt(events.getColumnIndex("type")),
                                    events.getString(events.getColumnIndex("body")),
                                    events.getInt(events.getColumnIndex("status"))));
                } while (events.moveToPrevious());
            }
        } finally {
            closeCursor(events);
        }
        return mergedEvents;
    }

    public static List<String> getSessionIdsIn(List<String> sessionIdIn) {
        StringBuilder inCondition = new StringBuilder().append("'").append(sessionIdIn.get(0)).append("'");
        for (int i = 1; i < sessionIdIn.size(); i++) {
            inCondition.append(",'" + sessionIdIn.get(i)).append("'");
        }
        List<String> outValues = new ArrayList<String>();
        Cursor session = BaseContext.getApplication().getContentResolver().query(MeetupProvider.sessionsUri,
                new String[] { "session_id" }, "session_id IN (" + inCondition + ")", null, null);
        try {
            while (session.moveToNext()) {
                outValues.add(session.getString(0));
            }
        } finally {
            closeCursor(session);
        }
        return outValues;
    }

    public static void markFavorite(@NonNull String meetupIdIn, int favourite) {
        Context context = BaseContext.getApplication();
        ContentValues c = new ContentValues();
        c.put("favourite", favourite);
        int result =
                context.getContentResolver().update(MeetupProvider.meetupsUri, c,
                        "meetup_id=?", new String[] { meetupIdIn });
        logger.debug("markMeetupAsFavorite " + meetupIdIn + " " + result + " " + favourite);
    }

    public static synchronized int updateUserPhotoUri(int registeredIdIn, String userPhotoUriIn) {
        if (registeredIdIn == 0 || PhoneUtils.isBlank(userPhotoUriIn)) {
            throw new IllegalArgumentException("updateUserPhotoUri wrong parameter  " + registeredIdIn + " " + userPhotoUriIn);
        }
        Context context = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("user_photo_uri", userPhotoUriIn);
        if (AvatarUtils.isUserUid(registeredIdIn)) {
            values.put("contact_photo_uri", userPhotoUriIn);
        }
        int count = context.getContentResolver().update(MeetupProvider.followersUri,
                values,
                "uid=?",
                new String[] { String.valueOf(registeredIdIn) });
        logger.debug("update follower userPhotoUri " + userPhotoUriIn + " " + count);
        return count;
    }

    @Nullable
    public static Session getLatestEndedSessionByMeetup(Follower follower, @NonNull String meetupIdIn) {
        Cursor session = BaseContext.getApplication().getContentResolver().query(
                MeetupProvider.sessionsUri, SessionColumns.sessionColumns,
                "meetup_id=? AND status=-1", new String[] { meetupIdIn },
                "end_time DESC");
        Session s;
        try {
            if (!session.moveToFirst()) {
                return null;
            }
            s = new Session(session.getLong(0), session.getString(1),
                    session.getString(2), session.getInt(4),
                    buildMembers(follower, session.getString(session.getColumnIndex("members")),
                            session.getString(session.getColumnIndex("meetup_id")), 3),
                    session.getInt(6), // status
                    session.getInt(7), // flag
                    session.getLong(8), 0L, // sessionExpiration
                    session.getLong(9), session.getLong(10), session.getInt(11));

            if (s.getStatus() != -1) {
                throw new IllegalStateException("this should be an ended session " + s);
            }
        } finally {
            closeCursor(session);
        }
        return s;
    }

    /**
     * if the only follower of the meetup exists in singled meetups, those
     * meetups are moved to the first one
     *
     * @return the moved meetup ids, null if nothing was moved
     */
    @Nullable
    public static List<String> resolveRepId(Meetup meetup) {
        List<Follower> friends = getFollowersByStatus(meetup.getMeetupId(), ">=", -12);
        if (friends.size() == 1) {
            int uid = friends.get(0).getUid();
            SparseArray<Object> meetupInfo;
            if (uid > 0) {
                meetupInfo = getSingledMeetupByUid(uid);
            } else {
                meetupInfo = getSingledMeetupByPhone(friends.get(0).getPhoneNumber());
            }
            String repId1 = (String) meetupInfo.get(1);
            boolean isFavourite = (Boolean) meetupInfo.get(3);
            ArrayList<String> oldSingleMeetups = (ArrayList<String>) meetupInfo.get(4);
            if (!oldSingleMeetups.isEmpty() && !PhoneUtils.equalsNullSafe(oldSingleMeetups.get(0), repId1)) {
                updateRepId(meetup.getName(), oldSingleMeetups, oldSingleMeetups.get(0), isFavourite);
                return oldSingleMeetups;
            }
        }
        return null;
    }

    /**
     * merges the meetup messages with the system messages, newest last
     */
    @NonNull
    private static List<Message2> getMergedMessages(@NonNull String sessionId, long serverTime, int limit) {
        Context context = BaseContext.getApplication();
        Cursor events = context.getContentResolver().query(MeetupProvider.eventsUri, null, null,
                new String[] { sessionId, "" + serverTime, "" + limit }, null);

        Cursor sysMessages = context.getContentResolver().query(MessageProvider.sysMessagesUri,
                null,
                serverTime > 0L ? "server_time<?" : null,
                serverTime > 0L ? new String[] { Long.toString(serverTime) } : null,
                "server_time DESC LIMIT " + limit);

        List<Message2> mergedEvents = new ArrayList<>();
        try {
            events.moveToFirst();
            sysMessages.moveToFirst();

            while (!events.isAfterLast() || !sysMessages.isAfterLast()) {
                if (!events.isAfterLast()) {
                    if (sysMessages.isAfterLast()
                            || events.getLong(events.getColumnIndex("server_time")) >=
                            sysMessages.getLong(sysMessages.getColumnIndex("server_time"))) {
                        mergedEvents.add(0,
                                new Message2(events.getLong(events.getColumnIndex("_id")),
                                        events.getLong(events.getColumnIndex("message_id")),
                                        events.getString(events.getColumnIndex("session_id")),
                                        events.getString(events.getColumnIndex("meetup_id")),
                                        events.getLong(events.getColumnIndex("server_time")),
                                        events.getInt(events.getColumnIndex("sender")),
                                        events.getInt(events.getColumnIndex("type")),
                                        events.getString(events.getColumnIndex("body")),
                                        events.getInt(events.getColumnIndex("status"))));
                        if (mergedEvents.size() >= limit) {
                            return mergedEvents;
                        }
                        events.moveToNext();
                        continue;
                    }
                }
                mergedEvents.add(0,
                        new SysMessage.SysMessageBuilder(
                                sysMessages.getLong(sysMessages.getColumnIndex("message_id")),
                                sysMessages.getInt(sysMessages.getColumnIndex("send_type")),
                                sysMessages.getInt(sysMessages.getColumnIndex("type")),
                                sysMessages.getString(sysMessages.getColumnIndex("content")),
                                sysMessages.getLong(sysMessages.getColumnIndex("server_time")),
                                sysMessages.getInt(sysMessages.getColumnIndex("status")))
                                .setRowId(sysMessages.getLong(sysMessages.getColumnIndex("_id")))
                                .setTitle(sysMessages.getString(sysMessages.getColumnIndex("title")))
                                .setBrief(sysMessages.getString(sysMessages.getColumnIndex("brief")))
                                .setPreviewImageUrl(sysMessages.getString(sysMessages.getColumnIndex("preview_image_url")))
                                .build());
                if (mergedEvents.size() >= limit) {
                    return mergedEvents;
                }
                sysMessages.moveToNext();
            }
            return mergedEvents;
        } finally {
            closeCursor(events);
            closeCursor(sysMessages);
        }
    }

    public static List<MeetupCacheItem> getHomeMeetupsByIds(List<String> meetupsIn) {
        Context context = BaseContext.getApplication();

        String meetupsId = MeetupConverter.joinQuoted(meetupsIn);
        Map<String, List<User>> followers = getFollowersByMeetupIds(meetupsId);
        Map<String, Integer> missCalls = getMissCountsByRep(meetupsId);
        Map<String, Message2> events = MessageDao.queryLatestByRepId(meetupsId);
        Map<String, Integer> unreadCount = new HashMap<String, Integer>();
        Map<String, Map<String, Bundle>> unreadInfos = new HashMap<String, Map<String, Bundle>>();
        loadHomeExtras(meetupsId, unreadCount, unreadInfos);
        Map<String, Session> activeSessions = getActiveSessionsByMeetupIds(meetupsId);
        Map<String, Session> endedSessions = getLatestEndedSessions(meetupsId);

        List<MeetupCacheItem> meetups = new ArrayList<MeetupCacheItem>();
        Cursor pMeetups = context.getContentResolver().query(
                MeetupProvider.meetupsUri,
                MeetupColumns.meetupColumns,
                "meetup_id IN (" + meetupsId + ") AND meetup_id=rep_id AND status<>1", null, null);
        try {
            while (pMeetups.moveToNext()) {
                String repId = pMeetups.getString(1);
                Meetup meetup = new Meetup(pMeetups.getLong(0), repId,
                        pMeetups.getString(2), pMeetups.getString(5), pMeetups.getInt(6),
                        pMeetups.getLong(7), pMeetups.getInt(8), pMeetups.getInt(9) == 1,
                        pMeetups.getLong(3));
                Session session = activeSessions.get(repId);
                if (session == null) {
                    session = endedSessions.get(repId);
                }
                List<User> followerContactList = followers.get(repId);
                if (followerContactList == null) {
                    followerContactList = new ArrayList<User>();
                }

                Integer missCall = missCalls.get(repId);
                if (missCall == null) {
                    missCall = 0;
                }
                Integer unread = unreadCount.get(repId);
                if (unread == null) {
                    unread = 0;
                }
                Map<String, Bundle> unreads = unreadInfos.get(repId);

                Message2 event = events.get(repId);

                meetups.add(new MeetupCacheItem(meetup, missCall, unread,
                        (ArrayList<User>) followerContactList, unreads, event, session));
            }
        } finally {
            closeCursor(pMeetups);
        }
        return meetups;
    }

    public static boolean isMeetupSynced(@NonNull String meetupIdIn) {
        ContentResolver cr = BaseContext.getApplication().getContentResolver();
        Cursor cursor = cr.query(MeetupProvider.meetupsUri, null, "meetup_id=?",
                new String[] { meetupIdIn }, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new IllegalArgumentException("no meetup found for meetup id " + meetupIdIn);
            }
            return cursor.getInt(cursor.getColumnIndex("sync")) == 1;
        } finally {
            closeCursor(cursor);
        }
    }

    public static boolean markSessionEnded(@NonNull String sessionId, long endTime) {
        Context context = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("status", -1);
        if (endTime != 0L) {
            values.put("end_time", endTime);
        }
        int result = context.getContentResolver().update(MeetupProvider.sessionsUri,
                values, "session_id=?", new String[] { sessionId });
        logger.debug("markSessionAsEnded " + sessionId + " " + result + " " + endTime);
        return result == 1;
    }

    public static void removeMeetup(String meetupId) {
        Context context = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("status", 1);
        context.getContentResolver().update(MeetupProvider.meetupsUri, values,
                "meetup_id=?", new String[] { meetupId });

        context.getContentResolver().delete(
                MessageProvider.messagesUri,
                "rep_id=? AND (type<>? OR status=?)",
                new String[] {
                        meetupId,
                        Integer.toString(99),
                        Integer.toString(-1) });

        // clear ended sessions associated with this meetup
        context.getContentResolver().delete(
                MeetupProvider.sessionsUri,
                "rep_id=? AND status=?",
                new String[] { meetupId, Integer.toString(-1) });

        if (PhoneUtils.equalsNullSafe(meetupId, Constants.logTag)) {
            context.getContentResolver().delete(MessageProvider.sysMessagesUri, null, null);
        }
    }

    @Nullable
    public static User getFollowerByPhone(String phoneId) {
        Cursor follower = BaseContext.getApplication().getContentResolver().query(MeetupProvider.followersUri, null,
                "phone=?", new String[] { phoneId }, "_id LIMIT 1");
        try {
            if (follower != null && follower.moveToFirst()) {
                return new User(follower.getInt(follower.getColumnIndex("uid")),
                        follower.getInt(follower.getColumnIndex("reg_status")),
                        phoneId,
                        follower.getString(follower.getColumnIndex("contact_name")),
                        follower.getString(follower.getColumnIndex("contact_photo_uri")),
                        follower.getString(follower.getColumnIndex("contact_lookup_uri")),
                        follower.getString(follower.getColumnIndex("nickname")),
                        follower.getString(follower.getColumnIndex("user_photo_uri")));
            }
            logger.warn("cursor is null for follower table or there is NO data  " + phoneId);
        } finally {
            closeCursor(follower);
        }
        return null;
    }

    public static Map<Integer, User> getFollowersByMeetup(String meetupIdIn) {
        Cursor followers = BaseContext.getApplication().getContentResolver().query(MeetupProvider.followersUri,
                null, "meetup_id=? AND status>=-12",
                new String[] { meetupIdIn }, null);
        try {
            Map<Integer, User> meetupContactsMap = new HashMap<Integer, User>(followers.getCount());
            while (followers.moveToNext()) {
                int uid = followers.getInt(followers.getColumnIndex("uid"));
                meetupContactsMap.put(uid,
                        new User(uid,
                                followers.getInt(followers.getColumnIndex("reg_status")),
                                followers.getString(followers.getColumnIndex("phone")),
                                followers.getString(followers.getColumnIndex("contact_name")),
                                followers.getString(followers.getColumnIndex("contact_photo_uri")),
                                followers.getString(followers.getColumnIndex("contact_lookup_uri")),
                                followers.getString(followers.getColumnIndex("nickname")),
                                followers.getString(followers.getColumnIndex("user_photo_uri"))));
            }
            return meetupContactsMap;
        } finally {
            closeCursor(followers);
        }
    }

    public static int countActiveFollowers(String meetupIdIn) {
        if (PhoneUtils.isBlank(meetupIdIn)) {
            logger.debug("get active followers failed " + meetupIdIn);
            return 0;
        }
        Cursor values = BaseContext.getApplication().getContentResolver().query(
                MeetupProvider.followersUri,
                null,
                "meetup_id=? AND status>=-11",
                new String[] { meetupIdIn }, null);
        try {
            return values.getCount();
        } finally {
            closeCursor(values);
        }
    }

    public static int markMissCallsConsumed(String repIdIn) {
        Context context = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("flag", 2);
        int count = context.getContentResolver().update(MeetupProvider.sessionsUri, values,
                "rep_id=? AND flag =1", new String[] { repIdIn });
        logger.debug("markMissCallsConsumed of meetup " + repIdIn + " " + count);
        return count;
    }

    public static int clearUnreadCount(String repIdIn) {
        Context context = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("unread_count", 0);
        return context.getContentResolver().update(MeetupProvider.meetupsUri, values,
                "rep_id=?", new String[] { repIdIn });
    }

    @Nullable
    public static Meetup getMeetupById(String meetupIdIn) {
        if (PhoneUtils.isBlank(meetupIdIn)) {
            return null;
        }
        Cursor cursor = BaseContext.getApplication().getContentResolver().query(MeetupProvider.meetupsUri, null,
                "meetup_id=?", new String[] { meetupIdIn }, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return new Meetup(cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("meetup_id")),
                        cursor.getString(cursor.getColumnIndex("rep_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getInt(cursor.getColumnIndex("creator")),
                        cursor.getLong(cursor.getColumnIndex("create_time")),
                        cursor.getInt(cursor.getColumnIndex("favourite")),
                        cursor.getInt(cursor.getColumnIndex("sync")) == 1,
                        cursor.getLong(cursor.getColumnIndex("last_event_time")));
            }
            logger.debug("no meetup found for meetup id[" + meetupIdIn + "]");
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    @Nullable
    public static Session getSessionById(String sessionIdIn) {
        Cursor cursor = BaseContext.getApplication().getContentResolver().query(MeetupProvider.sessionsUri,
                SessionColumns.sessionColumns,
                "session_id=?", new String[] { sessionIdIn }, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return new Session(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getInt(4), new Participant[0], cursor.getInt(6), cursor.getInt(7),
                        cursor.getLong(8), 0L, cursor.getLong(9), cursor.getLong(10), cursor.getInt(11));
            }
            logger.debug("no session found for session id[" + sessionIdIn + "]");
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    @Nullable
    public static String getMeetupIdBySession(String sessionIdIn) {
        Cursor cursor = BaseContext.getApplication().getContentResolver().query(MeetupProvider.sessionsUri, null,
                "session_id=?", new String[] { sessionIdIn }, null);
        String meetupId = cursor != null && cursor.moveToFirst()
                ? cursor.getString(cursor.getColumnIndex("meetup_id")) : null;
        closeCursor(cursor);
        return meetupId;
    }

    @Nullable
    public static Bundle getUnreadInfo(String meetupIdIn) {
        Context context = BaseContext.getApplication();
        Cursor cursor = context.getContentResolver().query(MeetupProvider.meetupsUri,
                new String[] { "unread_count", "headId", "readId" }, "meetup_id=?",
                new String[] { meetupIdIn }, null);
        try {
            if (cursor.moveToFirst()) {
                Bundle bundle = new Bundle();
                bundle.putInt("unread_count", cursor.getInt(0));
                bundle.putLong("headId", cursor.getLong(1));
                bundle.putLong("readId", cursor.getLong(2));
                return bundle;
            }
            logger.warn("no record found for this meetup " + meetupIdIn);
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    public static Map<String, Bundle> getUnreadInfosByMeetupIds(String meetupIdsIn) {
        Context context = BaseContext.getApplication();
        Cursor cursor = context.getContentResolver().query(MeetupProvider.meetupsUri,
                new String[] { "unread_count", "headId", "readId", "meetup_id" },
                "meetup_id IN (" + meetupIdsIn + ")", null, null);
        Map<String, Bundle> unreadInfos = new HashMap<String, Bundle>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                Bundle bundle = new Bundle();
                bundle.putInt("unread_count", cursor.getInt(0));
                bundle.putLong("headId", cursor.getLong(1));
                bundle.putLong("readId", cursor.getLong(2));
                unreadInfos.put(cursor.getString(3), bundle);
            }
        } finally {
            closeCursor(cursor);
        }
        return unreadInfos;
    }

    public static Map<String, Bundle> getUnreadInfosByRep(String repIdIn) {
        Context context = BaseContext.getApplication();
        Map<String, Bundle> unreadInfos = new HashMap<String, Bundle>();
        Cursor cursor = context.getContentResolver().query(MeetupProvider.meetupsUri,
                new String[] { "unread_count", "headId", "readId", "meetup_id" },
                "rep_id=?", new String[] { repIdIn }, null);
        try {
            while (cursor.moveToNext()) {
                Bundle bundle = new Bundle();
                bundle.putInt("unread_count", cursor.getInt(0));
                bundle.putLong("headId", cursor.getLong(1));
                bundle.putLong("readId", cursor.getLong(2));
                unreadInfos.put(cursor.getString(3), bundle);
            }
        } finally {
            closeCursor(cursor);
        }
        return unreadInfos;
    }

    @Nullable
    public static MeetupCacheItem getHomeMeetup(String meetupIdIn) {
        List<MeetupCacheItem> items = getHomeMeetupsByIds(Arrays.asList(new String[] { meetupIdIn }));
        return items.isEmpty() ? null : items.get(0);
    }

    /* item 1: repId, item 2: lastActiveTime, 3: isFavourite, 4: meetupIds */
    @NonNull
    public static SparseArray<Object> getSingledMeetupByPhone(String otherPartyPhone) {
        Context context = BaseContext.getApplication();
        SparseArray<Object> meetupInfos = new SparseArray<Object>();
        ArrayList<String> oldSingleMeetups = new ArrayList<String>();
        String repId = null;
        long lastActiveTime = 0L;
        boolean firstFavourite = false;
        // 1. find out all meetups that this follower involved
        Cursor membersWithPhone = context.getContentResolver().query(MeetupProvider.followersUri,
                new String[] { "meetup_id" },
                "phone=?",
                new String[] { otherPartyPhone },
                null);
        Cursor membersInMeetups = null;
        Cursor meetups = null;

        try {
            if (membersWithPhone.moveToFirst()) {
                StringBuilder sb = new StringBuilder();
                int meetupIdIndex1 = membersWithPhone.getColumnIndex("meetup_id");
                sb.append("'").append(membersWithPhone.getString(meetupIdIndex1)).append("'");
                while (membersWithPhone.moveToNext()) {
                    sb.append(",'").append(membersWithPhone.getString(meetupIdIndex1)).append("'");
                }

                logger.debug("getSingledMeetup membersWithThisPhone " + otherPartyPhone + " " + sb);
                // 2. try to find out the meetups which only have 1 user
                membersInMeetups = context.getContentResolver().query(MeetupProvider.followersUri,
                        new String[] { "meetup_id" },
                        "meetup_id IN (" + sb + ")",
                        null,
                        null);

                Map<String, Integer> meetupMembersCount = new HashMap<String, Integer>();
                while (membersInMeetups.moveToNext()) {
                    String id = membersInMeetups.getString(0);
                    Integer count = meetupMembersCount.get(id);
                    meetupMembersCount.put(id, (count == null ? 0 : count) + 1);
                }
                logger.debug("getSingledMeetup memberCountGrpByMeetup " + otherPartyPhone + " " + meetupMembersCount);
                // unorderedIds list has the unordered singled meetup id list
                StringBuilder unorderedIds = new StringBuilder();
                for (String meetupId : meetupMembersCount.keySet()) {
                    if (meetupMembersCount.get(meetupId) == 1) {
                        if (unorderedIds.length() == 0) {
                            unorderedIds.append("'").append(meetupId);
                        } else {
                            unorderedIds.append(",'").append(meetupId);
                        }
                        unorderedIds.append("'");
                    }
                }
                logger.debug("getSingledMeetup unorderedIds " + otherPartyPhone + " " + unorderedIds);
                // 3. order that list by last_event_time DESC
                meetups = context.getContentResolver().query(MeetupProvider.meetupsUri,
                        new String[] { "meetup_id", "rep_id", "favourite", "last_event_time" },
                        "meetup_id IN (" + unorderedIds + ")", null,
                        "last_event_time DESC");

                // 4. iterate this meetups id list and check the follower see
                // current meetup
                while (meetups.moveToNext()) {
                    if (firstFavourite || meetups.getInt(2) == 1) {
                        firstFavourite = true;
                    }
                    String meetupId2 = meetups.getString(0);
                    String repId3 = meetups.getString(1);
                    if (repId == null) {
                        lastActiveTime = meetups.getLong(3);
                        repId = repId3;
                    }
                    if (!PhoneUtils.equalsNullSafe(repId3, repId)) { // safety check
                        logger.error("getSingledMeetup wrong status " + otherPartyPhone + " " + meetupId2 + " " + repId3 + " " + repId);
                    }
                    oldSingleMeetups.add(meetupId2);
                }
                logger.debug("getSingledMeetup result " + otherPartyPhone + " " + oldSingleMeetups + " " + firstFavourite + " " + repId + " " + lastActiveTime);
            }
            meetupInfos.put(1, repId);
            meetupInfos.put(2, lastActiveTime);
            meetupInfos.put(3, firstFavourite);
            meetupInfos.put(4, oldSingleMeetups);
        } finally {
            closeCursor(membersWithPhone);
            closeCursor(membersInMeetups);
            closeCursor(meetups);
        }
        return meetupInfos;
    }

    /**
     * splits the meetup with a single follower from the other singled
     * meetups of that follower
     *
     * @return true if the meetup has a single follower
     */
    public static boolean removeFollowerFromMeetup(String meetupIdIn) {
        ArrayList<Bundle> followers = getFollowerBundles(meetupIdIn, ">=", -11);
        if (followers.size() == 1) {
            int uid = followers.get(0).getInt("uid");
            SparseArray<Object> meetupInfo;
            if (uid > 0) {
                meetupInfo = getSingledMeetupByUid(uid);
            } else {
                meetupInfo = getSingledMeetupByPhone(followers.get(0).getString("phone"));
            }

            boolean isFavourite = (Boolean) meetupInfo.get(3);
            ArrayList<String> oldSingleMeetups = (ArrayList<String>) meetupInfo.get(4);
            oldSingleMeetups.remove(meetupIdIn);
            List<String> oldMeetupFake = new ArrayList<String>();
            oldMeetupFake.add(meetupIdIn);
            updateRepId(null, oldMeetupFake, meetupIdIn, isFavourite);
            if (oldSingleMeetups.size() > 0) {
                updateRepId("", oldSingleMeetups, oldSingleMeetups.get(0), false);
            }
            return true;
        }
        return false;
    }

    /* item 1: repId, item 2: latest ended session */
    public static Map<String, Session> getLatestEndedSessions(String meetupIdsIn) {
        Context context = BaseContext.getApplication();
        Cursor active = context.getContentResolver().query(MeetupProvider.sessionsUri,
                new String[] { "MAX(end_time)" },
                "rep_id IN(" + meetupIdsIn + ") AND status=-1) GROUP BY (rep_id",
                null, null);
        Map<String, Session> sessions = new HashMap<String, Session>();
        Cursor session = null;
        try {
            StringBuilder sb = new StringBuilder();
            if (active.moveToFirst()) {
                sb.append("'").append(active.getLong(0)).append("'");
                while (active.moveToNext()) {
                    sb.append(",'").append(active.getLong(0)).append("'");
                }
                session = context.getContentResolver().query(MeetupProvider.sessionsUri,
                        SessionColumns.sessionColumns, "end_time IN (" + sb.toString() + ")",
                        null, null);
                while (session.moveToNext()) {
                    sessions.put(session.getString(3),
                            new Session(session.getLong(0), session.getString(1),
                                    session.getString(2), session.getInt(4),
                                    new Participant[0], session.getInt(6),
                                    session.getInt(7),
                                    session.getLong(8),
                                    0L, // sessionExpiration
                                    session.getLong(9),
                                    session.getLong(10),
                                    session.getInt(11)));
                }
                return sessions;
            }
        } finally {
            closeCursor(session);
            closeCursor(active);
        }
        return sessions;
    }

    public static boolean isSingleFollower(String meetupId) {
        String[] countColumn = new String[] { "COUNT(_id) AS follower_count" };
        Context context = BaseContext.getApplication();
        Cursor followers = context.getContentResolver().query(MeetupProvider.followersUri, countColumn,
                "meetup_id=?", new String[] { meetupId }, null);
        try {
            return followers.moveToFirst() && followers.getInt(0) == 1;
        } finally {
            closeCursor(followers);
        }
    }

    private static Map<String, List<User>> getFollowersByMeetupIds(String meetupIdIn) {
        Cursor followers =
                BaseContext.getApplication().getContentResolver().query(MeetupProvider.followersUri, null,
                        "meetup_id IN (" + meetupIdIn + ") AND status>=-12",
                        null, null);
        try {
            Map<String, List<User>> meetupContactsMap = new HashMap<String, List<User>>();
            while (followers.moveToNext()) {
                String resId = followers.getString(followers.getColumnIndex("meetup_id"));
                if (meetupContactsMap.get(resId) == null) {
                    meetupContactsMap.put(resId, new ArrayList<User>());
                }
                meetupContactsMap.get(resId).add(
                        new User(followers.getInt(followers.getColumnIndex("uid")),
                                followers.getInt(followers.getColumnIndex("reg_status")),
                                followers.getString(followers.getColumnIndex("phone")),
                                followers.getString(followers.getColumnIndex("contact_name")),
                                followers.getString(followers.getColumnIndex("contact_photo_uri")),
                                followers.getString(followers.getColumnIndex("contact_lookup_uri")),
                                followers.getString(followers.getColumnIndex("nickname")),
                                followers.getString(followers.getColumnIndex("user_photo_uri"))));
            }
            return meetupContactsMap;
        } finally {
            closeCursor(followers);
        }
    }

    /**
     * retrieve active sessions, only the one started last is kept per
     * meetup, the others are marked as ended
     */
    private static Map<String, Session> getActiveSessionsByMeetupIds(String meetupIdsIn) {
        Cursor values = BaseContext.getApplication().getContentResolver().query(
                MeetupProvider.sessionsUri,
                SessionColumns.sessionColumns,
                "meetup_id IN (" + meetupIdsIn + ") AND status=?",
                new String[] { String.valueOf(1) },
                null);

        Map<String, Session> sessionList = new HashMap<String, Session>(values.getCount());
        try {
            while (values.moveToNext()) {
                String meetupId = values.getString(2);
                Session session = new Session(values.getLong(0),
                        values.getString(1),
                        values.getString(2),
                        values.getInt(4),
                        new Participant[0],
                        values.getInt(6),
                        values.getInt(7),
                        values.getLong(8),
                        0L,
                        values.getLong(9),
                        values.getLong(10),
                        values.getInt(11));

                if (sessionList.get(meetupId) != null) {
                    if (sessionList.get(meetupId).getStartTime() > session.getStartTime()) {
                        markSessionEnded(session.getSessionId(), session.getStartTime());
                        continue;
                    }
                    markSessionEnded(sessionList.get(meetupId).getSessionId(),
                            sessionList.get(meetupId).getStartTime());
                }
                sessionList.put(meetupId, session);
            }
        } finally {
            closeCursor(values);
        }
        return sessionList;
    }

    /*
     * item 1: repId, item 2: number of missed calls
     */
    private static Map<String, Integer> getMissCountsByRep(String meetupIdsIn) {
        Cursor missCalls = BaseContext.getApplication().getContentResolver().query(
                MeetupProvider.sessionsUri,
                missCountColumns,
                "flag=1 AND rep_id IN (" + meetupIdsIn + ")) GROUP BY (rep_id", null, null);

        Map<String, Integer> missCallsMap = new HashMap<String, Integer>();
        try {
            while (missCalls.moveToNext()) {
                missCallsMap.put(missCalls.getString(missCalls.getColumnIndex("rep_id")),
                        missCalls.getInt(missCalls.getColumnIndex("miss_count")));
            }
        } finally {
            closeCursor(missCalls);
        }
        return missCallsMap;
    }
}
