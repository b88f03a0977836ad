/*
 * Exposes the "account" table through a content provider in which each data operation is limited
 * to rows whose account_uid equals the current user id from AppPrefs. Three URI shapes are
 * matched: the collection (code 1), a single row by _id (code 2) and a "uid/#" form (code 3). The
 * "uid/#" form is handled like the collection, and its number does not narrow the rows. Insert
 * writes account_uid itself, while delete, update and query combine the caller's selection with
 * the user filter. onCreate initializes DatabaseFactory, which the other methods reach through
 * getDatabase.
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

public class AccountProvider extends ContentProvider {

	public static final Uri ACCOUNTS_URI = Uri.parse("content://cc.alnerex.provider.account/accounts");
	/**
	 * Base for single-row URIs; appending an _id such as 42 gives the form matched as code 2.
	 */
	public static final Uri ACCOUNT_ID_URI = Uri.parse("content://cc.alnerex.provider.account/accounts/");
	/**
	 * Base for the uid form; a number appended here matches code 3.
	 */
	public static final Uri ACCOUNT_UID_URI = Uri.parse("content://cc.alnerex.provider.account/accounts/uid/");

    private static final UriMatcher URI_MATCHER;

    static {
        // With NO_MATCH, any other URI yields -1, which the default branch of each switch rejects;
        // "#" matches only numeric segments, so the id later concatenated into SQL is all digits.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("cc.alnerex.provider.account", "accounts", 1);
        URI_MATCHER.addURI("cc.alnerex.provider.account", "accounts/#", 2);
        URI_MATCHER.addURI("cc.alnerex.provider.account", "accounts/uid/#", 3);
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        StringBuilder where;
        SQLiteDatabase db = DatabaseFactory.getDatabase();
        where = new StringBuilder("account_uid=" + AppPrefs.getInstance().getUserId());

        // The caller's selection is wrapped in parentheses so an OR inside it stays under the user
        // filter; with user 7 and "a=1 OR b=2", the clause becomes "account_uid=7 AND (a=1 OR
        // b=2)".
        if (!PhoneUtils.isBlank(selection)) {
            where.append(" AND (");
            where.append(selection);
            where.append(")");
        }

        int deletedRows;
        switch(URI_MATCHER.match(uri)) {
            case 1: // '\001'
            case 3: // '\003'
                deletedRows = db.delete("account", where.toString(), selectionArgs);
                break;
            // For accounts/42, path segment 1 is "42", which appends " AND _id = 42" after the
            // user filter and any selection.
            case 2: // '\002'
                where.append(" AND ");
                where.append("_id");
                where.append(" = ");
                where.append(uri.getPathSegments().get(1));
                deletedRows = db.delete("account", where.toString(), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return deletedRows;
	}

	@Override
    public String getType(Uri uri) {
        switch(URI_MATCHER.match(uri)) {
            case 1: // '\001'
                return "vnd.android.cursor.dir/vnd.alnerex.account";
            case 2: // '\002'
            case 3: // '\003'
                return "vnd.android.cursor.item/vnd.alnerex.account";
        }
        // Unmatched URIs return null here rather than throwing.
        return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = DatabaseFactory.getDatabase();
        // account_uid is put into the caller's values before the URI is checked, replacing any
        // value the caller supplied.
        values.put("account_uid", AppPrefs.getInstance().getUserId());

        switch (URI_MATCHER.match(uri)) {
            case 1: // '\001'
                long rowId = db.insert("account", null, values);
                // SQLiteDatabase.insert returns -1 on failure; only a positive id produces a URI
                // such as accounts/5 and a change notification.
                if (rowId > 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return ContentUris.withAppendedId(uri, rowId);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
	}

	@Override
	public boolean onCreate() {
        // Android calls onCreate before the other provider methods, so the database factory is
        // ready before getDatabase is used.
        DatabaseFactory.initialize(getContext());
		return true;
	}

	@Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int uid = AppPrefs.getInstance().getUserId();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor cursor = null;
        // The user filter goes into the builder's own WHERE part, and the caller's selection is
        // ANDed with it when the query runs.
        qb.appendWhere("account_uid=" + uid);

        switch(URI_MATCHER.match(uri)) {
            case 1: // '\001'
            case 3: // '\003'
                qb.setTables("account");
                break;
            case 2: // '\002'
                qb.setTables("account");
                qb.appendWhere(" AND _id=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = DatabaseFactory.getDatabase();
        cursor = qb.query(
                db, projection, selection, selectionArgs,
                null, null, sortOrder, null);
        // Registering the URI lets notifyChange calls from insert, update or delete on that URI
        // signal this cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
	}

	@Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DatabaseFactory.getDatabase();
        String where  = "account_uid=" + AppPrefs.getInstance().getUserId();

        if (!PhoneUtils.isBlank(selection))
            where += " AND (" + selection + ")";

        int updatedRows;
        switch (URI_MATCHER.match(uri)) {
            case 1: // '\001'
            case 3: // '\003'
                updatedRows = db.update("account", values, where, selectionArgs);
                break;
            case 2: // '\002'
                where += " AND _id = " + uri.getPathSegments().get(1);
                updatedRows = db.update("account", values, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // As in delete, observers are notified even when zero rows were updated.
        getContext().getContentResolver().notifyChange(uri, null);
        return updatedRows;
	}
}
