/*
 * Closes streams and releases HTTP entities while swallowing any exception, and does nothing on
 * null.
 */
package com.bridetra.platform.kwdownload.utils;

import java.io.Closeable;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Quiet closing of the download's streams and answers.
 */
public class Utils {

    public static void closeCloseable(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    public static void closeHttpEntity(HttpEntity entity) {
        if (entity != null) {
            try {
                // consume reads the rest of the entity's content and closes its stream, which lets
                // the connection be reused.
                EntityUtils.consume(entity);
            } catch (Exception e) {
            }
        }
    }
}
