package com.gcssloop.encrypt.base;

public class TextUtils {
    /**
     * True for null or empty text.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
