/*
 * Creates and migrates the SQLite message table. Tables older than version 15 are replaced. Newer
 * tables below version 20 are rebuilt in place, and the steps guarded by 32 and 40 then delete
 * messages tied to particular meetup ids and senders. recreateTable drops the table and builds it
 * afresh.
 */
package cc.alnerex.provider.database;

import android.database.sqlite.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageSchema implements TableContract {
    @SuppressWarnings("unused")
    private static final Logger logger = LoggerFactory.getLogger(MessageSchema.class);

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS message(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uid INTEGER NOT NULL, message_id INTEGER, session_id TEXT DEFAULT NULL, meetup_id TEXT, rep_id TEXT, server_time INTEGER, sender INTEGER NOT NULL, type INTEGER NOT NULL, body TEXT, status INTEGER NOT NULL);");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 15) {
            db.execSQL("DROP TABLE IF EXISTS message;");

            db.execSQL("CREATE TABLE IF NOT EXISTS message(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uid INTEGER NOT NULL, message_id INTEGER, session_id TEXT DEFAULT NULL, meetup_id TEXT, rep_id TEXT, server_time INTEGER, sender INTEGER NOT NULL, type INTEGER NOT NULL, body TEXT, status INTEGER NOT NULL);");

            return;
        }

        if (oldVersion < 20) {
            rebuildMessageTable(db);
        }

        if (oldVersion < 32) {
            // The first delete removes only messages from sender 1 in meetups starting with
            // fake_assist. The second removes every message in its meetups, whatever the sender.
            db.delete("message", "meetup_id LIKE 'fake_assist%' AND sender=1", null);
            db.delete("message", "meetup_id LIKE 'alnerexCare::1:+14088883239%'", null);
        }

        if (oldVersion < 40) {
            // Narrowed by message_id IS NULL and sender 1000, so messages in that meetup that
            // carry a message_id or come from another sender are kept.
            db.delete("message", "meetup_id='alnerexCare::1000:+14088883239' AND message_id IS NULL AND sender=1000", null);
        }
    }

    /**
     * Rebuilds the message table with the current schema, copying all rows
     * through a backup table.
     */
    private static void rebuildMessageTable(SQLiteDatabase db) {
        // The rename keeps the old rows in message_backup. SELECT * copies by position, so the old
        // table must have the same eleven columns in the same order as the new one; otherwise the
        // insert fails or puts values in the wrong columns.
        String[] sqls = { "ALTER TABLE message RENAME TO message_backup;",
                "CREATE TABLE IF NOT EXISTS message(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uid INTEGER NOT NULL, message_id INTEGER, session_id TEXT DEFAULT NULL, meetup_id TEXT, rep_id TEXT, server_time INTEGER, sender INTEGER NOT NULL, type INTEGER NOT NULL, body TEXT, status INTEGER NOT NULL);",
                "INSERT INTO message SELECT * FROM message_backup;",
                "DROP TABLE IF EXISTS message_backup;" };

        for (String sql : sqls) {
            db.execSQL(sql);
        }
    }

    public static void recreateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS message;");

        createTable(db);
    }
}
