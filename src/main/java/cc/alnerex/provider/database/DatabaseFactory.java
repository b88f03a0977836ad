/*
 * Keeps one process-wide DatabaseHelper and hands out its writable database. initialize must run
 * before getDatabase.
 */
package cc.alnerex.provider.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseFactory {
    private static DatabaseHelper helper;

    /**
     * Calls after the first keep the existing helper and ignore their context.
     */
    public static synchronized void initialize(Context context) {
        if (helper == null) {
            helper = new DatabaseHelper(context);
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("DatabaseFactory is not initialized.");
        }

        return helper.getWritableDatabase();
    }
}
