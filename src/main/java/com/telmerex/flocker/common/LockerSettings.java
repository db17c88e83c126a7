package com.telmerex.flocker.common;

/**
 * The app's defaults that the database helpers seed into a new database.
 */
public final class LockerSettings {

    /**
     * Whether a new database gets a prefs_pulldown_menu_list row in settings.
     */
    public static final boolean pulldownMenuListEnabled = true;

    /**
     * The value of that row: the pull-down menu list, empty by default.
     */
    public static final String pulldownMenuListValue = "";

}
