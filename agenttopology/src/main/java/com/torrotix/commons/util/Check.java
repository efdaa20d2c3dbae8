package com.torrotix.commons.util;

import java.util.Collection;

/**
 * Argument checks that fail fast.
 */
public final class Check {

    public static void nonNull(Object o) {
        if (o == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Checks that the collection and each of its elements are not null.
     */
    public static void allNonNull(Collection<?> c) {
        nonNull(c);
        // Fails at the first null element; an empty collection passes.
        for (Object o : c) {
            nonNull(o);
        }
    }

    /**
     * Zero passes; only values below zero fail.
     */
    public static void nonNegative(int i) {
        if (i < 0) {
            throw new IllegalArgumentException("Negative value: " + i);
        }
    }

    /**
     * Zero fails; int arguments widen to long.
     */
    public static void positive(long l) {
        if (l <= 0) {
            throw new IllegalArgumentException("Non-positive value: " + l);
        }
    }

    private Check() {
        throw new UnsupportedOperationException();
    }
}
