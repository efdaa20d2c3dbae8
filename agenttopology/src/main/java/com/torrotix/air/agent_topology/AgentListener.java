package com.torrotix.air.agent_topology;

import com.torrotix.commons.util.Check;

import java.util.Collection;

/**
 * Receives notifications about agent connections to and disconnections from the Relay.
 */
public interface AgentListener {

    /**
     * Invoked when an Agent has established a connection to the Relay.
     *
     * @param event
     *     Information about the connection. Not null.
     */
    void agentConnect(final AgentEvent event);

    /**
     * Invoked when an Agent's connection to the Relay has been disconnected.
     *
     * @param event
     *     Information about the disconnection. Not null.
     */
    void agentDisconnect(final AgentEvent event);

    /**
     * A batch--or vectorized--version of {@link #agentConnect(AgentEvent)}.
     *
     * @param batch
     *     A collection of instances of {@link AgentEvent}, where no value is null. Not null.
     */
    void agentConnectBatch(final Collection<AgentEvent> batch);

    /**
     * A vectorized version of {@link #agentDisconnect(AgentEvent)}.
     *
     * @param batch
     *     A collection of instances of {@link AgentEvent}, where no value is null. Not null.
     */
    void agentDisconnectBatch(final Collection<AgentEvent> batch);

    /**
     * Encapsulates the information about an Agent event.
     */
    final class AgentEvent {

        final AgentId agentId;

        public AgentEvent(final AgentId id) {

            // A null ID is rejected here, so getAgentId never returns null.
            Check.nonNull( id );

            this.agentId = id;
        }

        /**
         * equals is not overridden, so two distinct events for the same agent are never equal.
         */
        @Override
        public String toString() {

            // The identity hash, padded to eight hex digits, tells apart events for the same
            // agent: identity hash 0x1a2b prints as "AgentEvent@00001a2b{agentId=...}".
            return String.format( "%s@%08x{" +
                "agentId=%s" +
                "}"
                , getClass().getSimpleName()
                , Integer.valueOf( System.identityHashCode( this ) )
                , agentId
            );
        }

        public AgentId getAgentId() {

            return agentId;
        }

    }

}
