package com.bridetra.platform.util;

/**
 * Switches and names shared by the platform pages.
 */
public class Constants {
    /** true: games download inside the SDK; false: through the system DownloadManager. */
    public static boolean isDownloadNative = true;

    /** Statistic action names of the personal centre. */
    public static String personal_center_switch = "personal_center_switch";
    public static String personal_center_bind = "personal_center_bind";

    /** Screen size in pixels, filled in on first use. */
    public static int screen_height = 0;
    /**
     * Zero means not yet measured; code that fills these checks for 0 first, so an earlier value
     * is kept.
     */
    public static int screen_width = 0;
}
