/*
 * Drives the providers through the resolver the way an app would, using query, insert, update,
 * delete, bulkInsert, call and getType on the contract's paths. Each test starts from a fresh
 * database. Rows therefore come only from the test's own inserts plus what the helper seeds, such
 * as the pull-down setting that appears in the batch test. A path with one extra segment addresses
 * a single row by its key, and the key column differs by table: name for role and settings,
 * scene_id for scene, app_id for newpopapp.
 */
package com.telmerex.flocker.common.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * Jobs 4 to 12, through ContentResolver as an app calls them, against both providers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ProviderTest extends ProviderCase {

    public ProviderTest(String name, Class<? extends ContentProvider> providerClass) {
        super(providerClass);
    }

    /**
     * Builds ContentValues from name, value pairs: Integer and Boolean keep their types and
     * anything else is cast to String, so values("name", "cat", "can_use", 1) gives one string and
     * one integer.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof Integer) {
                values.put((String) pairs[i], (Integer) v);
            } else if (v instanceof Boolean) {
                values.put((String) pairs[i], (Boolean) v);
            } else {
                values.put((String) pairs[i], (String) v);
            }
        }
        return values;
    }

    /** The named column of every row the query returns, in order. */
    private List<String> column(String path, String column, String selection, String... args) {
        // With no arguments, the selection args are null rather than an empty array.
        Cursor c = resolver.query(uri(path), new String[] { column }, selection, args.length == 0 ? null : args, null);
        List<String> result = new ArrayList<>();
        while (c.moveToNext()) {
            result.add(c.getString(0));
        }
        c.close();
        return result;
    }

    private long settingsVersion() {
        // Reads the counter the providers keep in system settings; it is 0 when never written, so
        // tests compare before and after values, not exact ones.
        return Settings.System.getLong(resolver, "flocker_settings_version", 0);
    }

    private void addRoles() {
        // Inserted with ids 3, 1, 2, so id order (dog, fox, cat) differs from insert order.
        resolver.insert(uri("role"), values("_id", 3, "name", "cat", "can_use", 1));
        resolver.insert(uri("role"), values("_id", 1, "name", "dog", "can_use", 0));
        resolver.insert(uri("role"), values("_id", 2, "name", "fox", "can_use", 1));
    }

    @Test
    public void queryListsRowsInIdOrderAndFindsOneByItsKey() {
        addRoles();
        resolver.insert(uri("scene"), values("scene_id", 40, "name", "sea"));
        resolver.insert(uri("newpopapp"), values("app_id", 9, "app_name", "clock"));

        // The whole table comes back ordered by _id, not by insertion.
        assertEquals(Arrays.asList("dog", "fox", "cat"), column("role", "name", null));
        assertEquals(Arrays.asList("fox"), column("role/fox", "name", null));
        assertEquals(Arrays.asList("sea"), column("scene/40", "name", null));
        assertEquals(Arrays.asList("clock"), column("newpopapp/9", "app_name", null));
        // newpopapp is keyed by app_id, so a name segment finds nothing.
        assertEquals(Arrays.asList(), column("newpopapp/clock", "app_name", null));
        // the caller's selection is ANDed with the key
        assertEquals(Arrays.asList("cat"), column("role/cat", "name", "can_use = ?", "1"));
        // dog has can_use 0, so the caller's selection excludes the row the key matched.
        assertEquals(Arrays.asList(), column("role/dog", "name", "can_use = ?", "1"));
        assertEquals(Arrays.asList("clock"), column("newpopapp/9", "app_name", "app_name = ?", "clock"));
    }

    @Test
    public void insertGivesTheRowUriAndUpdatesOnFailureWhenAsked() {
        Uri first = resolver.insert(uri("qrcode_history"), values("text", "abc", "format", "QR"));
        // The first row of a new table gets _id 1, and the returned Uri ends with it.
        assertEquals(uri("qrcode_history/1"), first);
        // the unique index on text refuses a second row
        assertNull(resolver.insert(uri("qrcode_history"), values("text", "abc", "format", "EAN")));

        // With update_on_insert_failure set, the refused insert becomes an update of the row whose
        // text matches, and the returned Uri names that row by the key column's value.
        Uri updated = resolver.insert(uri("qrcode_history"), values("text", "abc", "format", "EAN",
                "update_on_insert_failure", true, "update_on_insert_failure_key", "text"));
        assertEquals(uri("qrcode_history/abc"), updated);
        // There is still one row, now holding the new format.
        assertEquals(Arrays.asList("EAN"), column("qrcode_history", "format", null));
    }

    @Test
    public void updateChangesOneRowByKeyOrRowsBySelection() {
        addRoles();
        assertEquals(1, resolver.update(uri("role/dog"), values("description", "loyal"), null, null));
        assertEquals(Arrays.asList("loyal"), column("role", "description", "name = ?", "dog"));

        // cat and fox have can_use 1, so two rows change.
        assertEquals(2, resolver.update(uri("role"), values("icon", "x.png"), "can_use = ?", new String[] { "1" }));
        // In _id order, dog keeps null while fox and cat get the icon.
        assertEquals(Arrays.asList(null, "x.png", "x.png"), column("role", "icon", null));
    }

    @Test
    public void updateOfASayingWithoutValuesAddsOneToItsNum() {
        resolver.insert(uri("saying"), values("word", "hello", "num", 4));
        // An empty update on a saying increments num instead of writing nothing, so 4 becomes 5.
        assertEquals(1, resolver.update(uri("saying/1"), new ContentValues(), null, null));
        assertEquals(Arrays.asList("5"), column("saying", "num", null));
    }

    @Test
    public void deleteRemovesOneRowByKeyOrRowsBySelection() {
        addRoles();
        assertEquals(1, resolver.delete(uri("role/fox"), null, null));
        // fox had _id 2, which leaves dog (1) and cat (3).
        assertEquals(Arrays.asList("dog", "cat"), column("role", "name", null));
        assertEquals(1, resolver.delete(uri("role"), "can_use = ?", new String[] { "0" }));
        assertEquals(Arrays.asList("cat"), column("role", "name", null));
    }

    @Test
    public void everySettingsChangeBumpsTheSettingsVersion() {
        long version = settingsVersion();
        resolver.insert(uri("settings"), values("name", "theme", "value", "day"));
        assertTrue(settingsVersion() > version);

        version = settingsVersion();
        resolver.update(uri("settings/theme"), values("value", "night"), null, null);
        assertTrue(settingsVersion() > version);

        version = settingsVersion();
        resolver.update(uri("settings"), values("value", "dawn"), "name = ?", new String[] { "theme" });
        assertTrue(settingsVersion() > version);

        version = settingsVersion();
        resolver.delete(uri("settings/theme"), null, null);
        assertTrue(settingsVersion() > version);

        version = settingsVersion();
        resolver.insert(uri("settings"), values("name", "theme", "value", "day"));
        resolver.delete(uri("settings"), "name = ?", new String[] { "theme" });
        // Two changes must raise the version by more than one, so each write bumps it on its own.
        assertTrue(settingsVersion() > version + 1);
    }

    @Test
    public void settingsBatchPutsAndDeletesRowsAndTellsObservers() {
        resolver.insert(uri("settings"), values("name", "old", "value", "1"));
        final List<Uri> told = new ArrayList<>();
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                told.add(uri);
            }
        };
        resolver.registerContentObserver(uri("settings"), true, observer);
        long version = settingsVersion();

        // A row with a value is put and a row with only a name deletes that setting; missing
        // matches nothing and is not counted, so the count is 2.
        int count = resolver.bulkInsert(uri("settings"), new ContentValues[] {
            values("name", "theme", "value", "night"),
            values("name", "old"),
            values("name", "missing"),
        });
        assertEquals(2, count);
        // old is gone, and the pull-down row seeded at creation stays ahead of theme by _id.
        assertEquals(Arrays.asList("prefs_pulldown_menu_list", "theme"), column("settings", "name", null));
        assertEquals(Arrays.asList("night"), column("settings/theme", "value", null));
        // The observer was registered for descendants, so it hears both the row Uri and the table
        // Uri.
        assertTrue(told.contains(uri("settings/theme")));
        assertTrue(told.contains(uri("settings")));
        assertTrue(settingsVersion() > version);
    }

    @Test
    public void callIncreaseAddsToTheFieldInEveryRow() {
        resolver.insert(uri("saying"), values("word", "a", "num", 1));
        resolver.insert(uri("saying"), values("word", "b", "num", 5));
        Bundle args = new Bundle();
        args.putString("table", "saying");
        args.putString("field", "num");
        args.putInt("increment", 3);
        // increase adds the increment to the field in every row of the table: 1+3=4 and 5+3=8.
        assertTrue(resolver.call(LockerContract.contentUri, "increase", null, args).getBoolean("result"));
        assertEquals(Arrays.asList("4", "8"), column("saying", "num", null));

        args.putString("table", "nosuch");
        // An unknown table reports false, while an unknown method returns no bundle at all.
        assertFalse(resolver.call(LockerContract.contentUri, "increase", null, args).getBoolean("result"));
        assertNull(resolver.call(LockerContract.contentUri, "nosuch", null, args));
    }

    /**
     * The setting's name goes as the call's arg; leaving value out asks for the setting to be
     * removed.
     */
    private Bundle putSetting(String name, String value) {
        Bundle args = new Bundle();
        if (value != null) {
            args.putString("value", value);
        }
        return resolver.call(LockerContract.contentUri, "putSetting", name, args);
    }

    private String getSetting(String name) {
        // Reads the value from the returned bundle; it is null when the setting has no row.
        return resolver.call(LockerContract.contentUri, "getSetting", name, null).getString("value");
    }

    @Test
    public void callPutSettingAndGetSettingReadAndWriteOneSetting() {
        long version = settingsVersion();
        assertTrue(putSetting("theme", "day").getBoolean("result"));
        assertEquals("day", getSetting("theme"));
        assertTrue(settingsVersion() > version);

        version = settingsVersion();
        assertTrue(putSetting("theme", "night").getBoolean("result"));
        assertEquals("night", getSetting("theme"));
        assertTrue(settingsVersion() > version);

        version = settingsVersion();
        assertTrue(putSetting("theme", null).getBoolean("result"));
        // Putting with no value deletes the row rather than storing null.
        assertNull(getSetting("theme"));
        assertTrue(settingsVersion() > version);
        assertEquals(Arrays.asList(), column("settings", "value", "name = ?", "theme"));
    }

    @Test
    public void getTypeKnowsOnlyTheRoleList() {
        assertEquals("vnd.android.cursor.dir/com.telmerex.flocker.provider.role", resolver.getType(uri("role")));
        // A single-row path has no type here, so getType throws.
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(uri("role/cat")));
    }

    @Test
    public void anUnknownUriIsRefused() {
        // A path outside the provider's tables is refused with an exception, for both reads and
        // writes.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(uri("nosuch"), null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(uri("nosuch"), values("a", "b")));
    }
}
