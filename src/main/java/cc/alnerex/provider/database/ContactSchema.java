/*
 * Creates the contact table and, for databases older than version 40, drops and rebuilds it, so no
 * contact rows survive that upgrade. recreateTable does the same regardless of version.
 */
package cc.alnerex.provider.database;

import android.database.sqlite.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactSchema implements TableContract {
    @SuppressWarnings("unused")
    private static final Logger logger = LoggerFactory.getLogger(ContactSchema.class);

    /**
     * UNIQUE(account_uid, phone) lets each account hold a given phone number only once; a plain
     * insert of a duplicate pair fails.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS contact(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uid INTEGER NOT NULL, sys_data_id INTEGER, phone TEXT NOT NULL, contact_name TEXT, phonetic_name TEXT, contact_pinyin TEXT, nick_pinyin TEXT, contact_photo_uri TEXT, country_iso TEXT, nickname TEXT, user_photo_uri TEXT, contact_lookup_uri TEXT, registered INTEGER DEFAULT -1, invited INTEGER DEFAULT 0, uid INTEGER,  UNIQUE(account_uid, phone));");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 40) {
            db.execSQL("DROP TABLE IF EXISTS contact;");
            createTable(db);
        }
    }

    public static void recreateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS contact;");

        createTable(db);
    }
}
