/*
 * Creates and migrates the app's SQLite database so it stays at DATABASE_VERSION. A new file gets
 * all seven tables. A raised version passes the old and new versions to each table's upgrade step,
 * and a lowered one rebuilds every table. Tables are always handled first, in one fixed order, and
 * the six triggers come last, since each trigger names a table in its ON clause. The triggers push
 * meetup.last_event_time forward on session, message and system message activity, and they mirror
 * each session as a type 99 message row.
 */
package cc.alnerex.provider.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final Logger log = LoggerFactory.getLogger(DatabaseHelper.class);

    /**
     * Raising this runs onUpgrade on existing databases. Lowering it runs onDowngrade, which
     * drops and recreates every table, leaving all of them empty.
     */
    private static final int DATABASE_VERSION = 41;

    /**
     * Binds the helper to a file named alnerex.db with the default cursor factory; the version
     * given here decides whether onCreate, onUpgrade or onDowngrade runs when the database is
     * opened.
     */
    public DatabaseHelper(Context context) {
        super(context, "alnerex.db", null, DATABASE_VERSION);
    }

    /**
     * CREATE TRIGGER is used without IF NOT EXISTS, so each caller must drop any same-named
     * trigger first or this throws.
     */
    private void createTriggers(SQLiteDatabase dbcon) {
        // The type 99 message row stores session_id in body, which the end trigger below matches
        // on. SQLite's multi-argument Max is NULL if either time is NULL, so a session inserted
        // with no end_time leaves the meetup unchanged. With create_time 1000 and end_time 1500,
        // the meetup moves to 1500 only if its time was lower.
        String triggerSql = "CREATE TRIGGER SESSION_INSERT_TRIGGER "
                + "AFTER INSERT ON session "
                + "BEGIN "
                + "UPDATE meetup SET last_event_time = Max(new.create_time, new.end_time) "
                + "WHERE meetup_id = new.meetup_id AND last_event_time < Max(new.create_time, new.end_time); "
                + "INSERT INTO message(meetup_id, rep_id, server_time, sender, type, account_uid, body, status) "
                + "VALUES(new.meetup_id, new.rep_id, new.create_time, 0, 99, new.account_uid, new.session_id, new.status); "
                + "END;";
        dbcon.execSQL(triggerSql);
        log.debug(triggerSql);

        // when ending a session, we do 2 things:
        // 1. update meetup last_event_time to session end time
        // 2. update message status to ended (-1)
        triggerSql = "CREATE TRIGGER SESSION_END_TRIGGER "
                + "AFTER UPDATE OF end_time ON session "
                + "WHEN new.status = -1 "
                + "BEGIN "
                + "UPDATE meetup SET last_event_time = new.end_time "
                + "WHERE meetup_id = new.meetup_id "
                + "AND last_event_time < new.end_time; "
                + "UPDATE message SET status = -1 "
                + "WHERE meetup_id = new.meetup_id AND type = 99 "
                + "AND body = new.session_id; "
                + "END;";
        // Only an end_time update made while the new status is -1 fires this, and it touches only
        // the type 99 row the insert trigger wrote for this session.
        dbcon.execSQL(triggerSql);
        log.debug(triggerSql);

        // Type 99 rows come from the session trigger, which has already moved the meetup. A NULL
        // message_id also skips this trigger, since NULL <> 0 is not true.
        triggerSql = "CREATE TRIGGER MESSAGE_INSERT_TRIGGER "
                + "AFTER INSERT ON message "
                + "WHEN new.type <> 99 AND new.message_id <> 0 "
                + "BEGIN "
                + "UPDATE meetup SET last_event_time = new.server_time "
                + "WHERE meetup_id = new.meetup_id "
                + "AND last_event_time < new.server_time; "
                + "END;";
        dbcon.execSQL(triggerSql);
        log.debug(triggerSql);

        // Fires whenever server_time is named in an UPDATE, even if its value is unchanged; the <
        // check keeps the meetup time from moving backwards.
        triggerSql = "CREATE TRIGGER MESSAGE_UPDATE_TRIGGER "
                + "AFTER UPDATE OF server_time ON message "
                + "WHEN new.type <> 99 AND "
                + "new.message_id <> 0 AND new.session_id is NULL " // ignore session messages
                + "BEGIN "
                + "UPDATE meetup SET last_event_time = new.server_time "
                + "WHERE meetup_id = new.meetup_id "
                + "AND last_event_time < new.server_time; "
                + "END;";
        dbcon.execSQL(triggerSql);
        log.debug(triggerSql);

        // Every system message advances just this one meetup, identified by a fixed meetup_id, and
        // only when its server_time is later.
        triggerSql = "CREATE TRIGGER SYS_MESSAGE_INSERT_TRIGGER "
                + "AFTER INSERT ON sys_message "
                + "BEGIN "
                + "UPDATE meetup SET last_event_time = new.server_time "
                + "WHERE meetup_id = 'alnerexCare::1000:+15555550100' "
                + "AND last_event_time < new.server_time; "
                + "END;";
        dbcon.execSQL(triggerSql);
        log.debug(triggerSql);

        // when last_event_time changes on a meetup with status 1,
        // reset the meetup status to 0
        triggerSql = "CREATE TRIGGER LAST_EVENT_TIME_UPDATE_TRIGGER "
                + "AFTER UPDATE OF last_event_time ON meetup "
                + "WHEN old.status = 1 "
                + "BEGIN "
                + "UPDATE meetup SET status = 0 WHERE _id = new._id; "
                + "END;";
        // Setting only status does not refire this trigger. Updates made by the triggers above
        // count too, so a status 1 meetup that gets a newer event falls back to 0.
        dbcon.execSQL(triggerSql);
        log.debug(triggerSql);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        log.debug("onCreate " + db.getPath());
        AccountSchema.createTable(db);
        MeetupSchema.createTable(db);
        FollowerSchema.createTable(db);
        SessionSchema.createTable(db);
        MessageSchema.createTable(db);
        SysMessageSchema.createTable(db);
        ContactSchema.createTable(db);

        // Records the version that the next open compares against to choose onUpgrade or
        // onDowngrade.
        db.setVersion(DATABASE_VERSION);

        createTriggers(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AccountSchema.recreateTable(db, oldVersion, newVersion);
        MeetupSchema.recreateTable(db, oldVersion, newVersion);
        FollowerSchema.recreateTable(db, oldVersion, newVersion);
        // Each table is dropped and rebuilt with no rows (session and sys_message through their
        // own downgradeTable).
        SessionSchema.downgradeTable(db, oldVersion, newVersion);
        MessageSchema.recreateTable(db, oldVersion, newVersion);
        SysMessageSchema.downgradeTable(db, oldVersion, newVersion);
        ContactSchema.recreateTable(db, oldVersion, newVersion);

        // Dropped before rebuilding so that createTriggers meets no same-named trigger.
        db.execSQL("DROP TRIGGER IF EXISTS SESSION_INSERT_TRIGGER");
        db.execSQL("DROP TRIGGER IF EXISTS SESSION_END_TRIGGER");
        db.execSQL("DROP TRIGGER IF EXISTS MESSAGE_INSERT_TRIGGER");
        db.execSQL("DROP TRIGGER IF EXISTS MESSAGE_UPDATE_TRIGGER");
        db.execSQL("DROP TRIGGER IF EXISTS SYS_MESSAGE_INSERT_TRIGGER");
        db.execSQL("DROP TRIGGER IF EXISTS LAST_EVENT_TIME_UPDATE_TRIGGER");
        createTriggers(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
        log.info("Upgrading database from version " + oldVersion + " to " + currentVersion);

        // Each table decides from the two versions what to change. Going from 35 to 41, for
        // example, leaves session alone but deletes sys_message rows without a message id.
        AccountSchema.upgradeTable(db, oldVersion, currentVersion);
        MeetupSchema.upgradeTable(db, oldVersion, currentVersion);
        FollowerSchema.upgradeTable(db, oldVersion, currentVersion);
        SessionSchema.upgradeTable(db, oldVersion, currentVersion);
        MessageSchema.upgradeTable(db, oldVersion, currentVersion);
        SysMessageSchema.upgradeTable(db, oldVersion, currentVersion);
        ContactSchema.upgradeTable(db, oldVersion, currentVersion);

        // all triggers are dropped and re-created here
        db.execSQL("DROP TRIGGER IF EXISTS SESSION_INSERT_TRIGGER");
        db.execSQL("DROP TRIGGER IF EXISTS SESSION_END_TRIGGER");
        db.execSQL("DROP TRIGGER IF EXISTS MESSAGE_INSERT_TRIGGER");
        db.execSQL("DROP TRIGGER IF EXISTS MESSAGE_UPDATE_TRIGGER");
        db.execSQL("DROP TRIGGER IF EXISTS SYS_MESSAGE_INSERT_TRIGGER");
        db.execSQL("DROP TRIGGER IF EXISTS LAST_EVENT_TIME_UPDATE_TRIGGER");
        createTriggers(db);
    }

}
