/*
 * Stores chat messages and system messages per account behind content URIs, in the same way as the
 * meetup provider. Each call matches the URI to a code, chooses the message or sys_message table,
 * and scopes the statement with an account_uid condition taken from AppPrefs when the call is
 * made. Queries also hide rows whose type is 99. Writes then call notifyChange on the URI that
 * queries register on their cursors.
 */
package cc.alnerex.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import cc.alnerex.account.AppPrefs;
import cc.alnerex.provider.database.DatabaseFactory;
import cc.alnerex.util.PhoneUtils;

public class MessageProvider extends ContentProvider
{
	public final static Uri messagesUri = Uri.parse("content://cc.alnerex.provider.message/messages");
	public final static Uri messagesSlashUri = Uri.parse("content://cc.alnerex.provider.message/messages/");
	public final static Uri sysMessagesUri = Uri.parse("content://cc.alnerex.provider.message/sys_messages");
	    
	/**
	 * Code 1 is all messages, 2 one message by its numeric _id, and 3 system messages; system
	 * messages have no single-row path.
	 */
	private static final UriMatcher uriMatcher;
	    
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("cc.alnerex.provider.message", "messages", 1);
		uriMatcher.addURI("cc.alnerex.provider.message", "messages/#", 2);
		uriMatcher.addURI("cc.alnerex.provider.message", "sys_messages", 3);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = DatabaseFactory.getDatabase();		
		int result = 0;
		
		int userId = AppPrefs.getInstance().getUserId();
		// With user id 7 and selection "read=0" this gives "account_uid=7 AND (read=0)", and the
		// parentheses keep the caller's OR terms inside the account condition.
		selection = "account_uid=" + userId + (PhoneUtils.isBlank(selection) ? "" : (" AND ("+ selection + ")"));
		
		switch (uriMatcher.match(uri)) 
		{
		case 1:
			result = db.delete("message", selection, selectionArgs);
			break;
		
		case 2:
			selection += " AND _id = " + uri.getPathSegments().get(1);					
			result = db.delete("message", selection, selectionArgs);
			break;
			
		case 3:
			result = db.delete("sys_message", selection, selectionArgs);
			break;
		// Items under sys_messages and any other path throw here.
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// Runs whatever the count, so listeners refresh even after a delete that matched no rows.
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}

	@Override
	public String getType(Uri uri) {
		String contentType = null;
		
		switch (uriMatcher.match(uri)) 
		{
		case 1:
			contentType = "vnd.android.cursor.dir/vnd.alnerex.message";
			break;
		case 2:
			contentType = "vnd.android.cursor.item/vnd.alnerex.message";
			break;
			
		case 3:
			contentType = "vnd.android.cursor.dir/vnd.alnerex.message.sys_message";
			break;
		}
		
		return contentType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		String tableName = null;
		SQLiteDatabase db = DatabaseFactory.getDatabase();
		
		int userId = AppPrefs.getInstance().getUserId();
		// Replaces any caller-provided account_uid and changes the passed ContentValues object
		// before the URI is checked.
		initialValues.put("account_uid", userId);
		
		switch (uriMatcher.match(uri)) 
		{
		case 1:
			tableName = "message";
			break;
			
		case 3:
			tableName = "sys_message";
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		long rowId = db.insert(tableName, null, initialValues);		
		// insert returns -1 on failure, which becomes an SQLException; row 8 in messages is
		// returned as messages/8.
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
		int userId = AppPrefs.getInstance().getUserId();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// Only query applies the type<>99 filter, so delete and update still reach type 99 rows.
		// It applies to sys_message too, so that table needs a type column.
		qb.appendWhere("account_uid=" + userId + " AND type<>99");
		
		switch (uriMatcher.match(uri)) 
		{
		case 1:
			qb.setTables("message");
			break;
			
		case 2:
			qb.setTables("message");
			// '#' in the matcher guarantees a numeric segment; the leading " AND " joins it to the
			// account condition.
			qb.appendWhere(" AND _id=" + uri.getPathSegments().get(1));
			break;
			
		case 3:
			qb.setTables("sys_message");
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		SQLiteDatabase db = DatabaseFactory.getDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
		// Ties the cursor to this URI so the notifyChange calls in insert, update and delete
		// refresh it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = DatabaseFactory.getDatabase();
		int result = 0;
		
		int userId = AppPrefs.getInstance().getUserId();
		selection = "account_uid=" + userId + (PhoneUtils.isBlank(selection) ? "" : (" AND ("+ selection + ")"));
		
		switch (uriMatcher.match(uri)) 
		{
		case 1:
			result = db.update("message", values, selection, selectionArgs);
			break;
		
		case 2:
			selection += " AND _id = " + uri.getPathSegments().get(1);					
			result = db.update("message", values, selection, selectionArgs);
			break;
			
		case 3:
			result = db.update("sys_message", values, selection, selectionArgs);
			break;
		
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}
}
