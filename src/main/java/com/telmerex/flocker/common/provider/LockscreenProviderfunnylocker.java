/*
 * Publishes fifteen SQLite tables under one content-provider authority, keyed by match codes: a
 * table's position in TABLES for whole-table URIs, and that position plus 15 for single-row URIs.
 * query, update and delete branch on that split: whole-table calls pass the caller's selection
 * straight through, while single-row calls add an equality test on a per-table key column built
 * from the last path segment. Every successful write to the settings table bumps a counter in
 * Settings.System. bulkInsert and call add batch put/delete and get helpers for settings on top of
 * insert, delete and query. The database helper is created in onCreate, and every operation uses
 * it.
 */
package com.telmerex.flocker.common.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

public final class LockscreenProviderfunnylocker extends ContentProvider {
    /**
     * Each table's position here is its match code, and the literal constants 12 (settings table)
     * and 27 (15 + 12, one settings row) depend on it. Inserting or reordering entries shifts
     * every switch case in this class.
     */
    private static final String[] TABLES = new String[] {
            "res",
            "role",
            "scene",
            "scenery",
            "ad",
            "app",
            "feedback",
            "element",
            "message",
            "city",
            "saying",
            "qrcode_history",
            "settings",
            "popapp",
            "newpopapp"
    };
    /**
     * match returns NO_MATCH (-1) for any URI not registered in the static block, and matchUri
     * turns that into an exception.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Stays null until onCreate runs; every CRUD method dereferences it without a check.
     */
    private QiGameLockDatabaseHelper mDbHelper = null;

    static {
        // Only URIs with this authority match; all others fail in matchUri.
        final String auth = "com.qigame.lock.funnylocker";
        // Whole-table codes 0 to 14, equal to the table index.
        for (int i = 0, N = TABLES.length; i < N; i++) {
            sUriMatcher.addURI(auth, TABLES[i], i);
        }
        // Single-row URIs: the row key is text for role and the last four tables, a number otherwise
        for (int i = 0, N = TABLES.length; i < N; i++) {
            final String tableName = TABLES[i];
            // Single-row codes run from 15 to 29, for example settings at i = 12 gives 27, the
            // constant that delete and update test for.
            final int id = N + i;
            switch (i) {
                case 1:
                    sUriMatcher.addURI(auth, tableName + "/*", id);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    // "/#" accepts only digits, so a URI such as scene/abc matches nothing and
                    // matchUri throws.
                    sUriMatcher.addURI(auth, tableName + "/#", id);
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                    sUriMatcher.addURI(auth, tableName + "/*", id);
                    break;
                // res (index 0) gets the same numeric pattern as the default.
                case 0:
                default:
                    sUriMatcher.addURI(auth, tableName + "/#", id);
                    break;
            }
        }
    }

    /**
     * Every CRUD entry point calls this first. Rejecting codes outside 0 to 29 lets callers index
     * TABLES with match or match - 15 without a further bounds check.
     */
    private static int matchUri(Uri uri) {
        int match = sUriMatcher.match(uri);
        if (match < 0 || match >= TABLES.length * 2) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return match;
    }

    /**
     * Reads the counter (0 if unset, so the first write stores 1) and writes it back plus one.
     * synchronized serializes this read-modify-write across threads calling into this provider
     * instance.
     */
    private synchronized void incrementSettingsVersion() {
        long version = Settings.System.getLong(
                getContext().getContentResolver(),
                "flocker_settings_version",
                0);
        version++;
        Settings.System.putLong(getContext().getContentResolver(),
                "flocker_settings_version",
                version);
    }

    /**
     * Doubles embedded double quotes and wraps the result in double quotes, so a"b becomes "a""b"
     * and is read as one SQL identifier rather than as SQL text.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Adds an integer to one column in every row of a table, because the statement has no WHERE
     * clause. For table=saying, field=NUM, increment=1 it runs UPDATE "saying" SET "NUM"="NUM"+1.
     * A missing increment key reads as 0. Any exception, including null extras, a null field or an
     * unknown table, is logged and returns false.
     */
    private boolean increaseField(Bundle extras) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        boolean result = false;
        try {
            String table = extras.getString("table");
            // The table name must be exactly one of TABLES; a null name is not in the list and is
            // rejected too.
            if (!Arrays.asList(TABLES).contains(table)) {
                throw new IllegalArgumentException("Unknown table: " + table);
            }
            String column = quoteIdentifier(extras.getString("field"));
            StringBuilder builder = new StringBuilder("UPDATE ")
                    .append(quoteIdentifier(table)).append(" SET ")
                    .append(column).append("=")
                    .append(column).append("+")
                    .append(extras.getInt("increment"));
            db.execSQL(builder.toString());
            result = true;
        } catch (Exception e) {
            Log.e("FLocker.Database", "Excution of method increase failed", e);
        }

        return result;
    }

    /**
     * Only the whole-table settings URI gets custom handling. Each entry with a "value" key is
     * inserted, using insert's update fallback when its flags are set. An entry without "value"
     * deletes the setting with that name. The return value counts entries that succeeded.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int match = matchUri(uri);
        int result = 0;
        if (12 == match) { // settings
            ContentResolver resolver = getContext().getContentResolver();
            for (ContentValues contentValues : values) {
                if (contentValues.containsKey("value")) {
                    if (insert(uri, contentValues) != null) {
                        result++;
                        // Each stored setting notifies its own settings/<name> URI; deletions get
                        // no per-row notification here.
                        resolver.notifyChange(Uri.withAppendedPath(uri, contentValues
                                .getAsString("name")), null);
                    }
                } else {
                    // Goes through the single-row settings URI (code 27), so delete matches the
                    // name as an escaped text key.
                    if (delete(Uri.withAppendedPath(SettingsTable.CONTENT_URI, contentValues
                            .getAsString("name")), null, null) > 0) {
                        result++;
                    }
                }
            }

            // insert and delete already bump the version for each row they change, so this adds
            // one more. Two successful puts therefore raise the counter by 3. The table URI is
            // notified only when at least one entry succeeded.
            if (result > 0) {
                incrementSettingsVersion();
                resolver.notifyChange(uri, null);
            }
        } else {
            // The ContentProvider default calls insert once per entry and counts the non-null
            // results.
            result = super.bulkInsert(uri, values);
        }

        return result;
    }

    /**
     * Dispatches three method names; any other name returns null rather than an empty Bundle.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("increase".equals(method)) {
            Bundle result = new Bundle();
            result.putBoolean("result", increaseField(extras));
            return result;
        }

        if ("getSetting".equals(method)) {
            Bundle result = new Bundle();
            // Looks up one setting through the single-row settings URI, keyed by name.
            Cursor cursor = query(Uri.withAppendedPath(SettingsTable.CONTENT_URI, arg),
                    new String[] { "value" }, null, null, null);
            if (cursor != null) {
                // If no row matches, the returned Bundle has no "value" key, not a null value.
                if (cursor.moveToFirst()) {
                    result.putString("value", cursor.getString(0));
                }
                cursor.close();
            }
            return result;
        }

        if ("putSetting".equals(method)) {
            // put as the settings batch puts a row: a missing value removes the setting
            ContentValues values = new ContentValues();
            values.put("name", arg);
            // A null extras Bundle or a missing "value" leaves values holding only "name", which
            // bulkInsert treats as a delete.
            String value = extras == null ? null : extras.getString("value");
            if (value != null) {
                values.put("value", value);
                // These flags tell insert to fall back to updating the row whose name equals arg
                // when the insert fails. insert removes both flags before writing.
                values.put("update_on_insert_failure", true);
                values.put("update_on_insert_failure_key", "name");
            }
            Bundle result = new Bundle();
            // true when the single entry was inserted, updated or deleted.
            result.putBoolean("result", bulkInsert(SettingsTable.CONTENT_URI,
                    new ContentValues[] { values }) > 0);
            return result;
        }

        return null;
    }

    /**
     * Returns the number of rows removed. A failing delete is logged and returns 0 instead of
     * throwing.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int result = 0;
        int match = matchUri(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (match < TABLES.length) {
            String table = TABLES[match];
            try {
                result = db.delete(table, where, whereArgs);
                // Only removals from the settings table (code 12) change the settings version.
                if (12 == match && result > 0) {
                    incrementSettingsVersion();
                }
            } catch (Exception e) {
                Log.d("FLocker.Database", new StringBuilder("delete from ").append(table)
                        .append(" where ").append(where).append(' ').append(whereArgs)
                        .append(" failed: ").toString(), e);
            }
        } else {
            // Single-row path: code - 15 gives the table index. The switch picks the key column,
            // and tables not listed keep _id.
            String table = TABLES[match - TABLES.length];
            String field = "_id";
            boolean textField = false;
            switch (match - TABLES.length) {
                case 1:
                    field = "name";
                    textField = true;
                    break;
                case 2:
                    field = "scene_id";
                    break;
                case 4:
                    field = "ad_id";
                    break;
                case 6:
                    field = "msg_id";
                    break;
                case 7:
                    field = "obj_id";
                    break;
                case 8:
                    field = "msg_id";
                    break;
                case 9:
                    field = "code";
                    break;
                case 11:
                    field = "text";
                    textField = true;
                    break;
                case 12:
                    field = "name";
                    textField = true;
                    break;
                case 14:
                    field = "app_id";
                    break;
            }

            // Text keys go inline as escaped literals, so foo'bar becomes 'foo''bar'. Numeric keys
            // become a bound ? placeholder. A caller's where is joined with AND and keeps its own
            // arguments in front.
            String whereClause = null;
            if (TextUtils.isEmpty(where)) {
                if (textField) {
                    whereClause = field + " = "
                            + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                } else {
                    whereClause = field + " = ?";
                }
            } else {
                if (textField) {
                    whereClause = where + " AND " + field + " = "
                            + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                } else {
                    whereClause = where + " AND " + field + " = ?";
                }
            }
            // The key argument is appended last to match the placeholder at the end of the clause.
            // For where "a=?" with args ["x"] and URI ad/5, the result is "a=? AND ad_id = ?" with
            // ["x","5"].
            if (!textField) {
                whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs,
                        new String[] { uri.getLastPathSegment() });
            }

            try {
                result = db.delete(table, whereClause, whereArgs);
                // Code 27 is a single settings row.
                if (27 == match && result > 0) {
                    incrementSettingsVersion();
                }
            } catch (Exception e) {
                Log.d("FLocker.Database", new StringBuilder("delete from ").append(table)
                        .append(" where ").append(whereClause).append(' ').append(whereArgs)
                        .append(" failed: ").toString(), e);
            }
        }

        return result;
    }

    @Override
    public String getType(Uri uri) {
        // Only the whole-table role URI (code 1) has a MIME type; every other URI, including a
        // role row, throws.
        switch (sUriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/com.telmerex.flocker.provider.role";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Returns a URI for the new or updated row, or null when neither the insert nor the update
     * fallback changed anything.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = matchUri(uri);
        long id;
        boolean updateOnFailure = false;
        String updateOnFailureKey = null, updateWhere = null;
        String[] updateWhereArgs = null;
        // The two flag keys are removed so they are not written as columns. The key column's value
        // stays in values and also becomes the only update argument.
        if (values.containsKey("update_on_insert_failure")) {
            updateOnFailure = values.getAsBoolean("update_on_insert_failure");
            values.remove("update_on_insert_failure");
            updateOnFailureKey = values
                    .getAsString("update_on_insert_failure_key");
            updateWhere = updateOnFailureKey + "=?";
            updateWhereArgs = new String[1];
            updateWhereArgs[0] = values.getAsString(updateOnFailureKey);
            values.remove("update_on_insert_failure_key");
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (db != null) {
            try {
                // SQLiteDatabase.insert returns -1 on failure. The "_id" null-column hack allows
                // an insert with empty values.
                id = db.insert(TABLES[match], "_id", values);
                if (id > 0L) {
                    if (12 == match) {
                        incrementSettingsVersion();
                    }

                    // On success the new row id is appended to the caller's URI.
                    return uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
            } catch (Exception e) {
                Log.d("FLocker.Database", "insert into " + TABLES[match] + " failed: ", e);
            }

            // The fallback runs only if it was requested and both the key column name and its
            // value are non-empty. Otherwise a failed insert simply returns null.
            if (updateOnFailure && !TextUtils.isEmpty(updateOnFailureKey)
                    && !TextUtils.isEmpty(updateWhereArgs[0])) {
                try {
                    id = db.update(TABLES[match], values, updateWhere, updateWhereArgs);
                    if (id > 0L) {
                        if (12 == match) {
                            incrementSettingsVersion();
                        }

                        // After an update the URI ends in the key value (for example
                        // settings/<name>), not a row id.
                        return uri.buildUpon().appendPath(updateWhereArgs[0]).build();
                    }
                } catch (Exception e) {
                    Log.d("FLocker.Database", "update " + TABLES[match] + " failed: ", e);
                }
            }
        }

        return null;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database is opened later, by the first getReadableDatabase
        // or getWritableDatabase call.
        mDbHelper = new QiGameLockDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        int match = matchUri(uri);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = null;
        // Without a database, callers get a cursor with no rows. Its columns are the requested
        // projection, or just _id when none was given.
        if (db == null) {
            if (projection == null) {
                projection = new String[1];
                projection[0] = "_id";
            }

            return new MatrixCursor(projection, 1);
        }

        if (match < TABLES.length) {
            String table = TABLES[match];
            // The default ordering by _id is applied only to whole-table queries. Single-row
            // queries pass the caller's sortOrder through, even when it is null.
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id ASC";
            }

            try {
                cursor = db.query(table, projection, selection, selectionArgs, null, null,
                        sortOrder);
            } catch (Exception e) {
                Log.d("FLocker.Database", new StringBuilder("select from ").append(table)
                        .append(" where ").append(selection).append(' ').append(selectionArgs)
                        .append(" failed: ").toString(), e);
            }
        } else {
            String table = TABLES[match - TABLES.length];
            String field = "_id";
            boolean textField = false;
            switch (match - TABLES.length) {
                case 1:
                    field = "name";
                    textField = true;
                    break;
                case 2:
                    field = "scene_id";
                    break;
                case 4:
                    field = "ad_id";
                    break;
                case 6:
                    field = "msg_id";
                    break;
                case 7:
                    field = "obj_id";
                    break;
                case 8:
                    field = "msg_id";
                    break;
                case 9:
                    field = "code";
                    break;
                case 11:
                    field = "text";
                    textField = true;
                    break;
                case 12:
                    field = "name";
                    textField = true;
                    break;
                case 14:
                    field = "app_id";
                    break;
            }

            // Builds the row filter the same way delete does: an escaped inline literal for text
            // keys, an appended bound argument for numeric ones.
            String whereClause = null;
            if (TextUtils.isEmpty(selection)) {
                if (textField) {
                    whereClause = field + " = "
                            + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                } else {
                    whereClause = field + " = ?";
                }
            } else {
                if (textField) {
                    whereClause = selection + " AND " + field + " = "
                            + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                } else {
                    whereClause = selection + " AND " + field + " = ?";
                }
            }
            if (!textField) {
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] { uri.getLastPathSegment() });
            }

            // A failure is logged and leaves cursor null, so the caller receives null rather than
            // an exception.
            try {
                cursor = db.query(table, projection, whereClause, selectionArgs, null, null,
                        sortOrder);
            } catch (Exception e) {
                Log.d("FLocker.Database", new StringBuilder("update ").append(table)
                        .append(" where ").append(whereClause).append(' ').append(selectionArgs)
                        .append(" failed: ").toString(), e);
            }
        }

        if (cursor != null) {
            // Registers the requested URI, so a notifyChange on it (as bulkInsert does for
            // settings) reaches observers of this cursor.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    /**
     * Returns the number of rows changed. Failures are logged and return 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int result = 0;
        int match = matchUri(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (match < TABLES.length) {
            String table = TABLES[match];
            try {
                result = db.update(table, values, where, whereArgs);
                // As in delete, only whole-table settings changes bump the settings version.
                if (12 == match && result > 0) {
                    incrementSettingsVersion();
                }
            } catch (Exception e) {
                Log.d("FLocker.Database", "update " + table + " where " + where + " " + whereArgs
                        + " failed: ", e);
            }
        } else {
            String table = TABLES[match - TABLES.length];
            String field = "_id";
            boolean textField = false;
            switch (match - TABLES.length) {
                case 1:
                    field = "name";
                    textField = true;
                    break;
                case 2:
                    field = "scene_id";
                    break;
                case 4:
                    field = "ad_id";
                    break;
                case 6:
                    field = "msg_id";
                    break;
                case 7:
                    field = "obj_id";
                    break;
                case 8:
                    field = "msg_id";
                    break;
                case 9:
                    field = "code";
                    break;
                case 10:
                    // Without values, an update of a saying only bumps its counter
                    if (values == null || values.size() == 0) {
                        try (SQLiteStatement statement = db.compileStatement(
                                "UPDATE saying SET NUM=NUM+1 WHERE _id=" + uri.getLastPathSegment())) {
                            return statement.executeUpdateDelete();
                        } catch (Exception e) {
                            return result;
                        }
                    }
                    break;
                case 11:
                    field = "text";
                    textField = true;
                    break;
                case 12:
                    field = "name";
                    textField = true;
                    break;
                case 14:
                    field = "app_id";
                    break;
            }

            String whereClause = null;
            // The filter is built as in delete and query, so the caller's where and its arguments
            // come before the row key.
            if (TextUtils.isEmpty(where)) {
                if (textField) {
                    whereClause = field + " = "
                            + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                } else {
                    whereClause = field + " = ?";
                }
            } else {
                if (textField) {
                    whereClause = where + " AND " + field + " = "
                            + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                } else {
                    whereClause = where + " AND " + field + " = ?";
                }
            }
            if (!textField) {
                whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs,
                        new String[] { uri.getLastPathSegment() });
            }

            try {
                result = db.update(table, values, whereClause, whereArgs);
                // Code 27 is one settings row, matched by name.
                if (27 == match && result > 0) {
                    incrementSettingsVersion();
                }
            } catch (Exception e) {
                Log.d("FLocker.Database", new StringBuilder("update ").append(table)
                        .append(" where ").append(whereClause).append(' ').append(whereArgs)
                        .append(" failed: ").toString(), e);
            }
        }

        return result;
    }
}
