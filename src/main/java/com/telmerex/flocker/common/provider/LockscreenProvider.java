/*
 * Exposes fifteen SQLite tables through a ContentProvider: a static UriMatcher maps each table's
 * list URI to its index in tableNames and each single-row URI to that index plus OFFSET. query,
 * insert, update and delete turn that match into a table name and, for single rows, a WHERE clause
 * on the table's key column. Writes to the settings table bump a counter kept in Settings.System
 * so other readers can tell that settings changed. call() adds a column increment over a whole
 * table and a get and put of one setting, which go back through query and bulkInsert. Every data
 * method gets its database from the helper built in onCreate.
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

public final class LockscreenProvider extends ContentProvider {
    /**
     * Position in this array is the table's match code: the constants below and the UriMatcher
     * registrations index into it, so entries must keep their order. executeIncrease also uses it
     * as the list of table names it accepts.
     */
    private static final String[] tableNames = new String[] {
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
        "newpopapp",
    };

    /**
     * Each constant equals the index of its table in tableNames; RESOURCE names the res table.
     */
    private static final int RESOURCE = 0;
    private static final int ROLE = 1;
    private static final int SCENE = 2;
    private static final int SCENERY = 3;
    private static final int AD = 4;
    private static final int APP = 5;
    private static final int FEEDBACK = 6;
    private static final int ELEMENT = 7;
    private static final int MESSAGE = 8;
    private static final int CITY = 9;
    private static final int SAYING = 10;
    private static final int QR_HISTORY = 11;
    private static final int SETTINGS = 12;
    private static final int POPAPP = 13;
    private static final int NEWPOPAPP = 14;
    // single-item URIs are matched as table index + OFFSET
    private static final int OFFSET = 15;

    /**
     * Built once in the static block at the end of the class; codes 0 to 14 are list URIs and 15
     * to 29 single-row URIs, because OFFSET equals the number of tables.
     */
    private static final UriMatcher uriMatcher;

    /**
     * Set in onCreate; each data method asks it for a database on every call rather than holding
     * one.
     */
    private QiGameDatabaseHelper dbHelper;

    /**
     * Rejects anything outside 0 to 29, including NO_MATCH (-1), so callers can index tableNames
     * directly after subtracting OFFSET from codes of 15 or more. For example settings/theme
     * matches 27, and 27 - 15 = 12 selects the settings table.
     */
    private static int matchUri(Uri uri) {
        int match = uriMatcher.match(uri);
        if (match < 0 || match >= tableNames.length * 2) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return match;
    }

    /**
     * Wraps a column name in double quotes and doubles any quote inside it, so a field such as a"b
     * becomes "a""b" and is read as a single identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Builds the SQL literal for a key taken from the URI: an optional minus sign followed by
     * digits passes through bare so it compares as a number, as with 42 or -7, and any other text
     * becomes a quoted string literal, as abc becomes 'abc'.
     */
    private static String keyLiteral(String segment) {
        if (segment != null && segment.matches("-?\\d+")) {
            return segment;
        }
        return DatabaseUtils.sqlEscapeString(segment);
    }

    /**
     * Reads the counter, treating a missing entry as 0, and stores it plus one; the method is
     * synchronized so two bumps from this provider cannot read the same old value and write the
     * same new one.
     */
    private synchronized void bumpSettingsVersion() {
        ContentResolver resolver = getContext().getContentResolver();
        long version = Settings.System.getLong(
                resolver,
                "flocker_settings_version",
                0);
        Settings.System.putLong(
                resolver,
                "flocker_settings_version",
                version + 1);
    }

    /**
     * Runs UPDATE table SET field = field + increment with no WHERE clause, so every row of the
     * table changes. Any failure, including a null args, an unknown table or a bad column, is
     * logged and reported as false instead of thrown.
     */
    private boolean executeIncrease(Bundle args) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        boolean result = false;
        try {
            String table = args.getString("table");
            // The table name goes into the SQL unquoted, so only names listed in tableNames are
            // let through.
            if (!Arrays.asList(tableNames).contains(table)) {
                throw new IllegalArgumentException("Unknown table: " + table);
            }
            String column = quoteIdentifier(args.getString("field"));
            // A missing increment reads as 0 from the Bundle, which leaves the column unchanged.
            String sql = "UPDATE " + table +
                " SET " + column + "=" + column +
                "+" + args.getInt("increment");
            db.execSQL(sql);
            result = true;
        } catch (Exception ex) {
            Log.e("FLocker.Database", "Excution of method increase failed", ex);
        }

        return result;
    }

    /**
     * "getSetting" gives the value of the setting that request names, null where there is none.
     * "putSetting" puts args' "value" under that name as the settings batch puts a row, so a
     * missing value removes the setting, and "result" says whether a row changed. Other methods
     * than these and "increase" return null.
     */
    @Override
    public final Bundle call(String method, String request, Bundle args) {
        Bundle result = null;

        if ("increase".equals(method)) {
            result = new Bundle();
            // The boolean is false whenever executeIncrease caught an error.
            result.putBoolean("result", executeIncrease(args));

        } else if ("getSetting".equals(method)) {
            result = new Bundle();
            // Goes through query on the single-row settings URI, so the match on name is built
            // there; the Bundle comes back without a value key when no row exists or the query
            // failed and returned null.
            Cursor cursor = query(Uri.withAppendedPath(SettingsTable.CONTENT_URI, request),
                    new String[] { "value" }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result.putString("value", cursor.getString(0));
                }
                // Only the first value is copied out, so the cursor is closed here.
                cursor.close();
            }
        } else if ("putSetting".equals(method)) {
            ContentValues values = new ContentValues();
            values.put("name", request);
            // A null args is treated like a missing value, which turns the call into a delete of
            // the setting.
            String value = args == null ? null : args.getString("value");
            if (value != null) {
                values.put("value", value);
                // These two marker keys tell insert to fall back to an update matched on name when
                // the insert adds no row, so putting an existing setting replaces its value.
                values.put("update_on_insert_failure", true);
                values.put("update_on_insert_failure_key", "name");
            }
            result = new Bundle();
            // bulkInsert returns how many rows changed, so the result is true only if the single
            // row was inserted, updated or deleted.
            result.putBoolean("result", bulkInsert(SettingsTable.CONTENT_URI, new ContentValues[] {
                values
            }) > 0);
        }

        return result;
    }

    @Override
    public final int bulkInsert(Uri uri, ContentValues[] values) {
        // only the settings table is handled here
        int match = matchUri(uri);
        int result = 0;
        // Only the settings list URI takes this path; a single-row settings URI matches code 27
        // and goes to the default.
        if (SETTINGS == match) {
            ContentResolver resolver = getContext().getContentResolver();
            for (ContentValues cv : values) {
                // A row that carries a value key is written; one without it is a request to delete
                // the setting named by its name entry.
                if (cv.containsKey("value")) {
                    // insert may update an existing row instead when cv carries the fallback
                    // markers, and it bumps the version itself for each row it writes.
                    Uri rowUri = insert(uri, cv);
                    if (rowUri != null) {
                        ++result;
                        // Observers of the single setting are notified for each written row.
                        resolver.notifyChange(Uri.withAppendedPath(uri, cv.getAsString("name")), null);
                    }
                } else {
                    Uri settingUri = Uri.withAppendedPath(SettingsTable.CONTENT_URI, cv
                            .getAsString("name"));
                    // delete returns 0 when no row had that name, so removing a missing setting
                    // does not count as a change.
                    int deleted = delete(settingUri, null, null);
                    if (deleted > 0) {
                        ++result;
                    }
                }
            }
            // After a batch that changed at least one row the version is bumped once more and
            // watchers of the whole settings list are notified; a batch with no changes leaves
            // both alone.
            if (result > 0) {
                bumpSettingsVersion();
                resolver.notifyChange(uri, null);
            }
        } else {
            // Other tables use the platform default, which calls insert for each entry and returns
            // the number of entries.
            result = super.bulkInsert(uri, values);
        }
        return result;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        int uriMatch = matchUri(uri);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tableName = null;
        String where = null;
        // List URIs delete with the caller's selection as given; an empty selection deletes every
        // row of the table.
        if (uriMatch < tableNames.length) {
            tableName = tableNames[uriMatch];
            where = selection;
        } else {
            // For a single-row URI the code is brought back to the table index, and the last path
            // segment becomes a match on the table's key column, which is _id unless the switch
            // below names another.
            uriMatch -= OFFSET;

            tableName = tableNames[uriMatch];
            String keyField = "_id";
            boolean stringType = false;
            // Keys of role, qrcode_history and settings are text and are always quoted; the others
            // go through keyLiteral, so a numeric segment compares as a number.
            switch (uriMatch) {
                case ROLE:
                    keyField = "name";
                    stringType = true;
                    break;
                case SCENE:
                    keyField = "scene_id";
                    break;
                case AD:
                    keyField = "ad_id";
                    break;
                case FEEDBACK:
                    keyField = "msg_id";
                    break;
                case ELEMENT:
                    keyField = "obj_id";
                    break;
                case MESSAGE:
                    keyField = "msg_id";
                    break;
                case CITY:
                    keyField = "code";
                    break;
                case QR_HISTORY:
                    keyField = "text";
                    stringType = true;
                    break;
                case SETTINGS:
                    keyField = "name";
                    stringType = true;
                    break;
                case NEWPOPAPP:
                    keyField = "app_id";
                    break;
            }

            // The key match is joined after the caller's selection with AND; for example role/hero
            // with selection enabled=1 gives enabled=1 AND name = 'hero', and city/101 with no
            // selection gives code = 101.
            if (TextUtils.isEmpty(selection)) {
                if (stringType) {
                    where = keyField + " = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                } else {
                    where = keyField + " = " + keyLiteral(uri.getLastPathSegment());
                }
            } else {
                if (stringType) {
                    where = selection + " AND " + keyField + " = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                } else {
                    where = selection + " AND " + keyField + " = " + keyLiteral(uri.getLastPathSegment());
                }
            }
        }

        try {
            count = db.delete(tableName, where, selectionArgs);
            // uriMatch now holds the table index on both paths, so list and single-row settings
            // deletes both bump the version when a row goes.
            if (SETTINGS == uriMatch && count > 0) {
                bumpSettingsVersion();
            }
        } catch (Exception ex) {
            // A failing delete is logged and reported as 0 rows rather than thrown.
            Log.d("FLocker.Database", "delete from " + tableName + " where "+ where + " " +selectionArgs + " failed: ", ex);
        }
        return count;
    }

    @Override
    public final String getType(Uri uri) {
        // Only the role list URI has a MIME type; every other URI, single-row role URIs included,
        // throws.
        switch (uriMatcher.match(uri)) {
            case ROLE:
                return "vnd.android.cursor.dir/com.telmerex.flocker.provider.role";

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        int match = matchUri(uri);
        boolean updateOnFail = false;
        String key = null;
        String keyValue = null;
        // The fallback markers are read and removed before the insert so they are not written as
        // columns; the key's value is read while it is still in values.
        if (values.containsKey("update_on_insert_failure")) {
            updateOnFail = values.getAsBoolean("update_on_insert_failure");
            values.remove("update_on_insert_failure");
            key = values.getAsString("update_on_insert_failure_key");
            keyValue = values.getAsString(key);
            values.remove("update_on_insert_failure_key");
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri result = null;
        if (db == null) {
            return result;
        }
        try {
            // _id is the null-column hack, letting an empty values set still insert a row.
            // SQLiteDatabase.insert reports a failed insert, such as a unique-key conflict, as -1
            // rather than throwing, which sends control to the update below.
            long rowId = db.insert(tableNames[match], "_id", values);
            if (rowId > 0) {
                if (SETTINGS == match) {
                    bumpSettingsVersion();
                }
                // The new row id is appended to the URI passed in, so row 5 of the settings list
                // comes back as settings/5.
                result = uri.buildUpon().appendPath(String.valueOf(rowId)).build();
                return result;
            }

        } catch (Exception ex) {
            Log.d("FLocker.Database", "insert into " + tableNames[match] + " failed: ", ex);
        }

        // The update runs only when the caller asked for it and both the key column and its value
        // are present; the match uses a bound argument, as in name=? with theme.
        if (updateOnFail && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(keyValue)) {
            try {
                // db.update returns the number of rows changed, which is what rowId holds here.
                long rowId = db.update(tableNames[match], values, key + "=?", new String[] {
                    keyValue
                });
                if (rowId > 0) {
                    if (SETTINGS == match) {
                        bumpSettingsVersion();
                    }
                    // Here the URI ends in the key value, not a row id, so an updated setting
                    // named theme comes back as settings/theme.
                    result = uri.buildUpon().appendPath(keyValue).build();
                }
            } catch (Exception ex) {
                Log.d("FLocker.Database", "update " + tableNames[match] + " failed: ", ex);
            }
        }
        // null means nothing was written: the insert failed and either no fallback applied or the
        // fallback matched no row.
        return result;
    }

    @Override
    public final boolean onCreate() {
        // Only the helper is built here; no database is requested until a data method asks for
        // one.
        dbHelper = new QiGameDatabaseHelper(getContext());
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs,
                              String sortOrder) {
        int uriMatch = matchUri(uri);
        Cursor cursor = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Without a database the caller still gets a cursor: an empty one with the requested
        // columns, or with a single _id column when none were asked for.
        if (db == null) {
            String[] columns = projectionIn;
            if (columns == null)
                columns = new String[] {
                    "_id"
                };
            return new MatrixCursor(columns, 1);
        }

        if (uriMatch < tableNames.length) {
            String tableName = tableNames[uriMatch];
            String orderBy = sortOrder;
            // List queries default to _id order; single-row queries use sortOrder as given.
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "_id ASC";
            }

            try {
                // A failing query is logged and leaves cursor null, which call() checks for.
                cursor = db.query(tableName, projectionIn, selection, selectionArgs, null, null, orderBy);
            } catch (Exception ex) {
                Log.d("FLocker.Database", "select from " + tableName + " where "+ selection + " " + selectionArgs + " failed: ", ex);
            }
        } else {
            // Same key-column choice as in delete and update: role, qrcode_history and settings
            // match on quoted text keys, and the rest use keyLiteral on the last path segment.
            uriMatch -= OFFSET;

            String tableName = tableNames[uriMatch];
            String keyField = "_id";
            boolean stringType = false;
            switch (uriMatch) {
                case ROLE:
                    keyField = "name";
                    stringType = true;
                    break;
                case SCENE:
                    keyField = "scene_id";
                    break;
                case AD:
                    keyField = "ad_id";
                    break;
                case FEEDBACK:
                    keyField = "msg_id";
                    break;
                case ELEMENT:
                    keyField = "obj_id";
                    break;
                case MESSAGE:
                    keyField = "msg_id";
                    break;
                case CITY:
                    keyField = "code";
                    break;
                case QR_HISTORY:
                    keyField = "text";
                    stringType = true;
                    break;
                case SETTINGS:
                    keyField = "name";
                    stringType = true;
                    break;
                case NEWPOPAPP:
                    keyField = "app_id";
                    break;
            }

            String where;
            if (TextUtils.isEmpty(selection)) {
                if (stringType) {
                    where = keyField + " = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                } else {
                    where = keyField + " = " + keyLiteral(uri.getLastPathSegment());
                }
            } else {
                if (stringType) {
                    where = selection + " AND " + keyField + " = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                } else {
                    where = selection + " AND " + keyField + " = " + keyLiteral(uri.getLastPathSegment());
                }
            }

            try {
                cursor = db.query(tableName, projectionIn, where, selectionArgs, null, null, sortOrder);
            } catch (Exception ex) {
                Log.d("FLocker.Database", "update " + tableName + " where "+ where + " " + selectionArgs + " failed: ", ex);
            }
        }

        if (cursor != null) {
            // The cursor watches the URI it was queried with, so a notifyChange on that URI, such
            // as bulkInsert sends for settings, tells its owner to reload.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriMatch = matchUri(uri);
        int count = 0;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tableName = null;
        String where = null;
        // List updates apply values to every row the selection matches, or to all rows if it is
        // empty.
        if (uriMatch < tableNames.length) {
            tableName = tableNames[uriMatch];
            where = selection;
        } else {
            // Single-row updates map the code back to a table index and match on the key column,
            // as in delete.
            uriMatch -= OFFSET;

            tableName = tableNames[uriMatch];
            String keyField = "_id";
            boolean stringType = false;
            switch (uriMatch) {
                case ROLE:
                    keyField = "name";
                    stringType = true;
                    break;
                case SCENE:
                    keyField = "scene_id";
                    break;
                case AD:
                    keyField = "ad_id";
                    break;
                case FEEDBACK:
                    keyField = "msg_id";
                    break;
                case ELEMENT:
                    keyField = "obj_id";
                    break;
                case MESSAGE:
                    keyField = "msg_id";
                    break;
                case CITY:
                    keyField = "code";
                    break;
                case QR_HISTORY:
                    keyField = "text";
                    stringType = true;
                    break;
                case SETTINGS:
                    keyField = "name";
                    stringType = true;
                    break;
                case NEWPOPAPP:
                    keyField = "app_id";
                    break;
                // A saying update with null or empty values skips db.update: it adds one to NUM
                // for the row whose _id is the last path segment and returns the number of rows
                // changed, or 0 if the statement fails. With values present it falls through to a
                // normal update on _id.
                case SAYING:
                    // without values, an update of a saying just bumps its counter
                    if (values == null || values.size() == 0) {
                        try {
                            String sql = "UPDATE saying SET NUM=NUM+1 WHERE _id=" + uri.getLastPathSegment();
                            // try-with-resources closes the compiled statement after it runs.
                            try (SQLiteStatement statement = db.compileStatement(sql)) {
                                return statement.executeUpdateDelete();
                            }
                        } catch (Exception e) {
                            return 0;
                        }
                    }
                    break;
            }

            if (TextUtils.isEmpty(selection)) {
                if (stringType) {
                    where = keyField + " = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                } else {
                    where = keyField + " = " + keyLiteral(uri.getLastPathSegment());
                }
            } else {
                if (stringType) {
                    where = selection + " AND " + keyField + " = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                } else {
                    where = selection + " AND " + keyField + " = " + keyLiteral(uri.getLastPathSegment());
                }
            }
        }

        try {
            count = db.update(tableName, values, where, selectionArgs);
            // uriMatch is the table index here on both paths, so settings updates bump the version
            // only when a row changed.
            if (SETTINGS == uriMatch && count > 0) {
                bumpSettingsVersion();
            }
        } catch (Exception ex) {
            // Failures are logged and reported as 0 rows.
            Log.d("FLocker.Database", "update " + tableName + " where "+ where + " " + selectionArgs + " failed: ", ex);
        }

        return count;
    }

    static {
        // URIs not registered below match NO_MATCH, which matchUri rejects.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        String authority = "com.qigame.lock.funnylocker";
        // List URIs register with their table index as the code.
        uriMatcher.addURI(authority, "res", RESOURCE);
        uriMatcher.addURI(authority, "role", ROLE);
        uriMatcher.addURI(authority, "scene", SCENE);
        uriMatcher.addURI(authority, "scenery", SCENERY);
        uriMatcher.addURI(authority, "ad", AD);
        uriMatcher.addURI(authority, "app", APP);
        uriMatcher.addURI(authority, "feedback", FEEDBACK);
        uriMatcher.addURI(authority, "element", ELEMENT);
        uriMatcher.addURI(authority, "message", MESSAGE);
        uriMatcher.addURI(authority, "city", CITY);
        uriMatcher.addURI(authority, "saying", SAYING);
        uriMatcher.addURI(authority, "qrcode_history", QR_HISTORY);
        uriMatcher.addURI(authority, "settings", SETTINGS);
        uriMatcher.addURI(authority, "popapp", POPAPP);
        uriMatcher.addURI(authority, "newpopapp", NEWPOPAPP);

        // Single-row URIs register with index plus OFFSET; '#' accepts only a numeric segment and
        // '*' any single segment, so role, qrcode_history, settings, popapp and newpopapp take
        // text keys, and popapp's _id key then becomes a quoted string through keyLiteral when the
        // segment is not numeric.
        uriMatcher.addURI(authority, "res/#", RESOURCE+OFFSET);
        uriMatcher.addURI(authority, "role/*", ROLE+OFFSET);
        uriMatcher.addURI(authority, "scene/#", SCENE+OFFSET);
        uriMatcher.addURI(authority, "scenery/#", SCENERY+OFFSET);
        uriMatcher.addURI(authority, "ad/#", AD+OFFSET);
        uriMatcher.addURI(authority, "app/#", APP+OFFSET);
        uriMatcher.addURI(authority, "feedback/#", FEEDBACK+OFFSET);
        uriMatcher.addURI(authority, "element/#", ELEMENT+OFFSET);
        uriMatcher.addURI(authority, "message/#", MESSAGE+OFFSET);
        uriMatcher.addURI(authority, "city/#", CITY+OFFSET);
        uriMatcher.addURI(authority, "saying/#", SAYING+OFFSET);
        uriMatcher.addURI(authority, "qrcode_history/*", QR_HISTORY+OFFSET);
        uriMatcher.addURI(authority, "settings/*", SETTINGS+OFFSET);
        uriMatcher.addURI(authority, "popapp/*", POPAPP+OFFSET);
        uriMatcher.addURI(authority, "newpopapp/*", NEWPOPAPP+OFFSET);
    }
}
