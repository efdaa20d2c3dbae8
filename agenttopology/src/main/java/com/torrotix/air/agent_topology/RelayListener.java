/*
 * Callback contract for relays connecting and disconnecting and for relay details arriving. It
 * defines two immutable event types that reject a null relay ID, and the info event also rejects
 * null info.
 */
package com.torrotix.air.agent_topology;

import com.torrotix.commons.util.Check;

public interface RelayListener {
    public void relayConnect(RelayEvent e);

    public void relayDisconnect(RelayEvent e);

    public void relayInfo(RelayInfoEvent e);

    /**
     * Carries only the relay ID, and is used for both connect and disconnect.
     */
    public static final class RelayEvent {
        final RelayId relayId;

        public RelayEvent(RelayId relayId) {
            Check.nonNull(relayId);
            this.relayId = relayId;
        }

        public String toString() {
            return String.format("%s@%08x{relayId=%s}",
                getClass().getSimpleName(), System.identityHashCode(this), relayId);
        }

        public RelayId getRelayId() {
            return relayId;
        }
    }

    /**
     * Pairs a relay ID with its RelayInfo, and both are required to be non-null.
     */
    public static final class RelayInfoEvent {
        final RelayId relayId;
        final RelayInfo relayInfo;

        public RelayInfoEvent(RelayId relayId, RelayInfo relayInfo) {
            Check.nonNull(relayId);
            Check.nonNull(relayInfo);
            this.relayId = relayId;
            this.relayInfo = relayInfo;
        }

        /**
         * The relayInfo part uses RelayInfo.toString, which prints its name, version and hostname.
         */
        public String toString() {
            return String.format("%s@%08x{relayId=%s, relayInfo=%s}",
                getClass().getSimpleName(), System.identityHashCode(this), relayId, relayInfo);
        }

        public RelayId getRelayId() {
            return relayId;
        }

        public RelayInfo getRelayInfo() {
            return relayInfo;
        }
    }
}
