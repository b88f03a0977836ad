/*
 * Creates and migrates the SQLite follower table. upgradeTable replaces tables older than version
 * 15 outright. For newer tables it applies guarded steps in ascending order: it removes rows tied
 * to particular uids and meetup ids, rebuilds the table through a temporary backup, and finally
 * adds reg_status and marks followers without a positive uid as unregistered. recreateTable drops
 * the table and calls createTable, losing all rows.
 */
package cc.alnerex.provider.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cc.alnerex.core.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FollowerSchema implements TableContract {
    private static final Logger logger = LoggerFactory.getLogger(FollowerSchema.class);

    /**
     * Copies the twelve listed columns into follower_backup and then back into a fresh follower
     * table. The rebuilt shape has no reg_status; the step for versions below 41 adds it
     * afterwards.
     */
    private static final String[] followerRebuildSql = {
            "CREATE TEMPORARY TABLE follower_backup(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uid INTEGER NOT NULL, uid INTEGER DEFAULT 0, meetup_id TEXT NOT NULL, rep_id TEXT NOT NULL, contact_name TEXT, phone TEXT NOT NULL, contact_photo_uri TEXT, contact_lookup_uri TEXT, nickname TEXT, user_photo_uri TEXT, status INTEGER);",
            "INSERT INTO follower_backup SELECT _id,account_uid,uid,meetup_id,rep_id,contact_name,phone,contact_photo_uri,contact_lookup_uri,nickname,user_photo_uri,status FROM follower;",
            "DROP TABLE follower;",
            "CREATE TABLE IF NOT EXISTS follower(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uid INTEGER NOT NULL, uid INTEGER DEFAULT 0, meetup_id TEXT NOT NULL, rep_id TEXT NOT NULL, contact_name TEXT, phone TEXT NOT NULL, contact_photo_uri TEXT, contact_lookup_uri TEXT, nickname TEXT, user_photo_uri TEXT, status INTEGER);",
            "INSERT INTO follower SELECT _id,account_uid,uid,meetup_id,rep_id,contact_name,phone,contact_photo_uri,contact_lookup_uri,nickname,user_photo_uri,status FROM follower_backup;",
            "DROP TABLE follower_backup;"
    };

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS follower(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uid INTEGER NOT NULL, uid INTEGER DEFAULT 0, reg_status INTEGER DEFAULT 0, meetup_id TEXT NOT NULL, rep_id TEXT NOT NULL, contact_name TEXT, phone TEXT NOT NULL, contact_photo_uri TEXT, contact_lookup_uri TEXT, nickname TEXT, user_photo_uri TEXT, status INTEGER);");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Replaces the table with the current shape, reg_status included, and returns so that no
        // later step runs on it, including the ALTER that adds reg_status.
        if (oldVersion < 15) {
            db.execSQL("DROP TABLE IF EXISTS follower;");
            db.execSQL("CREATE TABLE IF NOT EXISTS follower(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uid INTEGER NOT NULL, uid INTEGER DEFAULT 0, reg_status INTEGER DEFAULT 0, meetup_id TEXT NOT NULL, rep_id TEXT NOT NULL, contact_name TEXT, phone TEXT NOT NULL, contact_photo_uri TEXT, contact_lookup_uri TEXT, nickname TEXT, user_photo_uri TEXT, status INTEGER);");

            return;
        }

        if (oldVersion < 28) {
            // Removes every follower row whose uid equals the uid of Constants.systemContact.
            db.delete("follower", "uid='" + Constants.systemContact.getUid() + "'", null);
        }

        if (oldVersion < 31) {
            for (String sql : followerRebuildSql) {
                db.execSQL(sql);
            }
        }

        // LIKE with a trailing % matches any meetup_id that starts with the given text.
        if (oldVersion < 33) {
            db.delete("follower", "meetup_id LIKE 'fake_assist%'", null);
            db.delete("follower", "meetup_id LIKE 'alnerexCare::1:+14088883239%'", null);
            db.delete("follower", "uid = 1", null);
        }

        if (oldVersion < 40) {
            db.delete("follower", "meetup_id='alnerexCare::1000:+14088883239'", null);
            db.delete("follower", "uid =1000", null);
        }

        if (oldVersion < 41) {
            // Existing rows get reg_status 1 from the column default. The update then sets -1
            // wherever uid is 0 or less, so a row with the default uid 0 ends at -1 and a row with
            // uid 42 stays at 1.
            db.execSQL("ALTER TABLE follower ADD COLUMN reg_status INTEGER DEFAULT 1;");

            ContentValues values = new ContentValues();
            values.put("reg_status", Integer.valueOf(-1));

            // update returns the number of rows it changed, and the debug line reports that count.
            int num = db.update("follower", values, "uid<=?", new String[] { "0" });
            logger.debug("update to version 41, " + num + " followers unregistered");
        }
    }

    public static void recreateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS follower;");

        createTable(db);
    }
}
