package com.solsara;

/**
 * Run-time switches of the recovery engine, read by the unloader and the table analyzer.
 */
public class DBRConfig {
    /** Bridge mode: create target tables with the dictionary's column sizes instead of wide columns. */
    public static boolean isRestrictCreateTableMode = false;
    /** Row cap a table viewer sets for "view only"; an unload under this cap writes no control file. */
    public static int UNLOAD_ROW_COUNT_FOR_VIEW_ONLY = 1000;
    /** Rows sampled per segment when the table analyzer guesses column types. */
    public static int ROW_COUNT_FOR_SCAN_TABLES = 1000;
}
