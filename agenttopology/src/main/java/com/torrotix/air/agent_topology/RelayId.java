/*
 * Immutable, serialisable, comparable wrapper around a relay ID string that has passed the
 * Naming.isRelayId check. Equality, hashing and ordering all use only the string.
 */
package com.torrotix.air.agent_topology;

import com.torrotix.commons.util.Check;

import java.io.Serializable;

public final class RelayId implements Serializable, Comparable<RelayId> {
    private static final long serialVersionUID = 1L;

    private final String id;

    public RelayId(String id) {
        Check.nonNull(id);

        // A null ID fails Check.nonNull first. A string that fails the naming check is rejected
        // with IllegalArgumentException, so every instance holds a validated string.
        if (!Naming.isRelayId(id)) {
            throw new IllegalArgumentException("Invalid relay ID: " + id);
        }

        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RelayId) {
            return this.id.equals(((RelayId) obj).id);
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

    /**
     * Plain String ordering, so IDs sort lexicographically by character code.
     */
    public int compareTo(RelayId o) {
        return this.id.compareTo(o.id);
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the same string as getId().
     */
    public String getEndpointId() {
        return id;
    }
}
