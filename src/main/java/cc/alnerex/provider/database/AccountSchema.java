/*
 * Defines and migrates the SQLite account table. createTable builds the current shape.
 * upgradeTable moves an existing table forward from oldVersion through a fixed sequence of
 * version-guarded steps, and recreateTable drops the table and builds it again. Each of the three
 * private arrays rebuilds the table in six statements, copying it through a temporary
 * account_backup table; upgradeTable uses them where columns must be removed or reset rather than
 * added. Several later steps read columns that earlier steps add, so the steps must keep their
 * order.
 */
package cc.alnerex.provider.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class AccountSchema implements TableContract {
    /**
     * This rebuild's new shape has no assist_status, so running it removes that column along with
     * any other column not listed. The backup must be filled before DROP TABLE account, or the
     * rows are lost.
     */
    private static final String[] accountPrefixSql = {
            "CREATE TEMPORARY TABLE account_backup(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uid INTEGER NOT NULL, nickname TEXT, photo_uri TEXT, photo_server_info TEXT, sync_time INTEGER, contacts_uploaded INTEGER DEFAULT 0, contact_prefix TEXT);",
            "INSERT INTO account_backup SELECT _id,account_uid,nickname,photo_uri,photo_server_info,sync_time,contacts_uploaded,contact_prefix FROM account;",
            "DROP TABLE account;",
            "CREATE TABLE IF NOT EXISTS account(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uid INTEGER NOT NULL, nickname TEXT, photo_uri TEXT, photo_server_info TEXT, sync_time INTEGER, contacts_uploaded INTEGER DEFAULT 0, contact_prefix TEXT);",
            "INSERT INTO account SELECT _id,account_uid,nickname,photo_uri,photo_server_info,sync_time,contacts_uploaded,contact_prefix FROM account_backup;",
            "DROP TABLE account_backup;"
    };

    /**
     * This rebuild keeps balance and the identity columns but writes 0, NULL and NULL into
     * contacts_uploaded, contacts_country_iso and contacts_country_prefix, resetting them on every
     * row. Its SELECT reads balance from account, so the column added by the step for versions
     * below 22 must exist first.
     */
    private static final String[] accountBalanceSql = {
            "CREATE TEMPORARY TABLE account_backup(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uid INTEGER NOT NULL, nickname TEXT, photo_uri TEXT, photo_server_info TEXT, sync_time INTEGER, contacts_uploaded INTEGER DEFAULT 0, contacts_country_iso TEXT, contacts_country_prefix TEXT, balance INTEGER NOT NULL DEFAULT 0);",
            "INSERT INTO account_backup SELECT _id,account_uid,nickname,photo_uri,photo_server_info,sync_time,0,NULL,NULL,balance FROM account;",
            "DROP TABLE account;",
            "CREATE TABLE IF NOT EXISTS account(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uid INTEGER NOT NULL, nickname TEXT, photo_uri TEXT, photo_server_info TEXT, sync_time INTEGER, contacts_uploaded INTEGER DEFAULT 0, contacts_country_iso TEXT, contacts_country_prefix TEXT, balance INTEGER NOT NULL DEFAULT 0);",
            "INSERT INTO account SELECT _id,account_uid,nickname,photo_uri,photo_server_info,sync_time,0,NULL,NULL,balance FROM account_backup;",
            "DROP TABLE account_backup;"
    };

    /**
     * This rebuild produces the same fourteen columns that createTable declares. Its SELECT names
     * on_board_option, contact_name, contact_photo_uri, contact_lookup_uri and
     * sync_sys_message_time, so the steps guarded by 25, 29 and 30 must already have added them.
     */
    private static final String[] accountContactSql = {
            "CREATE TEMPORARY TABLE account_backup(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uid INTEGER NOT NULL, nickname TEXT, photo_uri TEXT, contact_name TEXT, contact_photo_uri TEXT, contact_lookup_uri TEXT, sync_time INTEGER, sync_sys_message_time INTEGER DEFAULT 0, contacts_uploaded INTEGER DEFAULT 0, on_board_option INTEGER DEFAULT 0, contacts_country_iso TEXT, contacts_country_prefix TEXT, balance INTEGER NOT NULL DEFAULT 0);",
            "INSERT INTO account_backup SELECT _id, account_uid, nickname, photo_uri, contact_name, contact_photo_uri, contact_lookup_uri, sync_time, sync_sys_message_time, contacts_uploaded, on_board_option, contacts_country_iso, contacts_country_prefix, balance FROM account;",
            "DROP TABLE account;",
            "CREATE TABLE IF NOT EXISTS account(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uid INTEGER NOT NULL, nickname TEXT, photo_uri TEXT, contact_name TEXT, contact_photo_uri TEXT, contact_lookup_uri TEXT, sync_time INTEGER, sync_sys_message_time INTEGER DEFAULT 0, contacts_uploaded INTEGER DEFAULT 0, on_board_option INTEGER DEFAULT 0, contacts_country_iso TEXT, contacts_country_prefix TEXT, balance INTEGER NOT NULL DEFAULT 0);",
            "INSERT INTO account SELECT _id, account_uid, nickname, photo_uri, contact_name, contact_photo_uri, contact_lookup_uri, sync_time, sync_sys_message_time, contacts_uploaded, on_board_option, contacts_country_iso, contacts_country_prefix, balance FROM account_backup;",
            "DROP TABLE account_backup;"
    };

    /**
     * Because of IF NOT EXISTS this does nothing when the table already exists, even if that table
     * has an older shape.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS account(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uid INTEGER NOT NULL, nickname TEXT, photo_uri TEXT, contact_name TEXT, contact_photo_uri TEXT, contact_lookup_uri TEXT, sync_time INTEGER, sync_sys_message_time INTEGER DEFAULT 0, contacts_uploaded INTEGER DEFAULT 0, on_board_option INTEGER DEFAULT 0, contacts_country_iso TEXT, contacts_country_prefix TEXT, balance INTEGER NOT NULL DEFAULT 0);");
    }

    /**
     * Each block runs when oldVersion is below its threshold, and the blocks run in ascending
     * order. An upgrade from 28 therefore runs the blocks guarded by 29, 30, 31 and 40 in turn,
     * while newer installs skip the older steps.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables older than 15 are replaced with the current shape and their rows are dropped. The
        // return skips every later step, which would otherwise try to add columns the new table
        // already has.
        if (oldVersion < 15) {
            db.execSQL("DROP TABLE IF EXISTS account;");
            db.execSQL("CREATE TABLE IF NOT EXISTS account(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uid INTEGER NOT NULL, nickname TEXT, photo_uri TEXT, contact_name TEXT, contact_photo_uri TEXT, contact_lookup_uri TEXT, sync_time INTEGER, sync_sys_message_time INTEGER DEFAULT 0, contacts_uploaded INTEGER DEFAULT 0, on_board_option INTEGER DEFAULT 0, contacts_country_iso TEXT, contacts_country_prefix TEXT, balance INTEGER NOT NULL DEFAULT 0);");
            return;
        }

        if (oldVersion < 16) {
            db.execSQL("ALTER TABLE account ADD COLUMN assist_status INTEGER DEFAULT 0;");
        }

        // Sets every positive assist_status back to 0; rows holding 0 or NULL do not match the
        // filter.
        if (oldVersion < 17) {
            ContentValues values = new ContentValues();
            values.put("assist_status", Integer.valueOf(0));
            db.update("account", values, "assist_status>0", null);
        }

        if (oldVersion < 18) {
            for (String sql : accountPrefixSql) {
                db.execSQL(sql);
            }
        }

        // The DEFAULT 0 is what lets SQLite add a NOT NULL column to a table that already has
        // rows; each existing row gets 0.
        if (oldVersion < 22) {
            db.execSQL("ALTER TABLE account ADD COLUMN balance INTEGER NOT NULL DEFAULT 0;");
        }

        if (oldVersion < 23) {
            for (String sql : accountBalanceSql) {
                db.execSQL(sql);
            }
        }

        if (oldVersion < 25) {
            db.execSQL("ALTER TABLE account ADD COLUMN on_board_option INTEGER DEFAULT 0;");
        }

        if (oldVersion < 29) {
            String[] sqls = {
                    "ALTER TABLE account ADD COLUMN contact_name TEXT;",
                    "ALTER TABLE account ADD COLUMN contact_photo_uri TEXT;",
                    "ALTER TABLE account ADD COLUMN contact_lookup_uri TEXT;"
            };

            for (String sql : sqls) {
                db.execSQL(sql);
            }

            // Once the contact columns exist, the upload flag and both country fields are cleared
            // on every row, since the null where clause matches all rows.
            ContentValues values = new ContentValues();
            values.put("contacts_uploaded", Integer.valueOf(0));
            values.put("contacts_country_iso", (String) null);
            values.put("contacts_country_prefix", (String) null);

            db.update("account", values, null, null);
        }

        if (oldVersion < 30) {
            db.execSQL("ALTER TABLE account ADD COLUMN sync_sys_message_time INTEGER DEFAULT 0;");
        }

        if (oldVersion < 31) {
            for (String sql : accountContactSql) {
                db.execSQL(sql);
            }
        }

        // Zeroes sync_sys_message_time on every row, so a table at any version from 15 to 39 ends
        // up with it at 0.
        if (oldVersion < 40) {
            db.execSQL("UPDATE account SET sync_sys_message_time = 0;");
        }
    }

    public static void recreateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS account;");

        createTable(db);
    }
}
