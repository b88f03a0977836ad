/*
 * Defines the session table and moves it between schema versions. createTable builds it for a new
 * database, upgradeTable picks one step from the old version, and downgradeTable always leaves it
 * empty. The same column list appears in all four statements and must stay identical, because
 * recreateTable copies rows with SELECT * into the freshly built table.
 */
package cc.alnerex.provider.database;

import android.database.sqlite.SQLiteDatabase;

public class SessionSchema implements TableContract {

    /**
     * IF NOT EXISTS makes this a no-op when a session table is already present, whatever its
     * columns.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS session("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "account_uid INTEGER NOT NULL, "
                + "session_id TEXT NOT NULL, "
                + "meetup_id TEXT, "
                + "rep_id TEXT, "
                + "creator TEXT NOT NULL, "
                + "members TEXT, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "flag INTEGER NOT NULL DEFAULT 0, "
                + "create_time INTEGER, "
                + "scheduled_time INTEGER, "
                + "start_time INTEGER, "
                + "end_time INTEGER, "
                + "channel INTEGER NOT NULL DEFAULT 0);");
    }

    /**
     * Only the first matching branch runs, each ending in return. Below 15 the table is dropped
     * and rebuilt with no rows, from 15 to 19 it is rebuilt with its rows kept, and from 20 on
     * nothing changes. For example, oldVersion 12 loses every session while 17 keeps them.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 15) {
            db.execSQL("DROP TABLE IF EXISTS session;");
            db.execSQL("CREATE TABLE IF NOT EXISTS session("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "account_uid INTEGER NOT NULL, "
                    + "session_id TEXT NOT NULL, "
                    + "meetup_id TEXT, "
                    + "rep_id TEXT, "
                    + "creator TEXT NOT NULL, "
                    + "members TEXT, "
                    + "status INTEGER NOT NULL DEFAULT 0, "
                    + "flag INTEGER NOT NULL DEFAULT 0, "
                    + "create_time INTEGER, "
                    + "scheduled_time INTEGER, "
                    + "start_time INTEGER, "
                    + "end_time INTEGER, "
                    + "channel INTEGER NOT NULL DEFAULT 0);");
            return;
        }

        if (oldVersion < 20) {
            recreateTable(db);
            return;
        }

        // no upgrades yet
    }

    // rebuilds the session table and copies the existing rows back into it
    private static void recreateTable(SQLiteDatabase db) {
        // Renaming first keeps the old rows under session_backup while the new table takes the
        // name session. The copy needs the backup to have the same number of columns in the same
        // order, or the INSERT fails. Since execSQL throws on error, the loop stops there and the
        // backup is dropped only after a successful copy.
        final String SQL_RENAME = "ALTER TABLE session RENAME TO session_backup;";
        final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS session("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "account_uid INTEGER NOT NULL, "
                + "session_id TEXT NOT NULL, "
                + "meetup_id TEXT, "
                + "rep_id TEXT, "
                + "creator TEXT NOT NULL, "
                + "members TEXT, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "flag INTEGER NOT NULL DEFAULT 0, "
                + "create_time INTEGER, "
                + "scheduled_time INTEGER, "
                + "start_time INTEGER, "
                + "end_time INTEGER, "
                + "channel INTEGER NOT NULL DEFAULT 0);";
        final String SQL_INSERT = "INSERT INTO session SELECT * FROM session_backup;";
        final String SQL_DROP = "DROP TABLE IF EXISTS session_backup;";

        String[] sqlStatements = {SQL_RENAME, SQL_CREATE, SQL_INSERT, SQL_DROP};
        for (String sqlStatement : sqlStatements) {
            db.execSQL(sqlStatement);
        }
    }

    /**
     * Both versions are ignored, so any session rows are lost whatever the version gap.
     */
    public static void downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS session;");
        db.execSQL("CREATE TABLE IF NOT EXISTS session("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "account_uid INTEGER NOT NULL, "
                + "session_id TEXT NOT NULL, "
                + "meetup_id TEXT, "
                + "rep_id TEXT, "
                + "creator TEXT NOT NULL, "
                + "members TEXT, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "flag INTEGER NOT NULL DEFAULT 0, "
                + "create_time INTEGER, "
                + "scheduled_time INTEGER, "
                + "start_time INTEGER, "
                + "end_time INTEGER, "
                + "channel INTEGER NOT NULL DEFAULT 0);");
    }

}
