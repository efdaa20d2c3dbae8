/*
 * Immutable holder for one relay network interface: a name, a host name and an IP address, all
 * strings stored as given with no checks, nulls included.
 */
package com.torrotix.air.agent_topology;

public final class RelayNetworkInterface {
    private final String name;
    private final String hostname;
    private final String ipAddress;

    public RelayNetworkInterface(String name, String hostname, String ipAddress) {
        this.name = name;
        this.hostname = hostname;
        this.ipAddress = ipAddress;
    }

    public String getName() {
        return name;
    }

    public String getHostname() {
        return hostname;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
