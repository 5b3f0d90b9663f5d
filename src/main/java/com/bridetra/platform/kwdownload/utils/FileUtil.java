package com.bridetra.platform.kwdownload.utils;

import java.io.File;

/**
 * File helpers of the downloads.
 */
public class FileUtil {

    public static boolean isFileExist(File file) {
        return file != null && file.exists();
    }
}
