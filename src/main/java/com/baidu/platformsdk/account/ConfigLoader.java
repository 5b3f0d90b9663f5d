/*
 * Reads JSON configuration either from a bundled raw resource, which may be decoded through
 * DataCodec, or from a file in the app's private storage, and writes JSON back to that storage.
 * Failures come back as null or false instead of exceptions. A shared executor built once in the
 * static block runs any Runnable passed to sync.
 */
package com.baidu.platformsdk.account;

import android.content.Context;

import com.baidu.platformsdk.protocol.codec.DataCodec;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ThreadPoolUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class ConfigLoader {

    private static final String sCharset = "utf-8";
    private static ExecutorService sSingleThreadPool;

    static {
        sSingleThreadPool = ThreadPoolUtils.newSingleThreadPool();
    }

    /**
     * Submits without waiting; the returned Future is dropped, so an exception thrown by the task
     * is not reported to the caller.
     */
    protected static void sync(Runnable runnable) {
        sSingleThreadPool.submit(runnable);
    }

    protected ConfigLoader() {
    }

    /**
     * Reads the whole stream in 128-byte chunks, closes it, then turns the bytes into a string
     * either by DataCodec decoding or as UTF-8. Any read, decode or JSON parse error yields null.
     */
    private static JSONObject loadJSONFile(Context context, InputStream inputStream, boolean needDecrypt) {
        JSONObject json = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[128];
            int received = 0;
            while ((received = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, received);
            }
            inputStream.close();
            String content = null;
            if (needDecrypt) {
                byte[] encodedBuf = byteArrayOutputStream.toByteArray();
                content = DataCodec.decode(encodedBuf);
            } else {
                content = new String(byteArrayOutputStream.toByteArray(), sCharset);
            }
            json = new JSONObject(content);
        } catch (Exception e) {
            json = null;
        }
        return json;
    }

    /**
     * Bundled files can be read encoded or as plain text, as chosen by needDecrypt.
     */
    protected static JSONObject loadDefaultJSONFile(Context context, String filename, boolean needDecrypt) {
        InputStream inputStream = context.getResources().openRawResource(ResourceHelper.getRawId(context, filename));
        return loadJSONFile(context, inputStream, needDecrypt);
    }

    /**
     * A missing or unreadable file yields null, and these files are always read as plain UTF-8
     * without decoding.
     */
    protected static JSONObject loadUpdateJSONFile(Context context, String filename) {
        JSONObject json = null;
        try {
            InputStream inputStream = context.openFileInput(filename);
            json = loadJSONFile(context, inputStream, false);
        } catch (Exception e) {
            json = null;
        }
        return json;
    }

    /**
     * MODE_PRIVATE replaces any existing file. The JSON is written as plain UTF-8, which matches
     * how loadUpdateJSONFile reads it, and any failure, including a null json, returns false.
     */
    protected static boolean saveUpdateJSONFile(Context context, JSONObject json, String filename) {
        try (FileOutputStream fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            fileOutputStream.write(json.toString().getBytes(sCharset));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
