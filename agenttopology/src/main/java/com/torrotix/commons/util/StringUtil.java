/*
 * Null and the zero-length string both count as empty; whitespace does not.
 */
package com.torrotix.commons.util;

public final class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private StringUtil() {
        throw new UnsupportedOperationException();
    }
}
