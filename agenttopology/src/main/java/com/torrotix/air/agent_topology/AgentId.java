package com.torrotix.air.agent_topology;

import com.torrotix.commons.util.Check;

import java.io.Serializable;

/**
 * Uniquely identifies an Agent.
 */
public final class AgentId
implements Serializable, Comparable<AgentId> {

    /*--------------------(Constants)------------------------*/

    private static final long serialVersionUID = 1L;

    /*------------------(Member Variables)---------------------*/

    private final String id;

    /*---------------------(Constructors)------------------------*/

    /**
     * Constructor.
     *
     * @param id
     *     The agent ID. Not null.
     *
     * @throws IllegalArgumentException
     *     If the string is not properly formatted for an agent ID.
     */
    public AgentId(String id) {

        Check.nonNull( id );
        // Every instance holds an ID that passed the naming check, so no other method needs to
        // validate it again.
        if ( !Naming.isAgentId( id ) ) {
            throw new IllegalArgumentException( "Invalid agent ID: " + id );
        }

        this.id = id;
    }

    /*---------------------(Methods)------------------------*/

    @Override
    public boolean equals(Object obj) {

        if ( obj instanceof AgentId ) {
            // Equality, hashCode and compareTo all use only the ID string, which keeps them
            // consistent in hash and sorted collections.
            return this.id.equals( ( (AgentId) obj ).id );
        }

        return false;
    }

    @Override
    public int hashCode() {

        return id.hashCode();
    }

    @Override
    public String toString() {

        return getId();
    }

    @Override
    public int compareTo(AgentId o) {

        return this.id.compareTo( o.id );
    }

    /*--------------------(Accessors)----------------------*/

    public String getId() {
        return id;
    }

    public String getEndpointId() {

        // The endpoint ID is the same string as the agent ID.
        return id;
    }

}
