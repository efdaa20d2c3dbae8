/*
 * Immutable description of one relay: name, version, host name and IP address, JMS port and
 * network interfaces.
 */
package com.torrotix.air.agent_topology;

import java.util.Collections;
import java.util.List;

public final class RelayInfo {
    private final String name;
    private final String version;
    private final String hostname;
    /**
     * Stored as given with no range check.
     */
    private final int jmsPort;
    private final List<RelayNetworkInterface> networkInterfaces;
    private final String hostIpAddress;

    public RelayInfo(String name, String version, String hostname, String hostIpAddress, int jmsPort, List<RelayNetworkInterface> networkInterfaces) {
        this.name = name;
        this.version = version;
        this.hostname = hostname;
        this.hostIpAddress = hostIpAddress;
        this.jmsPort = jmsPort;
        // Collections.unmodifiableList returns a read-only view, not a copy. Later changes to the
        // caller's list still show through it, and a null list throws NullPointerException here.
        this.networkInterfaces = Collections.unmodifiableList(networkInterfaces);
    }

    /**
     * Only name, version and hostname are printed; the address, port and interfaces are left out.
     */
    public String toString() {
        return String.format("%s@%08x{name=%s, version=%s, hostname=%s}",
            getClass().getSimpleName(), System.identityHashCode(this), name, version, hostname);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getHostname() {
        return hostname;
    }

    public String getHostIpAddress() {
        return hostIpAddress;
    }

    public int getJmsPort() {
        return jmsPort;
    }

    public List<RelayNetworkInterface> getNetworkInterfaces() {
        return networkInterfaces;
    }
}
