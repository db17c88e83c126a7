/*
 * Checks the database that each provider's helper builds the first time a resolver call reaches
 * it. The upgrade tests first write a database file at an older user version with createOld. A
 * resolver call then triggers the upgrade, row reads the copied rows back through the provider,
 * and assertVersion7AndGone reopens the file directly to check the result. createOld must run
 * before the test's first resolver call, because that call is what opens the file. The
 * fresh-install test writes no file, so the helper creates the database from scratch.
 */
package com.telmerex.flocker.common.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 1 to 3: each provider's database helper creates or upgrades qigamelock.db on first access.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DatabaseTest extends ProviderCase {
    /**
     * Every path the fresh-install test queries; each must give a non-null cursor, so a table
     * missing after creation fails under its own name.
     */
    private static final String[] TABLES = {
        "res", "role", "scene", "scenery", "ad", "app", "feedback", "element", "message", "city",
        "saying", "qrcode_history", "settings", "popapp", "newpopapp"
    };

    /**
     * The Robolectric application, whose database path is where both the helper and openFile find
     * qigamelock.db.
     */
    private Application app;

    /**
     * The first argument only labels the run with the name from ProviderCase.providers; the class
     * is what selects the provider.
     */
    public DatabaseTest(String name, Class<? extends ContentProvider> providerClass) {
        super(providerClass);
    }

    @Before
    public void setUp() {
        // JUnit runs the superclass's registerProvider before this method.
        app = RuntimeEnvironment.getApplication();
    }

    private SQLiteDatabase openFile() {
        // Opens the file directly, bypassing the provider, so tests can read user_version and
        // sqlite_master; it creates an empty file if none exists.
        return SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("qigamelock.db"), null);
    }

    /** Makes a database file at the given version before the provider first opens it. */
    private void createOld(int version, String... sql) {
        // The databases directory may not exist before any helper has run, and the file could not
        // be created inside it without this.
        app.getDatabasePath("qigamelock.db").getParentFile().mkdirs();
        SQLiteDatabase db = openFile();
        for (String s : sql) {
            db.execSQL(s);
        }
        // Stamps the file with the old version so the helper finds an existing database below 7
        // and runs its upgrade path instead of creation.
        db.setVersion(version);
        // Closed so that the provider's helper is the next to open the file.
        db.close();
    }

    /**
     * With no table names this only checks that the file ended at version 7.
     */
    private void assertVersion7AndGone(String... tables) {
        SQLiteDatabase db = openFile();
        assertEquals(7, db.getVersion());
        for (String table : tables) {
            // Looks the table up by name in sqlite_master; a count of 0 means it was dropped, and
            // the table name is the failure message.
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[] { table });
            assertEquals(table, 0, c.getCount());
            c.close();
        }
        db.close();
    }

    /**
     * Reads every column of the first row a path returns as strings, so integers come back as text
     * such as "900"; fails if the query gives null or no rows.
     */
    private String[] row(String path) {
        Cursor c = resolver.query(uri(path), null, null, null, null);
        assertNotNull(path, c);
        assertTrue(path, c.moveToFirst());
        String[] values = new String[c.getColumnCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = c.getString(i);
        }
        c.close();
        return values;
    }

    @Test
    public void freshInstallHasEveryTableTheCitiesAndThePulldownSetting() {
        // With no file written beforehand, the helper creates the database, which seeds six
        // cities.
        Cursor cities = resolver.query(uri("city"), null, null, null, null);
        assertEquals(6, cities.getCount());
        // Position 3 is the fourth seeded city.
        assertTrue(cities.moveToPosition(3));
        assertEquals("深圳", cities.getString(cities.getColumnIndex("name")));
        assertEquals("广东", cities.getString(cities.getColumnIndex("province")));
        assertEquals(101280601L, cities.getLong(cities.getColumnIndex("code")));
        // The code must be stored as an integer, not text, because getLong alone would convert
        // either.
        assertEquals(Cursor.FIELD_TYPE_INTEGER, cities.getType(cities.getColumnIndex("code")));
        assertEquals(101280101L, cities.getLong(cities.getColumnIndex("parent_code")));
        assertEquals("shenzhen", cities.getString(cities.getColumnIndex("quan_pinyin")));
        assertEquals("shen1zhen4", cities.getString(cities.getColumnIndex("quan_pinyin_num")));
        assertEquals("sz", cities.getString(cities.getColumnIndex("title_pinyin")));
        assertEquals(2, cities.getInt(cities.getColumnIndex("level")));
        assertEquals("深圳", cities.getString(cities.getColumnIndex("baidu_name")));
        cities.close();

        for (String table : TABLES) {
            Cursor c = resolver.query(uri(table), null, null, null, null);
            assertNotNull(table, c);
            c.close();
        }
        // The pull-down row exists because LockerSettings.pulldownMenuListEnabled is true, and its
        // value comes from LockerSettings.pulldownMenuListValue.
        Cursor setting = resolver.query(uri("settings/prefs_pulldown_menu_list"), new String[] { "value" }, null, null, null);
        assertTrue(setting.moveToFirst());
        assertEquals("", setting.getString(0));
        setting.close();
        // No table names are passed: a fresh database only has to reach version 7.
        assertVersion7AndGone();
    }

    @Test
    public void upgradeFromVersion3CopiesTheOldTablesAndDropsThem() {
        // Each old table gets one row to copy; TabAD gets none and is only expected to be dropped.
        createOld(3,
                "CREATE TABLE TabFastStartApk (_id INTEGER PRIMARY KEY, apkname TEXT, classname TEXT, packetname TEXT)",
                "INSERT INTO TabFastStartApk VALUES (1, 'Camera', 'com.example.Camera', 'com.example')",
                "CREATE TABLE TabSetElementNew (_id INTEGER PRIMARY KEY, objtype INTEGER, objid INTEGER, senceId INTEGER, content TEXT)",
                "INSERT INTO TabSetElementNew VALUES (1, 2, 30, 4, 'clock')",
                "CREATE TABLE LOCK_TABLE_RES (_id INTEGER PRIMARY KEY, sceneId INTEGER, imgVersion INTEGER, mediaVersion INTEGER, animVersion INTEGER, scriptVersion INTEGER, resVersion INTEGER, updateRes INTEGER, totalSize INTEGER)",
                "INSERT INTO LOCK_TABLE_RES VALUES (1, 4, 1, 2, 3, 4, 5, 0, 900)",
                "CREATE TABLE LOCK_TABLE_ROLE (_id INTEGER PRIMARY KEY, id INTEGER, roleName TEXT, resName TEXT, sceneList TEXT, canUse INTEGER, characterization TEXT, roleIcon TEXT)",
                "INSERT INTO LOCK_TABLE_ROLE VALUES (1, 8, 'cat', 'cat_res', '4', 1, 'a cat', 'cat.png')",
                "CREATE TABLE goodword (_id INTEGER PRIMARY KEY, word TEXT, type INTEGER, num INTEGER)",
                "INSERT INTO goodword VALUES (1, 'hello', 1, 5)",
                "CREATE TABLE LOCK_TABLE_SCENE (_id INTEGER PRIMARY KEY, sceneId INTEGER, sceneName TEXT, sceneEnglishName TEXT, icon TEXT, iconDownLoadAddress TEXT, scenePath TEXT, curSceneVersion INTEGER, newSceneVersion INTEGER, updateScene INTEGER, newScene INTEGER, resLoading INTEGER, resError INTEGER, resState INTEGER, canUsed INTEGER, lastSceneVersion INTEGER)",
                "INSERT INTO LOCK_TABLE_SCENE VALUES (1, 4, '海', 'sea', 'i', 'u', 'p', 1, 2, 0, 1, 0, 0, 3, 1, 1)",
                "CREATE TABLE LOCK_TABLE_SCENERY (_id INTEGER PRIMARY KEY, sdurlkey TEXT, json TEXT)",
                "INSERT INTO LOCK_TABLE_SCENERY VALUES (1, 'key', '{}')",
                "CREATE TABLE TabAD (_id INTEGER PRIMARY KEY)");

        // TabFastStartApk becomes app; the two trailing nulls are the version and app_position
        // columns, which the old table lacks.
        assertEquals(Arrays.asList("1", "Camera", "com.example.Camera", "com.example", null, null), Arrays.asList(row("app")));
        assertEquals(Arrays.asList("1", "2", "30", "4", "clock"), Arrays.asList(row("element")));
        assertEquals(Arrays.asList("1", "4", "1", "2", "3", "4", "5", "0", "900"), Arrays.asList(row("res")));
        assertEquals(Arrays.asList("1", "8", "cat", "cat_res", "4", "1", "a cat", "cat.png"), Arrays.asList(row("role")));
        // goodword becomes saying, with its columns kept in the same order.
        assertEquals(Arrays.asList("1", "hello", "1", "5"), Arrays.asList(row("saying")));
        assertEquals(Arrays.asList("1", "4", "海", "sea", "i", "u", "p", "1", "2", "0", "1", "0", "0", "3", "1", "1"), Arrays.asList(row("scene")));
        assertEquals(Arrays.asList("1", "key", "{}"), Arrays.asList(row("scenery")));
        // Every old table must be gone once its rows have been copied.
        assertVersion7AndGone("TabFastStartApk", "TabSetElementNew", "LOCK_TABLE_RES", "LOCK_TABLE_ROLE", "goodword",
                "LOCK_TABLE_SCENE", "LOCK_TABLE_SCENERY", "TabAD");
    }

    @Test
    public void upgradeFromVersion4CopiesThePreferencesAndAddsTheNewTables() {
        createOld(4, "CREATE TABLE app (_id INTEGER PRIMARY KEY, name TEXT, class_name TEXT, package_name TEXT)",
                "INSERT INTO app VALUES (1, 'Camera', 'com.example.Camera', 'com.example')");
        // Writes to the app's default shared preferences file, which the upgrade from version 4
        // copies into settings rows.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putBoolean("lock_enabled", true).putInt("unlock_count", 3).putString("theme", "night").putStringSet("apps", Collections.singleton("clock")).commit();

        // Index 2 is the value column after _id and name; the boolean true is stored as "1".
        assertEquals("1", row("settings/lock_enabled")[2]);
        // A string set is stored in its toString form, here "[clock]".
        assertEquals("[clock]", row("settings/apps")[2]);
        // The int and the string are stored as their text.
        assertEquals("3", row("settings/unlock_count")[2]);
        assertEquals("night", row("settings/theme")[2]);

        ContentValues history = new ContentValues();
        history.put("text", "http://example.com");
        // qrcode_history is new at this version, and its unique text makes the second insert fail,
        // which yields null.
        assertNotNull(resolver.insert(uri("qrcode_history"), history));
        assertNull(resolver.insert(uri("qrcode_history"), history));

        ContentValues appVersion = new ContentValues();
        appVersion.put("version", "2.0");
        appVersion.put("app_position", 3);
        // This needs the upgrade to have added the version and app_position columns to the app
        // table that already existed.
        assertEquals(1, resolver.update(uri("app/1"), appVersion, null, null));
        // The copied row keeps its four old values and gains the two new ones.
        assertEquals(Arrays.asList("1", "Camera", "com.example.Camera", "com.example", "2.0", "3"), Arrays.asList(row("app")));

        ContentValues pop = new ContentValues();
        pop.put("app_id", 9);
        assertNotNull(resolver.insert(uri("newpopapp"), pop));
        assertVersion7AndGone();
    }

    @Test
    public void upgradeFromVersion6AddsNewpopappAndTheAppColumnsOnly() {
        // This schema already has settings with its unique name index, so the upgrade must not
        // create that table again.
        createOld(6, "CREATE TABLE app (_id INTEGER PRIMARY KEY, name TEXT, class_name TEXT, package_name TEXT)",
                "CREATE TABLE settings (_id INTEGER PRIMARY KEY, name TEXT, value TEXT )",
                "CREATE UNIQUE INDEX settings_name ON settings (name)");
        // The preference is set only to show that an upgrade from 6 does not copy preferences.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("theme", "night").commit();

        ContentValues appRow = new ContentValues();
        appRow.put("name", "Camera");
        appRow.put("version", "2.0");
        appRow.put("app_position", 3);
        // Passes only if the app table gained version and app_position.
        assertNotNull(resolver.insert(uri("app"), appRow));
        ContentValues pop = new ContentValues();
        pop.put("app_id", 9);
        assertNotNull(resolver.insert(uri("newpopapp"), pop));

        Cursor settings = resolver.query(uri("settings"), null, null, null, null);
        // settings stays empty: on this path neither the preference nor the pull-down row is
        // added.
        assertFalse(settings.moveToFirst());
        settings.close();
        assertVersion7AndGone();
    }
}
