/*
 * Creates and migrates the SQLite meetup table. Tables older than version 15 are replaced. Newer
 * tables go through guarded steps in ascending order: they delete rows by meetup id pattern or
 * creator, purge meetups tied to followers whose phone lacks a '+' prefix, and add the status
 * column. deleteNonPhoneMeetups also reads from and deletes from the follower table, so that table
 * must exist with phone and meetup_id columns when it runs.
 */
package cc.alnerex.provider.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MeetupSchema implements TableContract {

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS meetup(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uid INTEGER NOT NULL, meetup_id TEXT, rep_id TEXT, name TEXT, creator INTEGER NOT NULL, create_time INTEGER NOT NULL, favourite INTEGER, sync INTEGER, last_event_time INTEGER, status INTEGER NOT NULL DEFAULT 0, unread_count INTEGER, readId INTEGER, headId INTEGER);");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 15) {
            db.execSQL("DROP TABLE IF EXISTS meetup;");

            db.execSQL("CREATE TABLE IF NOT EXISTS meetup(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uid INTEGER NOT NULL, meetup_id TEXT, rep_id TEXT, name TEXT, creator INTEGER NOT NULL, create_time INTEGER NOT NULL, favourite INTEGER, sync INTEGER, last_event_time INTEGER, status INTEGER NOT NULL DEFAULT 0, unread_count INTEGER, readId INTEGER, headId INTEGER);");

            return;
        }

        if (oldVersion < 33) {
            db.delete("meetup", "meetup_id LIKE 'fake_assist%'", null);
            db.delete("meetup", "meetup_id LIKE 'alnerexCare::1:+14088883239%'", null);
            db.delete("meetup", "creator = 1", null);
        }

        if (oldVersion < 34) {
            deleteNonPhoneMeetups(db);
        }

        if (oldVersion < 39) {
            // NOT NULL needs the DEFAULT 0 here so that existing rows can take the new column.
            db.execSQL("ALTER TABLE meetup ADD COLUMN status INTEGER NOT NULL DEFAULT 0;");
        }

        if (oldVersion < 40) {
            db.delete("meetup", "meetup_id='alnerexCare::1000:+14088883239'", null);
            db.delete("meetup", "creator =1000", null);
        }
    }

    /**
     * Collects meetup_id from every follower row whose phone does not start with '+'. It then
     * deletes all follower and meetup rows carrying any of those ids, so the followers of such a
     * meetup are removed even if their phones start with '+'.
     */
    public static void deleteNonPhoneMeetups(SQLiteDatabase db) {
        String table = "follower";
        String[] columns = { "meetup_id" };
        String where = "phone NOT LIKE '+%'";

        Cursor cursor = db.query(table, columns, where, null, null, null, null);
        try {
            StringBuilder stringBuilder = new StringBuilder();

            if (cursor.moveToFirst()) {
                // Builds a quoted, comma-separated list: ids a, b and c become 'a','b','c'. The
                // first id opens a quote, and each later id closes the previous quote before
                // opening its own.
                stringBuilder.append("'").append(cursor.getString(0));

                while (cursor.moveToNext()) {
                    stringBuilder.append("'").append(",'").append(cursor.getString(0));
                }

                stringBuilder.append("'");
            }

            // With no matching followers the list is empty and the clause reads meetup_id IN ().
            // SQLite accepts this, and it matches no row.
            String whereClause = "meetup_id IN (" + stringBuilder.toString() + ")";

            db.delete("follower", whereClause, null);
            db.delete("meetup", whereClause, null);
        } finally {
            // Closing the cursor in finally releases it even when a delete throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void recreateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS meetup;");

        createTable(db);
    }
}
