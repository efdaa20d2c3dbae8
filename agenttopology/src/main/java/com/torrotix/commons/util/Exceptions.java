package com.torrotix.commons.util;

public final class Exceptions {

    /**
     * Throws the given throwable as it is, whether it is checked or not.
     */
    public static void throwIt(Throwable t) {
        // Erasure makes the cast unchecked, so a checked throwable escapes undeclared and
        // unwrapped.
        Exceptions.<RuntimeException>throwAs(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwAs(Throwable t) throws T {
        throw (T) t;
    }

    private Exceptions() {
        throw new UnsupportedOperationException();
    }
}
