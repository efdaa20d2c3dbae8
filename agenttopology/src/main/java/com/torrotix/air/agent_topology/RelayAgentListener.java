/*
 * Callback contract for agents joining and leaving relays, reported one at a time or in batches.
 * Each event carries the relay and agent IDs, which the event constructor requires to be non-null,
 * plus a server ID that it does not check.
 */
package com.torrotix.air.agent_topology;

import com.torrotix.commons.util.Check;

import java.util.Collection;

public interface RelayAgentListener {
    public void relayAgentConnect(RelayAgentEvent e);

    public void relayAgentDisconnect(RelayAgentEvent e);

    public void relayAgentConnectBatch(Collection<RelayAgentEvent> batch);

    public void relayAgentDisconnectBatch(Collection<RelayAgentEvent> batch);

    /**
     * Immutable event value. Its toString prints the class name, the identity hash as eight hex
     * digits, and the three IDs.
     */
    public static final class RelayAgentEvent {
        /**
         * Not checked in the constructor, so this may be null while relayId and agentId never are.
         */
        final ServerId serverId;
        final RelayId relayId;
        final AgentId agentId;

        public RelayAgentEvent(ServerId serverId, RelayId relayId, AgentId agentId) {
            Check.nonNull(relayId);
            Check.nonNull(agentId);
            this.serverId = serverId;
            this.relayId = relayId;
            this.agentId = agentId;
        }

        public String toString() {
            return String.format("%s@%08x{serverId=%s, relayId=%s, agentId=%s}",
                getClass().getSimpleName(), System.identityHashCode(this), serverId, relayId, agentId);
        }

        public ServerId getServerId() {
            return serverId;
        }

        public RelayId getRelayId() {
            return relayId;
        }

        public AgentId getAgentId() {
            return agentId;
        }
    }
}
