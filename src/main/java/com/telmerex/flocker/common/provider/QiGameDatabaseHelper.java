/*
 * Builds and migrates the SQLite file qigamelock.db at schema version 7 through SQLiteOpenHelper,
 * which calls onCreate for a new file and onUpgrade when the stored version is lower. onCreate
 * lays down every table and index, fills the city table from a bundled XML resource and may seed
 * one settings row. onUpgrade takes one of two paths. Below version 4 it runs onCreate, copies
 * rows out of the legacy tables and drops them; from 4 to 6 it adds only the later pieces. Two
 * static helpers define the qrcode_history and settings tables for both paths, and the stored
 * Context serves resource and preference reads.
 */
package com.telmerex.flocker.common.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.qigame.lock.funnylocker.R;
import com.telmerex.flocker.common.LockerSettings;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

final class QiGameDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Kept from the constructor so onCreate can open the city XML resource and
     * copyPreferencesToSettings can open the default preferences file.
     */
    private Context context;

    /**
     * A null cursor factory selects the platform's default cursors; raising the version argument
     * above 7 is what would make SQLiteOpenHelper call onUpgrade again on existing files.
     */
    public QiGameDatabaseHelper(final Context context) {
        super(context, "qigamelock.db", null, 7);
        this.context = context;
    }

    /**
     * Initial database.
     */
    @Override
    public final void onCreate(final SQLiteDatabase db) {
        // Runs for a brand-new file and again from onUpgrade for files older than version 4.
        // Tables use IF NOT EXISTS, but each CREATE INDEX has no such guard and throws if that
        // index name is already present.
        Log.i("FLocker.Database", "Creating database ...");

        // Each INTEGER PRIMARY KEY _id is the SQLite rowid, so inserting NULL there, as the
        // upgrade copies do, assigns the next free id.
        db.execSQL("CREATE TABLE if NOT EXISTS res (_id INTEGER PRIMARY KEY, scene_id INTEGER DEFAULT 0, img_version INTEGER DEFAULT 0, media_version INTEGER DEFAULT 0, anim_version INTEGER DEFAULT 0, script_version INTEGER DEFAULT 0, res_version INTEGER DEFAULT 0, update_res INTEGER DEFAULT 0, size INTEGER DEFAULT 0 )");
        db.execSQL("CREATE INDEX res_scene_id ON res (scene_id)");

        db.execSQL("CREATE TABLE if NOT EXISTS role (_id INTEGER PRIMARY KEY, role_id INTEGER DEFAULT 0, name TEXT, res_name TEXT, scene_list TEXT, can_use INTEGER DEFAULT 0, description TEXT, icon TEXT )");
        db.execSQL("CREATE INDEX role_role_id ON role (role_id)");
        db.execSQL("CREATE INDEX role_can_use ON role (can_use)");

        db.execSQL("CREATE TABLE if NOT EXISTS scene (_id INTEGER PRIMARY KEY, scene_id INTEGER DEFAULT 0, name TEXT, name_en TEXT, icon TEXT, icon_url TEXT, path TEXT, cur_version INTEGER DEFAULT 0, new_version INTEGER DEFAULT 0, update_scene INTEGER DEFAULT 0, new_scene INTEGER DEFAULT 0, res_loading INTEGER DEFAULT 0, res_error INTEGER DEFAULT 0, res_state INTEGER DEFAULT 0, can_use INTEGER DEFAULT 0, last_version INTEGER DEFAULT 0 )");
        db.execSQL("CREATE INDEX scene_scene_id ON scene (scene_id)");

        db.execSQL("CREATE TABLE if NOT EXISTS scenery (_id INTEGER PRIMARY KEY, sdurlkey TEXT, json TEXT )");
        db.execSQL("CREATE INDEX scenery_sd_url ON scenery (sdurlkey)");

        // Unlike the other defaulted columns, position falls back to 1, not 0, when an insert
        // leaves it out.
        db.execSQL("CREATE TABLE if NOT EXISTS ad (_id INTEGER PRIMARY KEY, ad_id INTEGER DEFAULT 0, ad_name TEXT, position INTEGER DEFAULT 1, image_neturl TEXT, image_sdurl TEXT, action INTEGER DEFAULT 0, action_params TEXT, create_time INTEGER DEFAULT 0 )");
        db.execSQL("CREATE INDEX ad_ad_id ON ad (ad_id)");
        db.execSQL("CREATE INDEX ad_postion ON ad (position)");

        // version and app_position are built in here; files upgraded from 4, 5 or 6 get them by
        // ALTER TABLE in onUpgrade instead.
        db.execSQL("CREATE TABLE if NOT EXISTS app (_id INTEGER PRIMARY KEY, name TEXT, class_name TEXT, package_name TEXT, version TEXT, app_position INTEGER )");

        db.execSQL("CREATE TABLE if NOT EXISTS feedback (_id INTEGER PRIMARY KEY, msg_id INTEGER DEFAULT 0, feedback_content TEXT, reply_content TEXT, feedback_time INTEGER DEFAULT 0, reply_time INTEGER DEFAULT 0, reply_status INTEGER DEFAULT 0 )");
        db.execSQL("CREATE INDEX feedback_msg_id ON feedback (msg_id)");
        db.execSQL("CREATE INDEX feedback_reply_status ON feedback (reply_status)");

        db.execSQL("CREATE TABLE if NOT EXISTS element (_id INTEGER PRIMARY KEY, obj_type INTEGER DEFAULT 0, obj_id INTEGER DEFAULT 0, scene_id INTEGER DEFAULT 0, content TEXT )");
        db.execSQL("CREATE INDEX element_scene_id ON element (scene_id)");

        db.execSQL("CREATE TABLE if NOT EXISTS message (_id INTEGER PRIMARY KEY, msg_id INTEGER DEFAULT 0, title TEXT, content TEXT, action INTEGER DEFAULT 0, action_params TEXT, createtime INTEGER DEFAULT 0 )");
        db.execSQL("CREATE INDEX message_msg_id ON message (msg_id)");

        // code, parent_code and level have INTEGER affinity, so the numeric text the XML loader
        // puts into them is stored as integers.
        db.execSQL("CREATE TABLE if NOT EXISTS city (_id INTEGER PRIMARY KEY, name TEXT, code INTEGER, parent_code INTEGER, quan_pinyin_num TEXT, quan_pinyin TEXT, title_pinyin TEXT, province TEXT, level INTEGER, baidu_name TEXT )");

        db.execSQL("CREATE TABLE if NOT EXISTS saying (_id INTEGER PRIMARY KEY, word TEXT, type INTEGER, num INTEGER )");

        createQrcodeHistoryTable(db);
        createSettingsTable(db);

        // Matches the statement in onUpgrade's version-7 step, so new and upgraded files end with
        // the same newpopapp columns.
        db.execSQL("CREATE TABLE if NOT EXISTS newpopapp (_id INTEGER PRIMARY KEY, app_id INTEGER, app_pos INTEGER, app_name TEXT, app_description TEXT, app_status INTEGER, app_time INTEGER, app_size TEXT, app_package TEXT, app_version_name TEXT, app_version_code INTEGER, app_update_info TEXT, app_remark TEXT, app_reason TEXT, app_detail TEXT, app_type INTEGER, app_in_use INTEGER, app_url TEXT, appicon_url TEXT, appscreen_url TEXT )");

        // insert cities
        final XmlResourceParser parser = context.getResources().getXml(R.xml.qigame_city_list);
        // A parse or read error ends the loop; cities inserted before it stay in the table and the
        // rest are skipped.
        try {
            // One ContentValues is reused for every city and cleared before each fill, so no
            // column carries over from the previous row.
            final ContentValues values = new ContentValues();
            // Only START_TAG events named city produce rows; other tags, text and end tags are
            // passed over until END_DOCUMENT.
            int event = parser.getEventType();
            while (event != XmlResourceParser.END_DOCUMENT) {
                if (event == XmlResourceParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("city")) {
                        values.clear();
                        // Attributes are read by position, not by name: index 0 is never read and
                        // indexes 1 to 9 fill the nine columns in the order written here, so
                        // reordering attributes in the resource would put values in the wrong
                        // columns.
                        values.put("province", parser.getAttributeValue(1));
                        values.put("name", parser.getAttributeValue(2));
                        values.put("code", parser.getAttributeValue(3));
                        values.put("parent_code", parser.getAttributeValue(4));
                        values.put("quan_pinyin", parser.getAttributeValue(5));
                        values.put("quan_pinyin_num", parser.getAttributeValue(6));
                        values.put("title_pinyin", parser.getAttributeValue(7));
                        values.put("level", parser.getAttributeValue(8));
                        values.put("baidu_name", parser.getAttributeValue(9));
                        // insert returns -1 instead of throwing when SQLite rejects a row, and
                        // that result is not checked, so a rejected city is simply absent.
                        db.insert("city", "_id", values);
                    }
                }
                // Advancing at the end of every pass is what lets the loop reach END_DOCUMENT.
                event = parser.next();
            }
        } catch (XmlPullParserException ignore) {
        } catch (IOException ignore) {
        }
        // Reached after normal completion and after a swallowed parse error alike, so the resource
        // is released in both cases.
        parser.close();

        db.execSQL("CREATE TABLE if NOT EXISTS popapp (_id INTEGER PRIMARY KEY, text TEXT, appid INTEGER, apppos INTEGER, num INTEGER )");
        // The settings table is still empty here, so its unique name index cannot reject this
        // seeded row.
        if (LockerSettings.pulldownMenuListEnabled) {
            ContentValues values = new ContentValues(2);
            values.put("name", "prefs_pulldown_menu_list");
            values.put("value", LockerSettings.pulldownMenuListValue);
            db.insert("settings", "_id", values);
        }
    }

    /**
     * Upgrade database.
     */
    @Override
    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // newVersion is only logged; which steps run is decided by oldVersion alone.
        Log.i("FLocker.Database", "Upgrading database from version " + oldVersion + " to " + newVersion + " ...");
        // The 4-to-6 branch is skipped on this path because onCreate already builds newpopapp and
        // the app columns that branch would add.
        if (oldVersion < 4) {
            // Must come first, since every INSERT ... SELECT below needs its target table to
            // exist.
            onCreate(db);
            // Each copy lists source columns in the target's column order and passes NULL for _id;
            // for example senceId lands in scene_id. Copies outside a try throw out of onUpgrade
            // when their source table is missing.
            db.execSQL("INSERT INTO element SELECT NULL, objtype, objid, senceId, content FROM TabSetElementNew");
            try {
                // Only name, class_name and package_name are filled, so copied rows leave version
                // and app_position NULL.
                db.execSQL("INSERT INTO app (_id, name, class_name, package_name) SELECT NULL, apkname, classname, packetname FROM TabFastStartApk");
            } catch (Exception e) {
                // this table not exist or nothing to insert.
            }
            // totalSize from the old table becomes size.
            db.execSQL("INSERT INTO res SELECT NULL, sceneId, imgVersion, mediaVersion, animVersion, scriptVersion, resVersion, updateRes, totalSize FROM LOCK_TABLE_RES");
            db.execSQL("INSERT INTO role SELECT NULL, id, roleName, resName, sceneList, canUse, characterization, roleIcon FROM LOCK_TABLE_ROLE");
            db.execSQL("INSERT INTO saying SELECT NULL, word, type, num FROM goodword");
            db.execSQL("INSERT INTO scene SELECT NULL, sceneId, sceneName, sceneEnglishName, icon, iconDownLoadAddress, scenePath, curSceneVersion, newSceneVersion, updateScene, newScene, resLoading, resError, resState, canUsed, lastSceneVersion FROM LOCK_TABLE_SCENE");
            try {
                // A failed copy leaves scenery empty and the upgrade carries on.
                db.execSQL("INSERT INTO scenery SELECT NULL, sdurlkey, json FROM LOCK_TABLE_SCENERY");
            } catch (Exception e) {
                // table may not exist, ignore
            }
            // Drops follow all copies. TabAD, debugcity2, TabFeedBack and TabSystemMsg are dropped
            // with no copy, so their rows do not carry over; IF EXISTS keeps an absent table from
            // failing the step.
            db.execSQL("DROP TABLE IF EXISTS TabAD;");
            db.execSQL("DROP TABLE IF EXISTS debugcity2;");
            db.execSQL("DROP TABLE IF EXISTS TabSetElementNew;");
            db.execSQL("DROP TABLE IF EXISTS TabFastStartApk;");
            db.execSQL("DROP TABLE IF EXISTS TabFeedBack;");
            db.execSQL("DROP TABLE IF EXISTS TabSystemMsg;");
            db.execSQL("DROP TABLE IF EXISTS LOCK_TABLE_RES;");
            db.execSQL("DROP TABLE IF EXISTS LOCK_TABLE_ROLE;");
            db.execSQL("DROP TABLE IF EXISTS goodword;");
            db.execSQL("DROP TABLE IF EXISTS LOCK_TABLE_SCENE;");
            db.execSQL("DROP TABLE IF EXISTS LOCK_TABLE_SCENERY;");
        } else {
            // Steps are cumulative: a file at version 4 runs both blocks, while one at 5 or 6 runs
            // only the version-7 block.
            if (oldVersion < 5) {
                createQrcodeHistoryTable(db);
                createSettingsTable(db);
                // Must follow createSettingsTable, since it inserts into settings.
                copyPreferencesToSettings(db);
            }
            if (oldVersion < 7) {
                db.execSQL("CREATE TABLE if NOT EXISTS newpopapp (_id INTEGER PRIMARY KEY, app_id INTEGER, app_pos INTEGER, app_name TEXT, app_description TEXT, app_status INTEGER, app_time INTEGER, app_size TEXT, app_package TEXT, app_version_name TEXT, app_version_code INTEGER, app_update_info TEXT, app_remark TEXT, app_reason TEXT, app_detail TEXT, app_type INTEGER, app_in_use INTEGER, app_url TEXT, appicon_url TEXT, appscreen_url TEXT )");
                // ALTER TABLE fails if the column already exists, which is why the pre-4 path,
                // whose onCreate made these columns, never reaches here.
                db.execSQL("ALTER TABLE app ADD COLUMN version TEXT ");
                db.execSQL("ALTER TABLE app ADD COLUMN app_position INTEGER ");
            }
        }
    }

    /**
     * Shared by onCreate and the version-5 step; the unique index on text rejects a second row
     * with the same text.
     */
    private static void createQrcodeHistoryTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE if NOT EXISTS qrcode_history (_id INTEGER PRIMARY KEY, text TEXT, format TEXT, display TEXT, timestamp INTEGER, details TEXT )");
        db.execSQL("CREATE UNIQUE INDEX qrcode_history_text ON qrcode_history (text)");
    }

    /**
     * The unique index on name allows at most one row per name, so inserting a name already
     * present fails.
     */
    private static void createSettingsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE if NOT EXISTS settings (_id INTEGER PRIMARY KEY, name TEXT, value TEXT )");
        db.execSQL("CREATE UNIQUE INDEX settings_name ON settings (name)");
    }

    private void copyPreferencesToSettings(SQLiteDatabase db) {
        // packageName + "_preferences" is the file the default shared preferences use, so this
        // reads the same store as PreferenceManager.getDefaultSharedPreferences.
        SharedPreferences preferences = context.getSharedPreferences(
                context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        Map<String,?> keyValues = preferences.getAll();
        // An empty preferences file writes nothing.
        if (keyValues != null && keyValues.size() > 0) {
            ContentValues values = new ContentValues();
            Set<String> keys = keyValues.keySet();
            for (String key : keys) {
                values.put("name", key);
                Object v = keyValues.get(key);
                // Boolean, Integer, Long and Float keep their types. Any other value, such as a
                // string set, is stored as its text.
                if (v instanceof Boolean) {
                    values.put("value", (Boolean) v);
                } else if (v instanceof Integer) {
                    values.put("value", (Integer) v);
                } else if (v instanceof Long) {
                    values.put("value", (Long) v);
                } else if (v instanceof Float) {
                    values.put("value", (Float) v);
                } else {
                    // A null value becomes the text "null", and a string set becomes text such as
                    // "[a, b]".
                    values.put("value", String.valueOf(v));
                }
                try {
                    // A failed insert is skipped so the remaining keys are still copied.
                    db.insert("settings", "_id", values);
                } catch (Exception ignore) {
                }
                values.clear();
            }
        }
    }

}
