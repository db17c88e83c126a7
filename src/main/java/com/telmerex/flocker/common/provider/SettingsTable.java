/*
 * Gives the settings table's content URI: the contract's base URI with a settings segment
 * appended.
 */
package com.telmerex.flocker.common.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class SettingsTable implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.withAppendedPath(LockerContract.contentUri, "settings");

}
