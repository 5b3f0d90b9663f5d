/*
 * Null-tolerant file checks and deletion, plus size formatting through Android's Formatter.
 */
package com.bridetra.platform.kwdownload.utils;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;

/**
 * File helpers of the downloads.
 */
public class FileUtil {

    public static boolean isFileExist(File file) {
        return file != null && file.exists();
    }

    public static void deleteFileSafely(File file) {
        if (file != null && file.exists()) {
            // The result of delete is ignored, so a file that cannot be deleted stays without
            // notice.
            file.delete();
        }
    }

    /** A size for people, e.g. "1.2 MB". */
    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }
}
