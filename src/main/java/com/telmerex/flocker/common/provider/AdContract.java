/*
 * Holds the ads content URI: the locker provider's base URI with an "ad" segment appended.
 */
package com.telmerex.flocker.common.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class AdContract implements BaseColumns {

    public static final Uri adContentUri = Uri.withAppendedPath(LockerContract.contentUri, "ad");

}
