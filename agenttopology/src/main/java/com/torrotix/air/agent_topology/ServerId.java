/*
 * Immutable, serialisable, comparable wrapper around a server ID string that has passed the
 * Naming.isServerId check. Equality, hashing and ordering use only the string.
 */
package com.torrotix.air.agent_topology;

import com.torrotix.commons.util.Check;

import java.io.Serializable;

public final class ServerId implements Serializable, Comparable<ServerId> {
    private static final long serialVersionUID = 1L;

    private final String id;

    public ServerId(String id) {
        Check.nonNull(id);

        // Rejected with IllegalArgumentException if the naming check fails, so every instance
        // holds a validated string.
        if (!Naming.isServerId(id)) {
            throw new IllegalArgumentException("Invalid server ID: " +id);
        }

        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ServerId) {
            return this.id.equals(((ServerId) obj).id);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }

    public int compareTo(ServerId o) {
        return this.id.compareTo(o.id);
    }

    public String getId() {
        return id;
    }

    /**
     * Returns everything after the first '-'. For example, "a-b-c" gives "b-c". With no '-',
     * indexOf returns -1, so the substring starts at 0 and the whole ID is returned.
     */
    public String getBrokerId() {
        return id.substring(id.indexOf('-') + 1);
    }
}
