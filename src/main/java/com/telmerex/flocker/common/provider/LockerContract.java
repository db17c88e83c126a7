/*
 * Holds the base content URI that other contracts, such as AdContract, extend with path segments.
 */
package com.telmerex.flocker.common.provider;

import android.net.Uri;

public final class LockerContract {

    public static final Uri contentUri = Uri.parse("content://com.qigame.lock.funnylocker");

}
