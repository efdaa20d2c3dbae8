/*
 * Holds one relay's reported name, id, host and active flag, as built by RelayStatusProtocol from
 * a received status message.
 */
package com.torrotix.anthill3.relay.command;

/**
 *  Represents the status of a relay.
 */
public class RelayStatus {

    private String name;
    private String relayId;
    private String hostname;
    private boolean active;

    /**
     * Protected, so only subclasses and this package can create an empty instance and fill it
     * through the protected setters.
     */
    protected RelayStatus() {
        super();
    }

    public RelayStatus(String name, String relayId, String hostname, boolean active) {
        setName(name);
        setRelayId(relayId);
        setHostname(hostname);
        setActive(active);
    }

    /**
     * For name Pump, id r1, host box and active true, this gives Pump (r1@box): active.
     */
    public String toString() {
        return String.format("%s (%s@%s): %s",
                getName(), getRelayId(), getHostname(), 
                (isActive() ? "active" : "inactive"));
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public String getRelayId() {
        return relayId;
    }

    protected void setRelayId(String relayId) {
        this.relayId = relayId;
    }

    public String getHostname() {
        return hostname;
    }

    protected void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public boolean isActive() {
        return active;
    }

    protected void setActive(boolean active) {
        this.active = active;
    }
}
