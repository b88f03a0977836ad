/*
 * Exposes the "contact" table through a single collection URI. Query, update and delete are
 * restricted to the current user's account_uid, and insert stamps that id into the values. Inserts
 * and updates use CONFLICT_IGNORE, so constraint conflicts are logged instead of thrown. The
 * provider shares DatabaseFactory with AccountProvider and initializes it in onCreate.
 */
package cc.alnerex.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import cc.alnerex.account.AppPrefs;
import cc.alnerex.provider.database.DatabaseFactory;
import cc.alnerex.util.PhoneUtils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactProvider extends ContentProvider {
	private static final Logger log = LoggerFactory.getLogger(ContactProvider.class);

    public static final Uri CONTACTS_URI = Uri.parse("content://cc.alnerex.provider.contact/contacts");

    private static final UriMatcher URI_MATCHER;

    static {
        // -1 is UriMatcher.NO_MATCH, so only "contacts" resolves, to code 1.
        URI_MATCHER = new UriMatcher(-1);
        URI_MATCHER.addURI("cc.alnerex.provider.contact", "contacts", 1);
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DatabaseFactory.getDatabase();
        String where = "account_uid=" + AppPrefs.getInstance().getUserId();

        // The parentheses keep an OR in the caller's selection under the user filter.
        if (!PhoneUtils.isBlank(selection))
            where += " AND (" + selection + ")";

        int updatedRows;
        switch (URI_MATCHER.match(uri)) {
            case 1: // '\001'
                updatedRows = db.delete("contact", where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even if nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return updatedRows;
	}

	@Override
    public String getType(Uri uri) {
        switch(URI_MATCHER.match(uri)) {
            case 1: // '\001'
                return "vnd.android.cursor.dir/vnd.alnerex.contact";
        }
        return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = DatabaseFactory.getDatabase();
        // account_uid is written into the caller's values before the URI is matched, replacing any
        // supplied value.
        values.put("account_uid", AppPrefs.getInstance().getUserId());

        switch (URI_MATCHER.match(uri)) {
        case 1: // '\001'
            // With CONFLICT_IGNORE, a row that breaks a constraint is not inserted and -1 is
            // returned instead of an exception, which the check below logs.
            long rowId = db.insertWithOnConflict("contact",
                    null, values, SQLiteDatabase.CONFLICT_IGNORE);
            if (rowId == -1) {
            	log.warn("Failed to insert row into " + uri + " " + values);
            }
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, rowId);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
	}

	@Override
	public boolean onCreate() {
        DatabaseFactory.initialize(getContext());
		return true;
	}

	@Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor cursor = null;
        // Every contact query is limited to the current user; the caller's selection is ANDed with
        // this clause.
        qb.appendWhere("account_uid=" + AppPrefs.getInstance().getUserId());

        switch (URI_MATCHER.match(uri)) {
            case 1: // '\001'
                qb.setTables("contact");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = DatabaseFactory.getDatabase();
        cursor = qb.query(
                db, projection, selection, selectionArgs,
                null, null, sortOrder, null);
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
                // CONFLICT_IGNORE skips a row whose update would break a constraint, so that row
                // is not counted.
                updatedRows = db.updateWithOnConflict("contact",
                        values, where, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
                if (updatedRows == 0) {
                	log.warn("update contact no succeed " + uri + " " + values + " " + selection + " " + Arrays.toString(selectionArgs));
                	updatedRows = 9999;
                } else {
                    // Observers are told of a change only when at least one row was updated.
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return updatedRows;
	}
}
