/*
 * Defines the app's local SQLite schema through SQLiteOpenHelper: twelve tables of cached data
 * such as users, user lists, news, locations and private-message notifications, plus indexes on
 * them. Most tables key their rows by a server id combined with an entity id. An upgrade ignores
 * the old and new version numbers. It drops all twelve tables, deletes each file in the app cache
 * directory and rebuilds the schema through onCreate, so any upgrade discards all stored rows.
 */
package at.meldalin.quatscha.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.entities.User;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory cursor_factory, int version) {
        super(context, name, cursor_factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All statements share one try block, so the first failing statement skips every later
        // table and index. The error is only logged and does not propagate out of onCreate.
        try {
            db.execSQL("create TABLE locations (serverID INTEGER, locationId INTEGER, name TEXT, shortName TEXT, PRIMARY KEY (serverID, locationId))");
            db.execSQL("create TABLE languages (serverID INTEGER, ind INTEGER, name TEXT, abbreviation TEXT,PRIMARY KEY (serverID, abbreviation))");
            // The composite key holds one long value per pair of ids, for each session user on
            // each server; inserting the same four ids again conflicts.
            db.execSQL("create TABLE longvalues (serverID INTEGER, sessionUserId INTEGER, idOne INTEGER, idTwo BIGINT, value BIGINT, PRIMARY KEY (serverID, sessionUserId, idOne, idTwo))");
            db.execSQL(
                    "create TABLE news (" +
                            "_id integer primary key autoincrement," +
                            "serverID INTEGER, " +
                            "userID INTEGER, " +
                            "newsID INTEGER, " +
                            "statusFlag INTEGER, " +
                            "timestamp BIGINT, " +
                            "type INTEGER, " +
                            "title TEXT, " +
                            "message TEXT, " +
                            "contentImageType INTEGER, " +
                            "contentImageID INTEGER, " +
                            "actionType INTEGER, " +
                            "livecontentID INTEGER, " +
                            "classiccontentID INTEGER, " +
                            "surveyURL TEXT, " +
                            "blogURL TEXT, " +
                            "senderID INTEGER, " +
                            "rawString TEXT" +
                            ");"
            );
            // The sex and orientation defaults are built from enum ordinals, so reordering
            // User.Sex or User.SexualOrientation changes what stored numbers mean. The key
            // includes name, so the same userID with two names gives two rows.
            db.execSQL("create TABLE users (serverID INTEGER, userID INTEGER, name TEXT, nameAddon TEXT, imgID INTEGER DEFAULT -1, sex INTEGER DEFAULT " + User.Sex.Unknown.ordinal() + ", age INTEGER, locationID INTEGER DEFAULT -1, flags INTEGER, mottoOne TEXT, mottoTwo TEXT, loadLevel INTEGER, chatroomID INTEGER DEFAULT -1, chatroomName TEXT, orientation INTEGER DEFAULT " + User.SexualOrientation.Unknown.ordinal() + ", permission INTEGER DEFAULT 0, timestamp BIGINT, color INTEGER, PRIMARY KEY (serverID, userID, name))");
            db.execSQL("create TABLE user_details (serverID INTEGER, userID INTEGER, orderNr INTEGER, key TEXT, value TEXT, timestamp BIGINT, PRIMARY KEY (serverID, userID, orderNr))");
            db.execSQL("create TABLE user_details_loveat (serverID INTEGER, userID INTEGER, orderNr INTEGER, key TEXT, value TEXT, timestamp BIGINT, PRIMARY KEY (serverID, userID, orderNr))");
            db.execSQL("create TABLE qzcategories (serverID INTEGER, categoryId INTEGER, name TEXT, notify INTEGER, PRIMARY KEY (serverID, categoryId))");
            // Each user list is an ordered sequence addressed by listindex within (serverID,
            // sessionUserId, list).
            db.execSQL("create TABLE userlists (serverID INTEGER, sessionUserId INTEGER, list BIGINT, listindex INTEGER, userId INTEGER, userName TEXT, value INTEGER, PRIMARY KEY (serverID, sessionUserId, list, listindex))");
            db.execSQL("create TABLE serveruser(applicationid INTEGER, nickname TEXT, picid INTEGER, sex INTEGER, age INTEGER, pos INTEGER, cust INTEGER, loc INTEGER, PRIMARY KEY (applicationid, nickname))");
            // This table has no primary key, so identical rows can be stored more than once.
            db.execSQL("create TABLE notification_pm (receiver INTEGER, serverappid INTEGER, isgroup INTEGER, lastmessage TEXT, wearablestring TEXT, haspicmsg INTEGER, picmsgid INTEGER, picmsgurl TEXT, newmsgcount INTEGER, senderid INTEGER, sendername TEXT, senderpicid INTEGER, senderpicurl TEXT, sendersex INTEGER, groupid INTEGER, groupname TEXT, grouppicid INTEGER, grouppicurl TEXT)");
            db.execSQL("create TABLE aecategories (catid INTEGER, serverid INTEGER, title TEXT,text TEXT, flag INTEGER, PRIMARY KEY(catid, serverid))");
            // The indexes use IF NOT EXISTS while the tables do not, so running onCreate on a
            // database that already has the tables fails at the first create TABLE.
            db.execSQL("CREATE INDEX IF NOT EXISTS user_idx1 ON users(userID);");
            db.execSQL("CREATE INDEX IF NOT EXISTS user_idx2 ON users(serverID);");
            db.execSQL("CREATE INDEX IF NOT EXISTS userlist_idx1 ON userlists(userId);");
            db.execSQL("CREATE INDEX IF NOT EXISTS userlist_idx2 ON userlists(serverID);");
            db.execSQL("CREATE INDEX IF NOT EXISTS userlist_idx3 ON userlists(sessionUserId);");
            db.execSQL("CREATE INDEX IF NOT EXISTS language_idx1 ON languages(serverID)");
            db.execSQL("CREATE INDEX IF NOT EXISTS livecat_idx1 ON qzcategories(serverID)");
            db.execSQL("CREATE INDEX IF NOT EXISTS location_idx1 ON locations(serverID)");
            db.execSQL("CREATE INDEX IF NOT EXISTS news_idx1 ON news(serverID)");
        } catch (Exception e) {
            AppLog.error("createTable", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // drop tables
        try {
            // Every table created in onCreate must be dropped here, because onCreate's plain
            // CREATE TABLE fails on a leftover table; a new table needs a drop line here too.
            db.execSQL("DROP TABLE IF EXISTS locations");
            db.execSQL("DROP TABLE IF EXISTS languages");
            db.execSQL("DROP TABLE IF EXISTS longvalues");
            db.execSQL("DROP TABLE IF EXISTS news");
            db.execSQL("DROP TABLE IF EXISTS user_details");
            db.execSQL("DROP TABLE IF EXISTS user_details_loveat");
            db.execSQL("DROP TABLE IF EXISTS users");
            db.execSQL("DROP TABLE IF EXISTS qzcategories");
            db.execSQL("DROP TABLE IF EXISTS userlists");
            db.execSQL("DROP TABLE IF EXISTS serveruser");
            db.execSQL("DROP TABLE IF EXISTS notification_pm");
            db.execSQL("DROP TABLE IF EXISTS aecategories");
        } catch (Exception e) {
            AppLog.error("delDB", e);
        }

        try {
            // delete cache files
            try {
                // listFiles returns null when the directory cannot be listed, which throws here
                // and is logged as delFiles. File.delete reports most failures by returning false,
                // which is ignored, so the loop continues over the remaining files.
                for (File f : QuatschaApp.getAppContext().getCacheDir().listFiles()) {
                    try {
                        f.delete();
                    } catch (Exception e) {
                        AppLog.error("delFile", e);
                    }
                }
            } catch (Exception e) {
                AppLog.error("delFiles", e);
            }

            // create
            onCreate(db);
            AppLog.info("DB UPGRADE DONE " + oldVersion + " " + newVersion);
        } catch (Exception e) {
            AppLog.error("delDB", e);
        }
    }
}
