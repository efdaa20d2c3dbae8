/*
 * Callback contract for servers connecting and disconnecting, with one event type that carries the
 * server ID.
 */
package com.torrotix.air.agent_topology;

public interface ServerListener {
    public void serverConnect(ServerEvent e);

    public void serverDisconnect(ServerEvent e);

    public static class ServerEvent {
        /**
         * Not checked for null, and the class is not final, so it can be subclassed.
         */
        final ServerId serverId;

        public ServerEvent(ServerId serverId) {
            this.serverId = serverId;
        }

        public String toString() {
            return String.format("%s@%08x{serverId=%s}",
                getClass().getSimpleName(), System.identityHashCode(this), serverId);
        }

        public ServerId getServerId() {
            return serverId;
        }
    }
}
