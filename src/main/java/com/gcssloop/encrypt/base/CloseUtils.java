/*
 * Gives callers a one-call close for any Closeable: an IOException from close is caught and
 * printed, never thrown to the caller.
 */
package com.gcssloop.encrypt.base;

import java.io.Closeable;
import java.io.IOException;

public class CloseUtils {
    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
