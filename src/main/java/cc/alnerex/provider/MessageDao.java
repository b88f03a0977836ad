/*
 * Reads and writes chat messages and system messages through the application context's content
 * resolver. It uses two provider tables, messagesUri for chat and sysMessagesUri for system
 * messages, and isInRange on the message type picks between them. Messages are inserted one at a
 * time through insertMessage, or as a batch of protocol packets through insertMessages, which
 * first asks queryMessageIds which ids are already stored. Queries that take a comma-separated id
 * list pass it through splitIdList and placeholders so that each id is bound as its own argument.
 * Cursors are closed through closeCursor in finally blocks.
 */
package cc.alnerex.provider;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import cc.alnerex.core.BaseContext;
import cc.alnerex.core.Constants;
import cc.alnerex.core.model.Message2;
import cc.alnerex.core.model2.SysMessage;
import cc.alnerex.core.model2.User;
import cc.alnerex.ui.chat.ChatEntry;
import cc.alnerex.util.PhoneUtils;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDao {
    private static final Logger LOG = LoggerFactory.getLogger(MessageDao.class);

    /**
     * Projection for countBySessions that returns one row per session, with its row count under
     * the alias session_summary_count, which is read back by that name.
     */
    private static final String[] SUMMARY_PROJECTION = { "COUNT(_id) AS session_summary_count", "session_id" };

    /**
     * Moves every chat message with status 0 to status -1 in one update and returns the number of
     * rows changed; system messages are not touched.
     */
    public static int resetPendingStatus() {
        Context ctx = BaseContext.getApplication();
        final ContentValues values = new ContentValues();
        values.put("status", -1);
        return ctx.getContentResolver().update(MessageProvider.messagesUri, values, "status=?", new String[]{"0"});
    }

    /**
     * None of the three matched columns is a key, so this may delete several chat rows or none;
     * the count of deleted rows is returned.
     */
    public static int deleteMessage(long serverTime, int status, String content) {
        Context ctx = BaseContext.getApplication();
        return ctx.getContentResolver().delete(MessageProvider.messagesUri, "server_time=? AND status=? AND body=?", new String[]{String.valueOf(serverTime), String.valueOf(status), content});
    }

    /**
     * Deletes by local _id from the system table when sysMessage is true, otherwise from the chat
     * table, and returns 0 when no row has that id.
     */
    public static int deleteMessageById(long _id, boolean sysMessage) {
    	Context ctx = BaseContext.getApplication();
    	if (sysMessage) {
    		return  ctx.getContentResolver().delete(MessageProvider.sysMessagesUri, "_id=?", new String[] {_id+""});
    	} else {
    		return  ctx.getContentResolver().delete(MessageProvider.messagesUri, "_id=?", new String[]{_id + ""});
    	}
    }

    /**
     * Folds the update's row count into one value: the id itself for exactly one row, 0 for none,
     * and -1 for more than one.
     */
    public static long updateMessage(long _id, ContentValues values) {
    	Context ctx = BaseContext.getApplication();
    	final int updated = ctx.getContentResolver().update(MessageProvider.messagesUri, values, "_id=?", new String[] {_id+""});
    	if (updated == 1) {
    		return _id;
    	} else if (updated == 0) {
    		return 0;
    	} else {
    		return -1;
    	}
    }

    /**
     * Chooses the table by type: type 60 passes isInRange, so the message is cast to SysMessage
     * and written to the system table, while type 90 goes to the chat table. The row id parsed
     * from the returned uri is stored back on the message before the uri is returned.
     */
    public static Uri insertMessage(Message2 message2) {
    	LOG.debug("addMessage " + message2);
        Context ctx = BaseContext.getApplication();
        Uri uri = null;

        if (isInRange(message2.getType())) {
        	// The cast requires every message with a type from 51 to 89 to be built as a
        	// SysMessage.
        	SysMessage sysMessage = (SysMessage) message2;

        	final ContentValues values = new ContentValues();
        	values.put("message_id", sysMessage.getMessageId());
        	values.put("server_time", sysMessage.getServerTime());
        	values.put("type", sysMessage.getType());
        	values.put("send_type", sysMessage.getSendType());
        	values.put("content", sysMessage.getBody());
        	values.put("title", sysMessage.getTitle());
        	values.put("brief", sysMessage.getBrief());
        	values.put("preview_image_url", sysMessage.getPreviewImageUrl());
        	values.put("status", sysMessage.getStatus());
        	uri = ctx.getContentResolver().insert(MessageProvider.sysMessagesUri, values);
        } else {
            final ContentValues values = new ContentValues();
            values.put("message_id", message2.getMessageId());
            values.put("session_id", message2.getSessionId());
            values.put("meetup_id", message2.getMeetupId());
            // rep_id is looked up in the meetups table, so a meetup grouped under another rep id
            // is filed there; queryLatestByRepId later groups by this column.
            values.put("rep_id", repIdOf(ctx, message2.getMeetupId()));
            values.put("server_time", message2.getServerTime());
            values.put("sender", message2.getSender());
            values.put("type", message2.getType());
            values.put("body", message2.getBody());
            values.put("status", message2.getStatus());
            uri = ctx.getContentResolver().insert(MessageProvider.messagesUri, values);
        }
        message2.setRowId(ContentUris.parseId(uri));
        return uri;
    }

    /**
     * Looks up by the server message_id, not the local _id, and returns the first matching row, or
     * null when none matches.
     */
    public static Message2 queryMessage(Long messageId, boolean sysMessage) {
        Context ctx = BaseContext.getApplication();
        if (sysMessage) {
            Cursor cursor = ctx.getContentResolver().query(
                    MessageProvider.sysMessagesUri, null, "message_id=?", new String[]{String.valueOf(messageId)}, null);
            try {
                if (cursor.moveToFirst()) {
                	// System rows are read by column name, so they do not depend on column order.
                	return new SysMessage.SysMessageBuilder(messageId, cursor.getInt(cursor.getColumnIndex("send_type")), 
                			cursor.getInt(cursor.getColumnIndex("type")),
                			cursor.getString(cursor.getColumnIndex("content")), 
                			cursor.getLong(cursor.getColumnIndex("server_time")),
                			cursor.getInt(cursor.getColumnIndex("status")))
                			.setRowId(cursor.getLong(cursor.getColumnIndex("_id")))
                			.setTitle(cursor.getString(cursor.getColumnIndex("title")))
                			.setBrief(cursor.getString(cursor.getColumnIndex("brief")))
                			.setPreviewImageUrl(cursor.getString(cursor.getColumnIndex("preview_image_url")))
                			.build();
                }
            } finally {
                closeCursor(cursor);
            }
        } else {
            Cursor cursor = ctx.getContentResolver().query(
                    MessageProvider.messagesUri, MessageColumns.PROJECTION, "message_id=?", new String[]{String.valueOf(messageId)}, null);
            try {
                if (cursor.moveToFirst()) {
                    // Chat rows are read by position in MessageColumns.PROJECTION; session_id at
                    // index 3 is passed before meetup_id at index 2, and rep_id at index 4 is not
                    // passed.
                    return new Message2(
                            cursor.getLong(0),
                            cursor.getLong(1),
                            cursor.getString(3),
                            cursor.getString(2),
                            cursor.getLong(5),
                            cursor.getInt(6),
                            cursor.getInt(7),
                            cursor.getString(8),
                            cursor.getInt(9)
                    );
                }
            } finally {
                closeCursor(cursor);
            }
        }
        return null;
    }

    /**
     * Stores a page of protocol messages in one batch and returns the ids the caller may treat as
     * stored. Suppose id 7 is already stored, 8 was sent by currentEntityId, and 9 is new with a
     * content type other than 2. Only 9 is inserted and the result is [9]. If the batch fails, 9
     * is removed and the result is empty.
     */
    public static ArrayList<Long> insertMessages(int currentEntityId, List<com.chat.protocol.packet.Message2> recentMsgList, String meetupId) {
        ArrayList<Long> messageSequences = new ArrayList<Long>();
        if (recentMsgList.isEmpty()) {
            return messageSequences;
        }
        StringBuilder query = new StringBuilder();
        // Builds a quoted list such as '7','8','9', which queryMessageIds unquotes again through
        // splitIdList.
        query.append("'").append(recentMsgList.get(0).getMsgId()).append("'");
        for (int i = 1; i < recentMsgList.size(); i++) {
            query.append(",'" + recentMsgList.get(i).getMsgId()).append("'");
        }
        List<Long> messageIds = queryMessageIds(query.toString());
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ArrayList<Long> insertedIds = new ArrayList<Long>();
        for (com.chat.protocol.packet.Message2 message2 : recentMsgList) {
            if (message2.getContentType() != 2) {
                // Skip messages already stored and own messages
                if (messageIds.contains(message2.getMsgId()) || message2.getSender() == currentEntityId) {
                    continue;
                }
                long serverTime = message2.getTimestamp().getTime();
                String msgMeetupId = message2.getMeetupId();
                String sessionId = message2.getSessionId();
                // Each insert writes status 10 and turns a blank body into an empty one; rep_id
                // takes the meetupId argument, while meetup_id keeps the packet's own value.
                ops.add(ContentProviderOperation.newInsert(MessageProvider.messagesUri)
                        .withValue("message_id", message2.getMsgId())
                        .withValue("session_id", sessionId)
                        .withValue("meetup_id", msgMeetupId)
                        .withValue("rep_id", meetupId)
                        .withValue("server_time", serverTime)
                        .withValue("sender", message2.getSender())
                        .withValue("type", message2.getContentType())
                        .withValue("body", PhoneUtils.isBlank(message2.getContent()) ? "" : message2.getContent())
                        .withValue("status", 10)
                        .build());
                // Kept in a separate list so that a failed batch removes exactly these ids from
                // the result.
                insertedIds.add(message2.getMsgId());
            }
            // This sits outside the content-type check. Type 2 messages are returned without being
            // inserted, while stored and own messages are left out. Ids whose insert fails in the
            // batch below are removed again.
            messageSequences.add(message2.getMsgId());
        }
        if (!ops.isEmpty()) {
            Context cxt = BaseContext.getApplication();
            try {
                // The authority string must name the provider behind MessageProvider.messagesUri.
                // On failure the ids of the messages meant to be inserted are left out of the result.
                cxt.getContentResolver().applyBatch("cc.alnerex.provider.message", ops);
            } catch (RemoteException e) {
                LOG.error("insertMessages batch failed", e);
                messageSequences.removeAll(insertedIds);
            } catch (OperationApplicationException e) {
                LOG.error("insertMessages batch failed", e);
                messageSequences.removeAll(insertedIds);
            }
        }
        return messageSequences;
    }

    /**
     * Returns the stored ids found in a comma-separated list, whether quoted or not; n ids give n
     * placeholders. An empty or null list gives the clause message_id IN () with no arguments.
     */
    public static List<Long> queryMessageIds(String messageIds) {
        Context cxt = BaseContext.getApplication();
        String[] idArgs = splitIdList(messageIds);
        Cursor cursor = cxt.getContentResolver().query(MessageProvider.messagesUri, new String[]{"message_id"}, "message_id IN (" + placeholders(idArgs.length) + ")", idArgs, null);
        List<Long> containsIds = new ArrayList<Long>();
        try {
            while (cursor.moveToNext()) {
                containsIds.add(cursor.getLong(0));
            }
        } finally {
            closeCursor(cursor);
        }
        return containsIds;
    }

    /**
     * Builds chat entries for the given comma-separated message ids, newest first, each with its
     * sender taken from the meetup's follower map.
     */
    public static List<ChatEntry> queryChatItems(String meetupId, String messageId) {
        List<ChatEntry> localChatItems = new ArrayList<ChatEntry>();
        Context ctx = BaseContext.getApplication();
        // Members are fetched once before the loop and keyed by user id, so each row costs a map
        // lookup rather than a query.
        Map<Integer, User> membersMap = MeetupDataHelper.getFollowersByMeetup(meetupId);
        String[] idArgs = splitIdList(messageId);
        Cursor cursor = ctx.getContentResolver().query(
                MessageProvider.messagesUri, MessageColumns.PROJECTION, "message_id IN (" + placeholders(idArgs.length) + ")", idArgs, "server_time DESC");
        try {
            while (cursor.moveToNext()) {
                Message2 message = new Message2(
                        cursor.getLong(0),
                        cursor.getLong(1),
                        cursor.getString(3),
                        cursor.getString(2),
                        cursor.getLong(5),
                        cursor.getInt(6),
                        cursor.getInt(7),
                        cursor.getString(8),
                        cursor.getInt(9)
                );

                User sender = null;
                // A sender of 0 leaves the entry without a user, and a sender missing from the
                // follower map also ends up null.
                if (message.getSender() != 0) {
                    sender = membersMap.get(message.getSender());
                }
                localChatItems.add(new ChatEntry(message.getType(), message, sender));
            }
        } finally {
            closeCursor(cursor);
        }
        return localChatItems;
    }

    /**
     * The rep id the meetup is grouped under (as insertMessages is given it), or the meetup id
     * itself when the meetup is not stored.
     */
    private static String repIdOf(Context ctx, String meetupId) {
        if (meetupId == null) {
            return null;
        }
        Cursor cursor = ctx.getContentResolver().query(MeetupProvider.meetupsUri, new String[]{"rep_id"},
                "meetup_id=?", new String[]{meetupId}, null);
        try {
            // A blank rep_id counts as unset, the same as a missing row or a null cursor.
            if (cursor != null && cursor.moveToFirst() && !PhoneUtils.isBlank(cursor.getString(0))) {
                return cursor.getString(0);
            }
        } finally {
            closeCursor(cursor);
        }
        return meetupId;
    }

    /**
     * Lets finally blocks close a cursor even when the query returned null.
     */
    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Turns a comma-separated list into bind arguments: each part is trimmed, one pair of
     * enclosing single quotes is removed, and doubled quotes inside become single. For example
     * "'12', '3''4'" gives ["12", "3'4"], and null or blank input gives an empty array.
     */
    private static String[] splitIdList(String ids) {
        if (ids == null || ids.trim().length() == 0) {
            return new String[0];
        }
        String[] parts = ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.length() >= 2 && part.startsWith("'") && part.endsWith("'")) {
                part = part.substring(1, part.length() - 1).replace("''", "'");
            }
            parts[i] = part;
        }
        return parts;
    }

    /**
     * Joins count question marks with commas, so 3 gives ?,?,? and 0 gives an empty string; the
     * count must match the length of the argument array.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    public static class MessageColumns {
        /**
         * The readers in this class fetch chat rows by index into this array, so reordering it
         * changes which value lands in each Message2 argument.
         */
        public static final String[] PROJECTION = new String[]{
                "_id",
                "message_id",
                "meetup_id",
                "session_id",
                "rep_id",
                "server_time",
                "sender",
                "type",
                "body",
                "status",
        };
    }

    /**
     * Both bounds are exclusive: types 51 to 89 count as system messages, while 50 and 90 do not.
     */
    public static boolean isInRange(int type) {
    	return type > 50 && type < 90;
    }

    /**
     * Counts the session's chat rows by fetching all columns and taking the cursor size;
     * String.valueOf binds a null session id as the text "null".
     */
    public static int countBySession(String sessionId) {
        Context cxt = BaseContext.getApplication();
        Cursor c = cxt.getContentResolver().query(MessageProvider.messagesUri, null, "session_id=?", new String[]{String.valueOf(sessionId)}, null);
        try {
            return c.getCount();
        } finally {
            closeCursor(c);
        }
    }

    public static Message2 queryLatestMessage() {
        Context cxt = BaseContext.getApplication();
        // The LIMIT is carried inside the sort-order string, so it only takes effect where the
        // provider places that string after ORDER BY; an empty table returns null.
        Cursor c = cxt.getContentResolver().query(MessageProvider.sysMessagesUri, null, null, null, "server_time DESC LIMIT 1");
        try {
            if (c.moveToFirst()) {
            	return new SysMessage.SysMessageBuilder(c.getLong(c.getColumnIndex("message_id")),
                        c.getInt(c.getColumnIndex("send_type")),
                        c.getInt(c.getColumnIndex("type")),
                        c.getString(c.getColumnIndex("content")),
                        c.getLong(c.getColumnIndex("server_time")),
                        c.getInt(c.getColumnIndex("status")))
                        .setRowId(c.getLong(c.getColumnIndex("_id")))
                        .setTitle(c.getString(c.getColumnIndex("title")))
                        .setBrief(c.getString(c.getColumnIndex("brief")))
                		.setPreviewImageUrl(c.getString(c.getColumnIndex("preview_image_url")))
                		.build();
            }
        } finally {
            closeCursor(c);
        }
        return null;
    }

    /**
     * Counts chat rows with a type below 90 for each session in a comma-separated list; sessions
     * with no such rows are absent from the map rather than mapped to 0.
     */
    public static Map<String, Integer> countBySessions(String sessionIds) {
        Context cxt = BaseContext.getApplication();
        String[] sessionArgs = splitIdList(sessionIds);
        // The selection closes one parenthesis and opens another so that, once wrapped in
        // parentheses, the statement reads (session_id IN (?,?) AND type<90) GROUP BY
        // (session_id); this needs a provider that wraps the selection that way.
        Cursor c = cxt.getContentResolver().query(MessageProvider.messagesUri, SUMMARY_PROJECTION, "session_id IN (" + placeholders(sessionArgs.length) + ") AND type<90) GROUP BY (session_id", sessionArgs, null);
        Map<String, Integer> map = new HashMap<String, Integer>();
        try {
            while (c.moveToNext()) {
                map.put(c.getString(c.getColumnIndex("session_id")), c.getInt(c.getColumnIndex("session_summary_count")));
            }
        } finally {
            closeCursor(c);
        }
        return map;
    }

/**
     * 数据库判断消息是否已经存在
     */
    public static boolean hasContent(String content){
    	Context cxt = BaseContext.getApplication();
        
    	//以下用参数绑定查找，单引号和回车等特殊字符不会导致查找失败
    	
        String where = "content=?";
        // Checks only system messages, by an exact match on the content column.
        Cursor c = cxt.getContentResolver().query(MessageProvider.sysMessagesUri, null, where, new String[]{content}, null);
        try {
            return c.getCount() > 0;
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Does the same lookup as queryMessageIds but returns a set sized by the cursor's row count,
     * for fast contains checks.
     */
    public static Set<Long> queryMessageIdSet(String messageIds) {
        Context cxt = BaseContext.getApplication();
        String[] idArgs = splitIdList(messageIds);
        Cursor cursor = cxt.getContentResolver().query(MessageProvider.messagesUri, new String[]{"message_id"}, "message_id IN (" + placeholders(idArgs.length) + ")", idArgs, null);
        Set<Long> containsIds = new HashSet<Long>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                containsIds.add(cursor.getLong(0));
            }
        } finally {
            closeCursor(cursor);
        }
        return containsIds;
    }

    /**
     * Finds the chat message with the largest message_id for each rep id in a comma-separated
     * list, using two queries. The first gets MAX(message_id) for each rep_id, and the second
     * loads those rows and keys them by their rep_id.
     */
    public static Map<String, Message2> queryLatestByRepId(String repIds) {
        Context ctx = BaseContext.getApplication();
        String[] repArgs = splitIdList(repIds);
        // Uses the same parenthesis pattern as countBySessions to append GROUP BY (rep_id).
        Cursor cursor = ctx.getContentResolver().query(MessageProvider.messagesUri, new String[]{"MAX(message_id)"}, "rep_id IN(" + placeholders(repArgs.length) + ")) GROUP BY (rep_id", repArgs, null);
        Cursor messageCursor = null;
        Map<String, Message2> messageMap = new HashMap<String, Message2>();
        try {
            StringBuilder messageIds = new StringBuilder();
            if (cursor.moveToFirst()) {
                // Builds a quoted list such as '41','57' from the max ids; each loop pass writes
                // the closing quote of the previous id before the comma.
                messageIds.append("'").append(cursor.getLong(0));
                while (cursor.moveToNext()) {
                    messageIds.append("'").append(",'").append(cursor.getLong(0));
                }
                messageIds.append("'");
                String query = "message_id IN (" + messageIds + ")";
                // The ids are written into the clause directly, so this query passes no selection
                // arguments.
                messageCursor = ctx.getContentResolver().query(MessageProvider.messagesUri, MessageColumns.PROJECTION, query, null, null);
                while (messageCursor.moveToNext()) {
                    Message2 message = new Message2(
                            messageCursor.getLong(0),
                            messageCursor.getLong(1),
                            messageCursor.getString(3),
                            messageCursor.getString(2),
                            messageCursor.getLong(5),
                            messageCursor.getInt(6),
                            messageCursor.getInt(7),
                            messageCursor.getString(8),
                            messageCursor.getInt(9)
                    );
                    // Index 4 is rep_id, so each message is stored under the rep id of its group.
                    messageMap.put(messageCursor.getString(4), message);
                }
            }
        } finally {
            closeCursor(messageCursor);
            closeCursor(cursor);
        }
        // A substring check on the raw list: when it contains Constants.logTag, the newest system
        // message is added under that key, and it is null when the system table is empty.
        if (repIds.contains(Constants.logTag)) {
            messageMap.put(Constants.logTag, queryLatestMessage());
        }
        return messageMap;
    }
}
