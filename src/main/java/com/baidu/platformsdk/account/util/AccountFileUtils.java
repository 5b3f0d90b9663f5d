package com.baidu.platformsdk.account.util;

import java.io.File;
import java.io.IOException;

/**
 * Files the login screens leave behind (e.g. a downloaded installer).
 */
public class AccountFileUtils
{
    /**
     * Deletes the file; a missing file is fine, one that stays is an error.
     */
    public static void deleteFile(String path) throws IOException
    {
        File file = new File(path);
        if (file.exists() && !file.delete())
        {
            throw new IOException("cannot delete " + path);
        }
    }
}
