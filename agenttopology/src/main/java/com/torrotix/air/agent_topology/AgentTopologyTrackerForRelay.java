/*
 * Keeps track of which agents and servers are connected to one relay and turns each connect or
 * disconnect event into JSON notifications on JMS queues. The server and agent callbacks update
 * two sets while holding this object's lock and copy the other set. They then release the lock and
 * send one message for each server and agent pair. A newly connected server first receives a
 * relay-info message describing the relay and its network interfaces, then a connect message for
 * every known agent. The producers are created in doRegisterWithJMS and closed in doClose, both of
 * which expect the caller to hold the lock; until registration happens, sends do nothing.
 */
package com.torrotix.air.agent_topology;

import com.torrotix.commons.util.Check;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Tracks the topology of Relay agents in JMS broadcast messages.
 */
public class AgentTopologyTrackerForRelay extends AbstractAgentTopologyTrackerForRelay {
    
    /**
     * Also handed out through getLogger, so the overridden hook logs under this class's category.
     */
    private static final Logger log = Logger.getLogger(AgentTopologyTrackerForRelay.class);

    /** The relay being represented by this object. */
    private final RelayId relayId;
    /** The set of connected agents. */
    private final Set<AgentId> connectedAgents;
    /** The set of connected servers. */
    private final Set<Server> connectedServers;
    /** The registration for Relay agent messages. */
    private RegisteredProducer relayAgentMessageRegistration;
    /** The registration for Relay messages. */
    private RegisteredProducer relayMessageRegistration;
    /**
     * Source of the name, version, hostname, JMS port and interface list placed in every
     * relay-info message.
     */
    private final RelayInfo relayInfo;
    
    /**
     * Subclass constructor that defines the Relay ID setting.
     */
    public AgentTopologyTrackerForRelay(RelayId relayId, RelayInfo relayInfo) {
        super();
        // Both are checked up front because every message built later dereferences relayId, and
        // relay-info messages dereference relayInfo.
        Check.nonNull(relayId);
        Check.nonNull(relayInfo);
        this.relayId = relayId;
        this.relayInfo = relayInfo;
        // Plain HashSets guarded by synchronized(this) in the callbacks; a repeated connect for
        // the same agent stores it once but still sends messages again.
        connectedAgents = new HashSet<AgentId>();
        connectedServers = new HashSet<Server>();
        if (log.isDebugEnabled()) {
            log.debug("Using relayId=" + relayId);
        }
    }

    @Override
    public void serverConnect(ServerListener.ServerEvent event) {
        Check.nonNull(event);
        if (log.isDebugEnabled()) {
            log.debug("Server connect: " + event);
        }
        AgentId[] agents = null;
        // The sets are copied into arrays under the lock so the send loops can run after it is
        // released, while other callbacks keep changing the sets; each send takes the lock again
        // on its own.
        synchronized (this) {
            connectedServers.add(new Server(event.serverId));
            agents = connectedAgents.toArray(new AgentId[connectedAgents.size()]);
        }
        // Relay info goes out before the agent connects, so the server learns about the relay
        // first. For example, with agents A and B known, new server S gets relay-info, then
        // S->relay->A and S->relay->B, with the agent order following HashSet iteration.
        sendRelayInfo(event.serverId);
        if (agents != null) {
            for (AgentId a : agents) {
                sendConnect(event.serverId, a);
            }
        }
    }

    @Override
    public void serverDisconnect(ServerListener.ServerEvent event) {
        Check.nonNull(event);
        if (log.isDebugEnabled()) {
            log.debug("Server disconnect: " + event);
        }
        AgentId[] agents = null;
        synchronized (this) {
            connectedServers.remove(new Server(event.serverId));
            // If the departing server was the last one, agents stays null and nothing is sent.
            // With servers S1 and S2 connected, S1 leaving sends S1 a disconnect for each known
            // agent.
            if (!connectedServers.isEmpty()) {
                agents = connectedAgents.toArray(new AgentId[connectedAgents.size()]);
            }
        }
        if (agents != null) {
            for (AgentId a : agents) {
                sendDisconnect(event.serverId, a);
            }
        }
    }

    @Override
    public void agentConnect(AgentListener.AgentEvent event) {
        Check.nonNull(event);
        if (log.isDebugEnabled()) {
            log.debug("Agent connect: " + event);
        }
        Server[] servers = null;
        synchronized (this) {
            // The agent is recorded even with no servers connected, so serverConnect can announce
            // it to servers that arrive later.
            connectedAgents.add(event.agentId);
            if (!connectedServers.isEmpty()) {
                servers = connectedServers.toArray(new Server[connectedServers.size()]);
            }
        }
        if (servers != null) {
            for (Server s : servers) {
                sendConnect(s.id, event.agentId);
            }
        }
    }

    @Override
    public void agentDisconnect(AgentListener.AgentEvent event) {
        Check.nonNull(event);
        if (log.isDebugEnabled()) {
            log.debug("Agent disconnect: " + event);
        }
        Server[] servers = null;
        synchronized (this) {
            // The agent is dropped first, so a server connecting afterwards will not be told about
            // it; every remaining server gets one disconnect.
            connectedAgents.remove(event.agentId);
            if (!connectedServers.isEmpty()) {
                servers = connectedServers.toArray(new Server[connectedServers.size()]);
            }
        }
        if (servers != null) {
            for (Server s : servers) {
                sendDisconnect(s.id, event.agentId);
            }
        }
    }

    @Override
    protected void doRegisterWithJMS(Connection connection) throws JMSException {
        // Only enforced when assertions are enabled; the producer fields are also read by the
        // synchronized send methods.
        assert Thread.holdsLock(this);
        // Agent online and offline events use the relayed-agent queue, while relay-info messages
        // use the separate relay message queue.
        relayAgentMessageRegistration = new RegisteredProducer(connection, Naming.getRelayedAgentQueue());
        relayMessageRegistration = new RegisteredProducer(connection, Naming.getRelayMsgQueue());
    }

    @Override
    protected void doClose() {
        assert Thread.holdsLock(this);
        // The null checks let doClose run before registration or after only one producer was
        // created.
        if (relayMessageRegistration != null) {
            relayMessageRegistration.close();
        }
        if (relayAgentMessageRegistration != null) {
            relayAgentMessageRegistration.close();
        }
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    /**
     * Sends an "agent connected" notification.
     * @param serverId the ID of the server to which the agent is connected.
     * @param agentId the ID of agent that connected.
     */
    private void sendConnect(ServerId serverId, AgentId agentId) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Sending agent connect: %s->%s->%s", serverId, relayId, agentId));
        }
        // createMessage returns null on a JSON error, and send then drops the message after a
        // debug log.
        send(createMessage(serverId, agentId, true));
    }

    /**
     * Sends an "agent disconnected" notification.
     * @param serverId the ID of the server to which the agent is disconnected.
     * @param agentId the ID of agent that disconnected.
     */
    private void sendDisconnect(ServerId serverId, AgentId agentId) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Sending agent disconnect: %s->%s->%s", serverId, relayId, agentId));
        }
        send(createMessage(serverId, agentId, false));
    }


    /**
     * Creates a message.
     * @param serverId the server ID.
     * @param agentId the agent ID.
     * @param online the online status.
     */
    private JSONObject createMessage(ServerId serverId, AgentId agentId, boolean online) {
        try {
            JSONObject json = new JSONObject();
            // The online flag picks the event type: true gives ONLINE and false gives OFFLINE.
            String type = Naming.ONLINE;
            if (!online) {
                type = Naming.OFFLINE;
            }
            json.put(Naming.EVENT_TYPE, type);
            // When serverId is null the SERVER_ID key is left out entirely rather than written as
            // null.
            if (serverId != null) {
                json.put(Naming.SERVER_ID, serverId.getId());
            }
            json.put(Naming.RELAY_ID, relayId.getId());
            json.put(Naming.AGENT_ID, agentId.getId());
            // Wall-clock milliseconds at creation time, not at delivery.
            json.put(Naming.TIMESTAMP, System.currentTimeMillis());
            if (log.isDebugEnabled()) {
                log.debug("Created message: " + json.toString());
            }
            return json;
        }
        catch (JSONException e) {
            log.error("Error creating relay agent message: " + e.getMessage(), e);
            // Returning null instead of throwing lets the callers' loops go on to the remaining
            // servers or agents.
            return null;
        }
    }

    /**
     * Sends a relay info message.
     * @param serverId the ID of the server to which the relay info should be sent.
     */
    private void sendRelayInfo(ServerId serverId) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Sending relay info message: %s->%s", serverId, relayId));
        }
        sendRelayMsg(createRelayInfoMessage(serverId));
    }

    /**
     * Creates a relay info message.
     * @param serverId the server ID.
     */
    private JSONObject createRelayInfoMessage(ServerId serverId) {
        try {
            JSONObject json = new JSONObject();
            json.put(Naming.EVENT_TYPE, Naming.RELAY_INFO_EVENT);
            if (serverId != null) {
                json.put(Naming.SERVER_ID, serverId.getId());
            }
            json.put(Naming.RELAY_ID, relayId.getId());
            json.put(Naming.TIMESTAMP, System.currentTimeMillis());
            json.put(Naming.RELAY_NAME, relayInfo.getName());
            json.put(Naming.RELAY_VERSION, relayInfo.getVersion());
            json.put(Naming.RELAY_HOSTNAME, relayInfo.getHostname());
            json.put(Naming.RELAY_HOST_JMS_PORT, relayInfo.getJmsPort());

            // A null interface list yields an empty array, and RELAY_NETWORK_INTERFACES is always
            // written.
            JSONArray ntwkIntfcJsonArr = new JSONArray();
            List<RelayNetworkInterface> networkInterfaces = relayInfo.getNetworkInterfaces();
            if (networkInterfaces != null) {
                for (RelayNetworkInterface netwIntfc : networkInterfaces) {
                    JSONObject ntwkIntfcJsonObj = new JSONObject();
                    String ifName = netwIntfc.getName();
                    String ifHostname = netwIntfc.getHostname();
                    String ifIpAddress = netwIntfc.getIpAddress();
                    // Null interface fields become empty strings, so every interface object
                    // carries all three keys.
                    ntwkIntfcJsonObj.put(Naming.RELAY_NIC_JSON_NAME, ifName != null ? ifName : "");
                    ntwkIntfcJsonObj.put(Naming.RELAY_NIC_JSON_HOSTNAME, ifHostname != null ? ifHostname : "");
                    ntwkIntfcJsonObj.put(Naming.RELAY_NIC_JSON_IPADDR, ifIpAddress != null ? ifIpAddress : "");
                    ntwkIntfcJsonArr.put(ntwkIntfcJsonObj);
                }
            }
            json.put(Naming.RELAY_NETWORK_INTERFACES, ntwkIntfcJsonArr);

            if (log.isDebugEnabled()) {
                log.debug("Created message: " + json.toString());
            }
            return json;
        }
        catch (JSONException e) {
            log.error("Error creating relay info message: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Sends a JMS message.
     * @param json the message to send.
     */
    private synchronized void send(JSONObject json) {
        // Synchronized so the producer is not used while doRegisterWithJMS or doClose replaces or
        // closes it under the same lock. Any exception is logged and swallowed so one failed send
        // does not stop the caller's loop.
        if (json == null) {
            if (log.isDebugEnabled()) {
                log.debug("Attempt to send null message");
            }
            return;
        }
        try {
            if (relayAgentMessageRegistration != null) {
                relayAgentMessageRegistration.send(json);
            }
        }
        catch (Exception e) {
            log.error("Error sending relay agent message: " + e.toString(), e);
        }
    }


    /**
     * Sends a JMS message.
     * @param json the message to send.
     */
    private synchronized void sendRelayMsg(JSONObject json) {
        // Same null handling, locking and error handling as send, but for the relay message
        // producer used by relay-info messages.
        if (json == null) {
            if (log.isDebugEnabled()) {
                log.debug("Attempt to send relay null message");
            }
            return;
        }
        try {
            if (relayMessageRegistration != null) {
                relayMessageRegistration.send(json);
            }
        }
        catch (Exception e) {
            log.error("Error sending relay message: " + e.toString(), e);
        }
    }

    /**
     * Returns the same instance passed to the constructor.
     */
    public RelayInfo getRelayInfo() {
        return relayInfo;
    }

}
