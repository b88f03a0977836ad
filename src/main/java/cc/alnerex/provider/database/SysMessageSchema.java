/*
 * Defines the sys_message table and its version steps: createTable builds it, upgradeTable runs at
 * most one step chosen by the old version, and downgradeTable drops it and rebuilds it empty.
 */
package cc.alnerex.provider.database;

import android.database.sqlite.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysMessageSchema implements TableContract {

    private static final Logger log = LoggerFactory.getLogger(SysMessageSchema.class);

    /**
     * Unlike the session table, type, send_type and status have no default, so every insert must
     * supply them.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS sys_message("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "account_uid INTEGER NOT NULL, "
                + "message_id INTEGER, "
                + "server_time INTEGER, "
                + "type INTEGER NOT NULL, "
                + "send_type INTEGER NOT NULL, "
                + "content TEXT, "
                + "title TEXT, "
                + "brief TEXT, "
                + "preview_image_url TEXT, "
                + "status INTEGER NOT NULL);");
    }

    /**
     * Below 30 the table is only created if absent and the method returns, so the cleanup below
     * does not run. From 30 to 39 only the cleanup runs, and from 40 on nothing changes. For
     * example, oldVersion 35 deletes rows and 25 does not.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 30) {
            db.execSQL("CREATE TABLE IF NOT EXISTS sys_message("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "account_uid INTEGER NOT NULL, "
                    + "message_id INTEGER, "
                    + "server_time INTEGER, "
                    + "type INTEGER NOT NULL, "
                    + "send_type INTEGER NOT NULL, "
                    + "content TEXT, "
                    + "title TEXT, "
                    + "brief TEXT, "
                    + "preview_image_url TEXT, "
                    + "status INTEGER NOT NULL);");
            return;
        }

        // delete system messages that have no message id
        if (oldVersion < 40) {
            // Two deletes are needed because message_id = 0 never matches a NULL; rows with any
            // other id stay.
            db.delete("sys_message", "message_id IS NULL", null);
            db.delete("sys_message", "message_id = 0", null);
            return;
        }

        // no upgrades yet
    }

    /**
     * Both versions are ignored and every system message is lost.
     */
    public static void downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS sys_message;");
        db.execSQL("CREATE TABLE IF NOT EXISTS sys_message("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "account_uid INTEGER NOT NULL, "
                + "message_id INTEGER, "
                + "server_time INTEGER, "
                + "type INTEGER NOT NULL, "
                + "send_type INTEGER NOT NULL, "
                + "content TEXT, "
                + "title TEXT, "
                + "brief TEXT, "
                + "preview_image_url TEXT, "
                + "status INTEGER NOT NULL);");
    }

}
