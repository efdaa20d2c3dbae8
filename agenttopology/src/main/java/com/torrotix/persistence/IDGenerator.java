/*
 * Each call returns a fresh random (version 4) UUID; no state is kept.
 */
package com.torrotix.persistence;

import java.util.UUID;

public final class IDGenerator {

    public static UUID createID() {
        return UUID.randomUUID();
    }

    private IDGenerator() {
        throw new UnsupportedOperationException();
    }
}
