/*
 * Serves per-account meetups, their followers and sessions through content URIs, plus two
 * read-only views: a rep's message events and a combined follower and contact user list. Each call
 * maps the URI to an int code with the static matcher, picks a table from that code, and adds an
 * account_uid condition built from the user id that AppPrefs gives at call time. Writes then call
 * notifyChange on the same URI, and queries register that URI on their cursor, so observers of a
 * URI see changes made through it.
 */
package cc.alnerex.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import cc.alnerex.account.AppPrefs;
import cc.alnerex.provider.database.DatabaseFactory;
import cc.alnerex.util.PhoneUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetupProvider extends ContentProvider
{
	final private static Logger LOG = LoggerFactory.getLogger(MeetupProvider.class);

	public final static Uri meetupsUri = Uri.parse("content://cc.alnerex.provider.meetup/meetups");
	public final static Uri meetupsSlashUri = Uri.parse("content://cc.alnerex.provider.meetup/meetups/");
	
	public final static Uri meetupByMidUri = Uri.parse("content://cc.alnerex.provider.meetup/meetups/mid/");
	public final static Uri followersUri = Uri.parse("content://cc.alnerex.provider.meetup/followers");
	public final static Uri followersSlashUri = Uri.parse("content://cc.alnerex.provider.meetup/followers/");
	public final static Uri sessionsUri = Uri.parse("content://cc.alnerex.provider.meetup/sessions");
	public final static Uri sessionsSlashUri = Uri.parse("content://cc.alnerex.provider.meetup/sessions/");
	public final static Uri eventsUri = Uri.parse("content://cc.alnerex.provider.meetup/events");	
	public final static Uri usersUri = Uri.parse("content://cc.alnerex.provider.meetup/users");
	
	/**
	 * Codes 1, 4 and 6 name whole tables, 2, 5 and 7 one row by _id, 3 a meetup by mid, 8 events
	 * and 9 users. Since '#' matches digits only, the _id segment used by codes 2, 5 and 7 is
	 * always numeric, and meetups/mid/x cannot match code 2.
	 */
	private static final UriMatcher uriMatcher;
	    
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("cc.alnerex.provider.meetup", "meetups", 1);
		uriMatcher.addURI("cc.alnerex.provider.meetup", "meetups/#", 2);
		uriMatcher.addURI("cc.alnerex.provider.meetup", "meetups/mid/*", 3);
		uriMatcher.addURI("cc.alnerex.provider.meetup", "followers", 4);
		uriMatcher.addURI("cc.alnerex.provider.meetup", "followers/#", 5);
		uriMatcher.addURI("cc.alnerex.provider.meetup", "sessions", 6);
		uriMatcher.addURI("cc.alnerex.provider.meetup", "sessions/#", 7);
		uriMatcher.addURI("cc.alnerex.provider.meetup", "events", 8);
		uriMatcher.addURI("cc.alnerex.provider.meetup", "users", 9);
	}

	/**
	 * Reads the third path segment and returns it bare when it is an optional minus sign plus
	 * digits, otherwise as a quoted SQL string, so it can go straight into a WHERE clause: "123"
	 * stays 123 and ab'c becomes 'ab''c'.
	 */
	private static String midLiteral(Uri uri) {
		String mid = uri.getPathSegments().get(2);
		return mid.matches("-?\\d+") ? mid : DatabaseUtils.sqlEscapeString(mid);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = DatabaseFactory.getDatabase();		
		int result = 0;
		
		int userId = AppPrefs.getInstance().getUserId();
		// With user id 7 and selection "status=1" this gives "account_uid=7 AND (status=1)", and a
		// blank selection gives just "account_uid=7"; the parentheses keep an OR in the caller's
		// selection inside the account condition.
		selection = "account_uid=" + userId + (PhoneUtils.isBlank(selection) ? "" : (" AND ("+ selection + ")"));
		
		switch (uriMatcher.match(uri)) 
		{
		case 1:
			result = db.delete("meetup", selection, selectionArgs);
			break;
		
		case 2:
			// For meetups/15 this appends " AND _id = 15"; the caller's selectionArgs still bind
			// only the placeholders in the caller's part.
			selection += " AND _id = "+ uri.getPathSegments().get(1);					
			result = db.delete("meetup", selection, selectionArgs);
			break;
			
		case 3:
			selection += " AND meetup_id = "+ midLiteral(uri);					
			result = db.delete("meetup", selection, selectionArgs);
			break;	

		case 4:
			result = db.delete("follower", selection, selectionArgs);
			break;
	
		case 5:
			selection += " AND _id = " + uri.getPathSegments().get(1);
			result = db.delete("follower", selection, selectionArgs);
			break;
			
		case 6:
			result = db.delete("session", selection, selectionArgs);
			break;
	
		case 7:
			selection += " AND _id = " + uri.getPathSegments().get(1);
			result = db.delete("session", selection, selectionArgs);
			break;
		
		// Codes 8 and 9 land here as well, so events and users cannot be deleted through this
		// provider.
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// Runs even when no row matched, so observers are told on every successful call.
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}

	@Override
	public String getType(Uri uri) {
		// Stays null for an unmatched URI, which is what callers receive then.
		String contentType = null;
		
		switch (uriMatcher.match(uri)) 
		{
		case 1:
			contentType = "vnd.android.cursor.dir/vnd.alnerex.meetup";
			break;
		case 2:
		case 3:
			contentType = "vnd.android.cursor.item/vnd.alnerex.meetup";
			break;
			
		case 4:
			contentType = "vnd.android.cursor.dir/vnd.alnerex.meetup.follower";
			break;
		case 5:
			contentType = "vnd.android.cursor.item/vnd.alnerex.meetup.follower";
			break;	
			
		case 6:
			contentType = "vnd.android.cursor.dir/vnd.alnerex.meetup.session";
			break;
		case 7:
			contentType = "vnd.android.cursor.item/vnd.alnerex.meetup.session";
			break;
			
		case 8:
			contentType = "vnd.android.cursor.dir/vnd.alnerex.meetup.event";
			break;
			
		case 9:
			contentType = "vnd.android.cursor.dir/vnd.alnerex.user";
			break;
		}
		
		return contentType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		String tableName = null;
		SQLiteDatabase db = DatabaseFactory.getDatabase();
		
		int userId = AppPrefs.getInstance().getUserId();
		// Written before the URI is checked; it replaces any account_uid the caller set and
		// changes the caller's ContentValues object itself.
		initialValues.put("account_uid", userId);
		
		switch (uriMatcher.match(uri)) 
		{
		case 1:
			tableName = "meetup";
			break;
			
		case 4:
			tableName = "follower";
			break;
			
		case 6:
			tableName = "session";
			break;
			
		// Only the collection URIs (codes 1, 4 and 6) accept inserts; item, mid, events and users
		// URIs throw.
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		long rowId = db.insert(tableName, null, initialValues);		
		// SQLiteDatabase.insert returns -1 on failure; on success a new row 15 in meetups yields
		// meetups/15.
		if (rowId > 0) 
		{
			getContext().getContentResolver().notifyChange(uri, null);
			return ContentUris.withAppendedId(uri, rowId);
		}
		throw new SQLException("Failed to insert row into " + uri + " " + initialValues);
	}

	@Override
	public boolean onCreate() 
	{
		DatabaseFactory.initialize(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
	{				
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();					
		int userId = AppPrefs.getInstance().getUserId();
		// The builder merges this appended text with the caller's selection, so every appendWhere
		// below must begin with " AND ".
		qb.appendWhere("account_uid=" + userId);
		
		String rawQuery = null;
		String[] rawSelectArgs = null;
		
		switch (uriMatcher.match(uri)) 
		{
		case 1:
			qb.setTables("meetup");
			break;
			
		case 2:
			qb.setTables("meetup");
			qb.appendWhere(" AND _id=" + uri.getPathSegments().get(1));
			break;	
			
		case 3:
			qb.setTables("meetup");
			qb.appendWhere(" AND meetup_id=" + midLiteral(uri));
			break;
			
		case 4:
			qb.setTables("follower");
			break;
			
		case 5:
			qb.setTables("follower");
			qb.appendWhere(" AND _id=" + uri.getPathSegments().get(1));
			break;
			
		case 6:
			qb.setTables("session");
			break;
			
		case 7:
			qb.setTables("session");
			qb.appendWhere(" AND _id=" + uri.getPathSegments().get(1));
			break;	
			
		case 8:
			// active session of the rep; its rep_id is bound as the second argument
			String sid = "SELECT session_id" +
					" FROM session" +
					" WHERE account_uid="+userId+
					" AND rep_id=?"+
					" AND status=1"+
					" LIMIT 1";
			rawQuery = "SELECT _id, type, server_time, message_id, session_id, meetup_id, sender, body, status" +
					" FROM message" +
					" WHERE account_uid="+userId+
					" AND ((rep_id=? AND session_id IS NULL) OR session_id=("+sid+"))";
			
			// selectionArgs must hold rep id, upper time and limit, and a non-numeric time throws
			// NumberFormatException. The placeholders appear as outer rep_id, subquery rep_id,
			// then the limit, so {"42","0","20"} becomes {"42","42","20"}; with a bound,
			// {"42","1700","20"} becomes {"42","42","1700","20"}, where 1700 fills server_time<?.
			if (Long.valueOf(selectionArgs[1]) == 0) 	// no upper time bound
			{
				rawQuery += " ORDER BY server_time DESC LIMIT ?";
				rawSelectArgs = new String[] { selectionArgs[0], selectionArgs[0], selectionArgs[2] };
			}
			else
			{
				rawQuery += " AND server_time<? ORDER BY server_time DESC LIMIT ?";
				rawSelectArgs = new String[selectionArgs.length + 1];
				rawSelectArgs[0] = selectionArgs[0];
				System.arraycopy(selectionArgs, 0, rawSelectArgs, 1, selectionArgs.length);
			}
			break;
			
		// selectionArgs[0] and [1] are inserted as SQL conditions for the follower and contact
		// halves, not bound as values. The contact half supplies NULL meetup_id and 0 reg_status
		// so that both halves of the UNION ALL have the same ten columns.
		case 9:
			rawQuery = "SELECT " +		
					"_id, "+
					"phone, "+
					"uid, "+
					"nickname, "+
					"user_photo_uri, "+
					"contact_name, "+
					"contact_photo_uri, "+
					"contact_lookup_uri, "+
					"meetup_id, "+
					"reg_status"+
					" FROM follower"+
					" WHERE account_uid="+userId+
					" AND ("+selectionArgs[0]+")"+
					" UNION ALL "+
					" SELECT "+
					"_id, "+
					"phone, "+
					"uid, "+
					"nickname, "+
					"user_photo_uri, "+
					"contact_name, "+
					"contact_photo_uri, "+
					"contact_lookup_uri, "+
					"NULL AS meetup_id, "+
					"0 AS reg_status"+
					" FROM contact"+
					" WHERE account_uid="+userId+					
					" AND ("+selectionArgs[1]+")";
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		SQLiteDatabase db = DatabaseFactory.getDatabase();
		Cursor c;
		
		// Only codes 8 and 9 set rawQuery, and that path does not use projection, selection or
		// sortOrder.
		if (rawQuery != null)
			c = db.rawQuery(rawQuery, rawSelectArgs);
		else
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
		
		// Lets the cursor be notified when a write on this URI calls notifyChange.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = DatabaseFactory.getDatabase();
		int result = 0;
		
		int userId = AppPrefs.getInstance().getUserId();
		// Scoped the same way as delete, so an update only reaches rows of the current account.
		selection = "account_uid=" + userId + (PhoneUtils.isBlank(selection) ? "" : (" AND ("+ selection + ")"));
		
		switch (uriMatcher.match(uri)) 
		{
		case 1:
			result = db.update("meetup", values, selection, selectionArgs);
			break;
		
		case 2:
			selection += " AND _id = "+ uri.getPathSegments().get(1);					
			result = db.update("meetup", values, selection, selectionArgs);
			break;
			
		case 3:
			selection += " AND meetup_id = "+ midLiteral(uri);					
			result = db.update("meetup", values, selection, selectionArgs);
			break;	

		case 4:
			result = db.update("follower", values, selection, selectionArgs);
			break;
	
		case 5:
			selection += " AND _id = " + uri.getPathSegments().get(1);
			result = db.update("follower", values, selection, selectionArgs);
			break;
			
		case 6:
			result = db.update("session", values, selection, selectionArgs);
			break;
	
		case 7:
			selection += " AND _id = " + uri.getPathSegments().get(1);
			result = db.update("session", values, selection, selectionArgs);
			break;
		
		// Events and users also land here, so both are read-only.
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}
}
