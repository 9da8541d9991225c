/*
 * Closes a stream, ignoring null and any exception from close, for use in finally blocks.
 */
package com.yang.androidaar;

import java.io.Closeable;

public class IOUtil {
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // ignore
        }
    }
}
