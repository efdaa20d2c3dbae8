package com.torrotix.air.agent_topology;

import com.torrotix.commons.util.Exceptions;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.CommandTypes;
import org.apache.activemq.command.ConnectionId;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.command.ConsumerId;
import org.apache.activemq.command.ConsumerInfo;
import org.apache.activemq.command.DataStructure;
import org.apache.activemq.command.MessageId;
import org.apache.activemq.command.RemoveInfo;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Converts the stream of messages from JMS into notifications about agent, relay, and server connection events.
 * 
 * Each event listener method is invoked for distinct messages that indicate an event. If a message indicates an event
 * that is redundant with other messages, then the event listener will not be notified.
 * 
 * The following message sources are processed:
 * <ul>
 * <li><b>Agent topic consumer advisories:</b> consumer registrations and removals on agent topics, tracked per
 * consumer ID and reported as agent connect/disconnect events.</li>
 * <li><b>Relayed agent messages:</b> JSON text messages reporting agent online/offline status through a relay.</li>
 * <li><b>Connection advisories:</b> connections and disconnections of relays and servers, tracked per connection
 * ID.</li>
 * <li><b>Relay messages:</b> JSON text messages carrying relay information events about the relay, its host, and its
 * network interfaces.</li>
 * </ul>
 */
abstract class AbstractAgentTopologyTrackerForServer implements ServerListener, RelayListener, RelayAgentListener,
        AgentListener {
    
    /**
     * This is the name of a system property read in the constructor. It overrides the flush delay
     * handed to the batcher.
     */
    final static String BATCH_FLUSH_DELAY_KEY =
            "com.torrotix.air.agent_topology.TopologyTrackerForServer.batchFlushDelay";
    
    final static long BATCH_FLUSH_DELAY_DEFAULT = 250;
    
    /**
     * This is the name of a system property read in the constructor. It overrides the maximum
     * batch size handed to the batcher.
     */
    final static String MAX_BATCH_SIZE_KEY =
            "com.torrotix.air.agent_topology.TopologyTrackerForServer.maxBatchSize";
    
    final static int MAX_BATCH_SIZE_DEFAULT = 1000;
    
    /**
     * getLogger() is called here from a field initializer while this constructor is still running,
     * so a subclass override must not rely on its own instance fields, which are not yet assigned
     * at this point.
     */
    private final Logger log = getLogger();
    
    private RegisteredConsumer agentTopicAdvisoryRegistration;
    private RegisteredConsumer relayAgentMessageRegistration;
    private RegisteredConsumer relayMessageRegistration;
    private RegisteredConsumer connectionAdvisoryRegistration;
    
    private boolean registeredWithJMS;
    private boolean closed;
    
    /** Used to run code in a controlled context. */
    private final ScheduledExecutorService executor;
    
    /**
     * This field is never read. It exists so the reaper object stays reachable exactly as long as
     * the tracker does. Once the tracker becomes unreachable, the reaper is finalized and shuts
     * the executor down, letting its daemon thread exit even if close() was never called.
     */
    private final Object executorReaper;
    
    /** Used to send deliver batches of events to consumers. */
    private final EventBatcher<?> batcher;
    
    /**
     * The following variables maintain state information for each registered consumer and connection. They are
     * implemented as maps and sets, so that an agent, relay or server may have several consumers or connections at the
     * same time, and only the first connect and the last disconnect produce an event.
     */
    private final Map<ConsumerId, AgentId> consumer2agentId; // Map from agent consumer IDs to agent endpoints
    private final Map<ConnectionId, RelayId> connection2relay; // Map from relay connection IDs to relay IDs
    private final Map<ConnectionId, ServerId> connection2server; // Map from server connection IDs to server IDs
    private final Map<RelayId, Set<ConnectionId>> relay2connections; // Map from relay IDs to logged-in connections
    private final Map<ServerId, Set<ConnectionId>> server2connections; // Map from server IDs to logged-in connections
    private final Map<AgentId, Set<ConsumerId>> agent2consumers; // Map from agent IDs to logged-in consumers
    
    /** This is used to parse the source host from a connection ID string. 
     *  Example connection ID String:
     *  ID:203.0.113.10-47816-1556655460506-16:0:1
     */
    private static final Pattern CONNECTION_STR_PATTERN = 
            Pattern.compile( "^ID:(.*?)(-[^-]*){3}$" );
    
    
    AbstractAgentTopologyTrackerForServer() {
        // Single thread for all processing, supports serial queue
        ThreadFactory threadFactory = new NamedThreadFactory(getClass() .getSimpleName() + "-executor",
                NamedThreadFactory.ThreadMode.DAEMON);
        // There is only one thread. Every queued event runs in submission order on it, which keeps
        // notifications in the order the messages were handled.
        executor = Executors.newScheduledThreadPool(1, threadFactory);
        
        // use a finalizer as a reaper to shut down the executor when we're gone
        executorReaper = new Object() {

            @Override
            protected void finalize() {
                // This runs on the finalizer thread. shutdown() lets events already queued still
                // run, unlike close(), which uses shutdownNow() and drops them.
                executor.shutdown();
            }
            
        };
        
        // Both values are read once, at construction. An absent or non-numeric system property
        // falls back to the default.
        long batchFlushDelay = Long.getLong(BATCH_FLUSH_DELAY_KEY, BATCH_FLUSH_DELAY_DEFAULT);
        int maxBatchSize = Integer.getInteger(MAX_BATCH_SIZE_KEY, MAX_BATCH_SIZE_DEFAULT);
        // The batcher is given the same executor, so whatever it runs there is serialized with the
        // direct events submitted below instead of racing them.
        batcher = EventBatcher.create(this, executor, batchFlushDelay, maxBatchSize);
        
        consumer2agentId = new HashMap<>();
        connection2relay = new HashMap<>();
        connection2server = new HashMap<>();
        relay2connections = new HashMap<>();
        server2connections = new HashMap<>();
        agent2consumers = new HashMap<>();
        
        if (log.isDebugEnabled()) {
            log.debug("Using batchFlushDelay=" + batchFlushDelay);
        }
    }
    
    /**
     * Initiates registration for consumption of relay and agent information.
     * 
     * @param connection on which to register for consumption
     * @throws JMSException if an error occurs creating the consumer
     */
    public synchronized void registerWithJMS(Connection connection) throws JMSException {
        if (closed) {
            throw new IllegalStateException();
        }
        if (registeredWithJMS) {
            throw new IllegalStateException();
        }
        // This flag is set before any consumer is created, so a registration that fails halfway
        // cannot be retried. Consumers created before the failure stay open until close(), which
        // skips the null ones.
        registeredWithJMS = true;
        registerForAgentTopicConsumerAdvisories(connection);
        registerForRelayAgentMessages(connection);
        registerForConnectionAdvisories(connection);
        registerForRelayMessages(connection);
        doRegisterWithJMS(connection);
    }
    
    /**
     * Cancels all consumers and releases all resources.
     */
    public synchronized void close() {
        if (!closed) {
            closed = true;
            closeAgentTopicAdvisoryRegistration();
            closeRelayAgentMessageRegistration();
            closeConnectionAdvisoryRegistration();
            closeRelayMessageRegistration();
            // Consumers are closed first, so no new events get queued. shutdownNow() then drops
            // events still waiting, so listeners can miss the last notifications; shutdownExecutor
            // drains them instead.
            executor.shutdownNow();
            doClose();
        }
    }
    
    /**
     * Invoked after registering the connection. Subclasses may override.
     */
    protected void doRegisterWithJMS(Connection connection) throws JMSException {}
    
    /**
     * Invoked by the close method. Subclasses may override.
     */
    protected void doClose() {}
    
    /**
     * Gets the logger. Subclasses need to provide this.
     * 
     * @return the logger for internal use
     */
    protected abstract Logger getLogger();
    
    void onAgentTopicAdvisory(Message msg) {
        if (log.isDebugEnabled()) {
            log.debug("Received agent topic advisory");
        }
        
        // Advisory payloads are only reachable through ActiveMQMessage. Any other message type is
        // dropped.
        if (!(msg instanceof ActiveMQMessage)) {
            if (log.isDebugEnabled()) {
                log.debug("Discarding agent topic advisory: improper message type");
            }
            return;
        }
        ActiveMQMessage amqMsg = (ActiveMQMessage) msg;
        
        if (amqMsg.getDataStructure() == null) {
            if (log.isDebugEnabled()) {
                log.debug("Discarding agent topic advisory: missing data structure");
            }
            return;
        }
        
        switch (amqMsg.getDataStructure().getDataStructureType()) {
        
            // A consumer has registered for a topic
            case CommandTypes.CONSUMER_INFO:
                ConsumerInfo consumer = (ConsumerInfo) amqMsg.getDataStructure();
                // The agent identity comes from the consumer's selector. Consumers whose selector
                // names no agent are never tracked, so their later removal is ignored too.
                AgentId agentId = Naming.getAgentIdFromSelector(consumer.getSelector());
                if (agentId == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Discarding agent topic advisory: no endpoint ID");
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Processing agent topic advisory: Agent " + agentId + " connected to consumer "
                                + consumer.getConsumerId());
                    }
                    // This returns false for a second consumer of an agent that is already
                    // connected, or for a repeated advisory for the same consumer. Only an agent's
                    // first consumer produces a connect event.
                    if (!registerAgentConnection(agentId, consumer.getConsumerId())) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format(
                                    "Skipping agent connect event: non-unique connection: %s -> %s",
                                    consumer.getConsumerId(), agentId));
                        }
                        return;
                    }
                    doAgentConnect(agentId);
                }
                break;
        
            // A consumer has disconnected for a topic
            case CommandTypes.REMOVE_INFO:
                RemoveInfo remove = (RemoveInfo) amqMsg.getDataStructure();
                if (!remove.isConsumerRemove()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Discarding agent topic advisory: is not consumer remove");
                    }
                    return;
                }
                // After the isConsumerRemove check, the removed object ID is a ConsumerId, so this
                // cast holds.
                ConsumerId consumerId = (ConsumerId) remove.getObjectId();
                // A consumer that was never registered yields null here and produces no event.
                agentId = unregisterAgentConnection(consumerId);
                if (agentId != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Processing agent topic advisory: Agent " + agentId + " disconnected to consumer "
                                + consumerId);
                    }
                    doAgentDisconnect(agentId);
                }
                break;

            default:
                if (log.isDebugEnabled()) {
                    log.debug("Discarding agent topic advisory: uninteresting data structure type");
                }
        }
    }
    
    void onRelayAgentMessage(Message msg) throws JMSException {
        if (log.isDebugEnabled()) {
            log.debug("Received relay agent message");
        }
        
        if (!(msg instanceof TextMessage)) {
            return;
        }
        
        TextMessage txtMsg = (TextMessage) msg;

        String txt = txtMsg.getText();
        ServerId serverId;
        RelayId relayId;
        AgentId agentId;
        boolean online;
        try {
            // A null body is turned into an exception so it takes the same log-and-discard path as
            // malformed JSON.
            if (txt == null) {
                throw new Exception("No message text");
            }
            
            JSONObject json = new JSONObject(txt);
            // getString throws when a key is absent, so a missing event type, relay ID or agent ID
            // discards the whole message. Only the server ID is optional; it stays null when
            // absent.
            String msgType = json.getString(Naming.EVENT_TYPE);
            
            if (Naming.ONLINE.equals(msgType)) {
                online = true;
            }
            else if (Naming.OFFLINE.equals(msgType)) {
                online = false;
            }
            else {
                // Any type other than online or offline is logged as an error and dropped.
                // onRelayMessage, by contrast, drops unknown types at debug level only.
                throw new Exception("Invalid message type: " + msgType);
            }
            
            serverId = null;
            if (json.has(Naming.SERVER_ID)) {
                serverId = new ServerId(json.getString(Naming.SERVER_ID));
            }
            relayId = new RelayId(json.getString(Naming.RELAY_ID));
            agentId = new AgentId(json.getString(Naming.AGENT_ID));
        }
        catch (Exception e) {
            log.error("Improper message; discarding: " + e.getMessage(), e);
            return;
        }
        
        // Finally we have an online/offline event, notify listeners
        if (online) {
            // Online and offline messages are not deduplicated here; every valid message becomes
            // an event.
            doRelayAgentConnect(serverId, relayId, agentId);
        }
        else {
            doRelayAgentDisconnect(serverId, relayId, agentId);
        }
    }
    
    void onConnectionAdvisory(Message msg) {
        if (log.isDebugEnabled()) {
            log.debug("Received connection advisory");
        }
        
        if (!(msg instanceof ActiveMQMessage)) {
            if (log.isDebugEnabled()) {
                log.debug("Discarding connection advisory: improper message");
            }
            return;
        }
        
        ActiveMQMessage amqMsg = (ActiveMQMessage) msg;
        DataStructure structure = amqMsg.getDataStructure();
        if (structure == null) {
            if (log.isDebugEnabled()) {
                log.debug("Discarding connection advisory: missing data structure");
            }
            return;
        }
        
        switch (structure.getDataStructureType()) {
        
            case CommandTypes.CONNECTION_INFO:
                ConnectionInfo connection = (ConnectionInfo) structure;
                String clientId = connection.getClientId();
                
                // Only connections with a client ID can be identified as relays or servers
                if (clientId == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Discarding connection advisory: no client ID");
                    }
                    return;
                }
                
                ConnectionId connectionId = connection.getConnectionId();
                if (connectionId == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Discarding connection advisory: no connection ID: " + clientId);
                    }
                    return;
                }
                
                // The relay test runs first, so a client ID that passes both naming checks is
                // treated as a relay.
                if (Naming.isClientIdFromRelay(clientId)) {
                    // This clientId is a relay
                    RelayId relayId = Naming.getRelayIdFromClientId(clientId);
                    if (relayId == null) {
                        if (log.isDebugEnabled()) {
                            log.debug("Discarding connection advisory: no relay ID: " + clientId);
                        }
                        return;
                    }
                    
                    if (log.isDebugEnabled()) {
                        log.debug("Processing connection advisory: relay connect: " + clientId);
                    }
                    
                    // A second connection for a relay that is already connected, or a repeated
                    // advisory for the same connection, yields no connect event.
                    if (!registerRelayConnection(relayId, connectionId)) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format(
                                    "Skipping relay connect event: non-unique connection: %s -> %s",
                                    connectionId, relayId));
                        }
                        return;
                    }
                    
                    doRelayConnect(relayId);
                }
                else if (Naming.isClientIdFromServer(clientId)) {
                    // This clientId is a server
                    ServerId serverId = Naming.getServerIdFromClientId(clientId);
                    if (serverId == null) {
                        if (log.isDebugEnabled()) {
                            log.debug("Discarding connection advisory: no server ID: " + clientId);
                        }
                        return;
                    }
                    
                    if (log.isDebugEnabled()) {
                        log.debug("Processing connection advisory: server connect: " + clientId);
                    }
                    
                    // This applies the same rule as for relays: only a server's first connection
                    // produces a connect event.
                    if (!registerServerConnection(serverId, connectionId)) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format(
                                    "Skipping server connect event: non-unique connection: %s -> %s",
                                    connectionId, serverId));
                        }
                        return;
                    }
                    
                    doServerConnect(serverId);
                }
                else {
                    // This clientId is neither a server nor relay
                    if (log.isDebugEnabled()) {
                        log.debug("Discarding connection advisory: not a relay or server connection: " + clientId);
                    }
                }
                break;
        
            case CommandTypes.REMOVE_INFO:
                RemoveInfo remove = (RemoveInfo) structure;
                DataStructure objectId = remove.getObjectId();
                if (objectId == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Discarding connection advisory: no connection id");
                    }
                    return;
                }
                // Only whole-connection removals matter here. Removals of sessions, producers or
                // consumers arriving on this topic are ignored.
                if (objectId.getDataStructureType() != CommandTypes.CONNECTION_ID) {
                    if (log.isDebugEnabled()) {
                        log.debug("Discarding connection advisory: no connection id");
                    }
                    return;
                }
                
                connectionId = (ConnectionId) objectId;
                // The relay maps are tried first, and the server maps are consulted only when the
                // connection was never registered to a relay. An unknown ID is therefore logged by
                // both unregister methods and again below.
                RelayId relayId = unregisterRelayConnection(connectionId);
                
                if (relayId != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Processing connection advisory: relay disconnect: conn=" + connectionId);
                    }
                    
                    doRelayDisconnect(relayId);
                }
                else {
                    ServerId serverId = unregisterServerConnection(connectionId);
                    if (serverId != null) {
                        if (log.isDebugEnabled()) {
                            log.debug("Processing connection advisory: server disconnect: conn=" + connectionId);
                        }
                        
                        doServerDisconnect(serverId);
                    }
                    else {
                        if (log.isDebugEnabled()) {
                            log.debug("Discarding connection advisory: connection not registered: conn=" + connectionId);
                        }
                        return;
                    }
                }
                break;

            default:
                if (log.isDebugEnabled()) {
                    log.debug("Discarding connection advisory: unrecognized data struct: "
                            + structure.getClass().getName());
                }
        }
    }
    
    void onRelayMessage(Message msg) throws JMSException {
        if (log.isDebugEnabled()) {
            log.debug("Received relay message: class: " + msg.getClass().getName());
        }
            
        if (log.isTraceEnabled() && msg instanceof TextMessage) {
            log.trace("Relay message: " +  ((TextMessage)msg).getText());
        }

        // relay msgs are text msgs of a JSON string
        if (!(msg instanceof TextMessage)) {
            return; // ignore
        }

        boolean relayInfoType = false;
        ServerId serverId;
        RelayId relayId;
        RelayInfo relayInfo = null;
        
        TextMessage txtMsg = (TextMessage) msg;

        String txt = txtMsg.getText();
        try {
            if (txt == null) {
                throw new Exception("No message text");
            }
            
            JSONObject json = new JSONObject(txt);
            String msgType = json.getString(Naming.EVENT_TYPE);
            
            // Only relay info events are handled. Other types return with a debug message, no
            // error, and nothing is dispatched.
            if (Naming.RELAY_INFO_EVENT.equals(msgType)) {
                relayInfoType = true;
            }
            else {
                // currently, we only handle a single message type "AgentManager.RelayInfoEvent"
                if (log.isDebugEnabled()) {
                    log.debug("Unknown message type: " + msgType);
                }
                return;
            }

            serverId = null;
            if (json.has(Naming.SERVER_ID)) {
                serverId = new ServerId(json.getString(Naming.SERVER_ID));
            }
            
            relayId = new RelayId(json.getString(Naming.RELAY_ID));
                  
            // If this is a RelayInfo type msg, then 'Relay Info Event'
            if (relayInfoType) {
                // source host info is only needed if the message type is RelayInfo
                String srcIpHostname = getJmsConnectionSrcIpAddress((ActiveMQMessage) msg);

                // gather up the data in a new RelayInfo obj.
                relayInfo = relayInfoFromJson(json, srcIpHostname);
            }
        }
        catch (Exception e) {
            log.error("Improper message; discarding: " + e.getMessage(), e);
            return;
        }

        // Notify listeners that there's been relay information      
        if (relayInfoType) {
            doRelayInfo(serverId, relayId, relayInfo);
        }
        
    }
   
    /*
     * return the src IP hostname of the JMS connection issuing a relay topology msg.
     */
    private String getJmsConnectionSrcIpAddress(ActiveMQMessage amqMsg) {
        // This value is returned unchanged when the ID is absent or does not match, so callers get
        // an empty host rather than null.
        String srcIpHostname = ""; // never null
        String connectionIdStr = null; // can be null
        try {
            MessageId msgId = amqMsg.getMessageId();

            connectionIdStr = msgId.getProducerId().getConnectionId();
         
            Matcher m = CONNECTION_STR_PATTERN.matcher( connectionIdStr );
            if ( m.matches() ) {
                srcIpHostname = m.group( 1 ); // group 0 is the entire matching regex string
            }

        } catch (Exception e) {
            // connectionIdStr may be null, pass placeholder to tracelog output
            if ( log.isDebugEnabled() ) {
                String connIdStrTxt = connectionIdStr;
                if ( connIdStrTxt == null ) {
                    connIdStrTxt = "<null>";
                }
                log.debug( "Unable to get source IP address from JMS message connection string: \"" + connIdStrTxt + "\"" );
            }
        }
        return srcIpHostname;
    }

    void doServerConnect(ServerId serverId) {
        // The event is built on the JMS thread but delivered on the executor thread. Listener
        // exceptions are logged there and never reach the JMS consumer.
        final ServerEvent event = new ServerEvent(serverId);
        if (log.isDebugEnabled()) {
            log.debug("Queueing server connect event: " + event);
        }
        executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Pending batched agent events are flushed before this event is
                            // delivered, so listeners never see a server event ahead of agent
                            // events queued earlier. The same flush precedes every relay and
                            // server event below.
                            batcher.flush();
                            serverConnect(event);
                        }
                        catch (Throwable t) {
                            log.error("Error on server connect: " + t.getMessage(), t);
                        }
                    }
                });
    }

    void doServerDisconnect(ServerId serverId) {
        final ServerEvent event = new ServerEvent(serverId);
        if (log.isDebugEnabled()) {
            log.debug("Queueing server disconnect event: " + event);
        }
        executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            batcher.flush();
                            serverDisconnect(event);
                        }
                        catch (Throwable t) {
                            log.error("Error on agent disconnect: " + t.getMessage(), t);
                        }
                    }
                });
    }

    void doRelayConnect(RelayId relayId) {
        final RelayEvent event = new RelayEvent(relayId);
        if (log.isDebugEnabled()) {
            log.debug("Queueing relay connect event: " + event);
        }
        executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            batcher.flush();
                            relayConnect(event);
                        }
                        catch (Throwable t) {
                            log.error("Error on relay connect: " + t.getMessage(), t);
                        }
                    }
                });
    }

    void doRelayDisconnect(RelayId relayId) {
        final RelayEvent event = new RelayEvent(relayId);
        if (log.isDebugEnabled()) {
            log.debug("Queueing relay disconnect event: " + event);
        }
        executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            batcher.flush();
                            relayDisconnect(event);
                        }
                        catch (Throwable t) {
                            log.error("Error on relay disconnect: " + t.getMessage(), t);
                        }
                    }
                });
    }

    void doRelayInfo(ServerId serverId, RelayId relayId, RelayInfo relayInfo) {
        final RelayInfoEvent event = new RelayInfoEvent(relayId, relayInfo);
        if (log.isDebugEnabled()) {
            log.debug("Queueing relay info event: " + event);
        }
        executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            batcher.flush();
                            relayInfo(event);
                        }
                        catch (Throwable t) {
                            log.error("Error on relay info: " + t.getMessage(), t);
                        }
                    }
                });
    }

    void doRelayAgentConnect(ServerId serverId, RelayId relayId, AgentId agentId) {
        final RelayAgentEvent event = new RelayAgentEvent(serverId, relayId, agentId);
        if (log.isDebugEnabled()) {
            log.debug("Queueing relay agent connect event: " + event);
        }
        executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Relay agent events go to the batcher instead of straight to the
                            // listener. They reach listeners when the batcher flushes, which the
                            // relay and server events above force.
                            batcher.relayAgentConnect(event);
                        }
                        catch (Throwable t) {
                            log.error("Error on relay agent connect: " + t.getMessage(), t);
                        }
                    }
                });
    }

    void doRelayAgentDisconnect(ServerId serverId, RelayId relayId, AgentId agentId) {
        final RelayAgentEvent event = new RelayAgentEvent(serverId, relayId, agentId);
        if (log.isDebugEnabled()) {
            log.debug("Queueing relay agent disconnect event: " + event);
        }
        executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            batcher.relayAgentDisconnect(event);
                        }
                        catch (Throwable t) {
                            log.error("Error on relay agent disconnect: " + t.getMessage(), t);
                        }
                    }
                });
    }
    
    void doAgentConnect(AgentId agentId) {
        final AgentEvent event = new AgentEvent(agentId);
        if (log.isDebugEnabled()) {
            log.debug("Queueing agent connect event: " + event);
        }
        executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            batcher.agentConnect(event);
                        }
                        catch (Throwable t) {
                            log.error("Error on agent connect: " + t.getMessage(), t);
                        }
                    }
                });
    }

    void doAgentDisconnect(AgentId agentId) {
        final AgentEvent event = new AgentEvent(agentId);
        if (log.isDebugEnabled()) {
            log.debug("Queueing agent disconnect event: " + event);
        }
        executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            batcher.agentDisconnect(event);
                        }
                        catch (Throwable t) {
                            log.error("Error on agent disconnect: " + t.getMessage(), t);
                        }
                    }
                });
    }
    
    /**
     * This stops accepting new events but lets those already queued run. It throws
     * TimeoutException if they have not finished within the timeout.
     */
    void shutdownExecutor(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        executor.shutdown();
        if (!executor.awaitTermination(timeout, unit)) {
            throw new TimeoutException();
        }
    }
    
    private void registerForAgentTopicConsumerAdvisories(Connection connection) throws JMSException {
        agentTopicAdvisoryRegistration = new RegisteredConsumer(connection, Naming.getAgentTopicConsumerAdvisoryTopic(),
                new MessageListener() {
                    @Override
                    public synchronized void onMessage(Message msg) {
                        try {
                            if (log.isTraceEnabled() && msg instanceof ActiveMQMessage) {
                                log.trace("Agent topic consumer advisory: " +
                                        ((ActiveMQMessage) msg).getDataStructure());
                            }
                            onAgentTopicAdvisory(msg);
                            // The message is acknowledged only after processing returns normally.
                            // On an exception it is logged and left unacknowledged, and the error
                            // is swallowed so this consumer keeps running.
                            msg.acknowledge();
                        }
                        catch (Exception e) {
                            log.error("Agent topic consumer advisory error: " + e.getMessage(), e);
                        }
                    }
                });
    }
    
    private void registerForRelayAgentMessages(Connection connection) throws JMSException {
        relayAgentMessageRegistration = new RegisteredConsumer(connection, Naming.getRelayedAgentQueue(),
                new MessageListener() {
                    @Override
                    public synchronized void onMessage(Message msg) {
                        try {
                            if (log.isTraceEnabled() && msg instanceof TextMessage) {
                                log.trace("Relay agent message: " +
                                        ((TextMessage) msg).getText());
                            }
                            onRelayAgentMessage(msg);
                            msg.acknowledge();
                        }
                        catch (Exception e) {
                            log.error("Relay agent message error: " + e.getMessage(), e);
                            // Unlike the advisory listeners, a failure here is rethrown out of
                            // onMessage after logging. Parse errors are already handled inside
                            // onRelayAgentMessage, so what arrives here comes from reading the
                            // text, queueing the event or acknowledging.
                            Exceptions.throwIt(e);
                        }
                    }
                });
    }
    
    private void registerForConnectionAdvisories(Connection connection) throws JMSException {
        connectionAdvisoryRegistration = new RegisteredConsumer(connection, Naming.getConnectionAdvisoryTopic(),
                new MessageListener() {
                    @Override
                    public synchronized void onMessage(Message msg) {
                        try {
                            if (log.isTraceEnabled() && msg instanceof ActiveMQMessage) {
                                log.trace("Connection advisory: " +
                                        ((ActiveMQMessage) msg).getDataStructure());
                            }
                            onConnectionAdvisory(msg);
                            msg.acknowledge();
                        }
                        catch (Exception e) {
                            log.error("Connection advisory error: " + e.getMessage(), e);
                        }
                    }
                });
    }
    
    private void registerForRelayMessages(Connection connection) throws JMSException {
        relayMessageRegistration = new RegisteredConsumer(connection, Naming.getRelayMsgQueue(),
                new MessageListener() {
                    @Override
                    public synchronized void onMessage(Message msg) {
                        try {
                            onRelayMessage(msg);
                            msg.acknowledge();
                        }
                        catch (Exception e) {
                            log.error("Relay message error: " + e.getMessage(), e);
                            // A failure is rethrown out of onMessage after logging, as with relay
                            // agent messages. Parse errors never get this far, because
                            // onRelayMessage catches them itself.
                            Exceptions.throwIt(e);
                        }
                    }
                });
    }
    
    private void closeAgentTopicAdvisoryRegistration() {
        if (agentTopicAdvisoryRegistration != null) {
            agentTopicAdvisoryRegistration.close();
        }
    }

    private void closeRelayAgentMessageRegistration() {
        if (relayAgentMessageRegistration != null) {
            relayAgentMessageRegistration.close();
        }
    }

    private void closeConnectionAdvisoryRegistration() {
        if (connectionAdvisoryRegistration != null) {
            connectionAdvisoryRegistration.close();
        }
    }

    private void closeRelayMessageRegistration() {
        if (relayMessageRegistration != null) {
            relayMessageRegistration.close();
        }
    }
    
    /**
     * This function internally updates a record of connected relays. Called when the specified relay connects
     * (registers a relay connection).
     * 
     * If the return value of this function is false, that is an indication that the connection represents an already
     * registered duplicate connection event and should not generate a callback notification. This keeps the interface
     * clean for consumers, (eliminating a constraint that they have to track duplicates).
     * 
     * @param relayId the relay ID of the connected relay
     * @param connectionId connectionId of the connected relay
     * @return
     *      true if this event should result in the subsequent callback, false otherwise
     */
    private boolean registerRelayConnection(RelayId relayId, ConnectionId connectionId) {
        // The connection is mapped to the relay even when this returns false, so a later removal
        // of that connection can still be resolved. Example: connections A then B for relay R
        // return true, then false. A repeated advisory for A returns false because add fails.
        connection2relay.put(connectionId, relayId);
        Set<ConnectionId> connections = relay2connections.get(relayId);
        if (connections == null) {
            connections = new HashSet<>();
            relay2connections.put(relayId, connections);
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format("Registering relay connection: %s -> %s", connectionId, relayId));
        }
        
        // Return true if the connection was successfully added AND it's the only connection
        return connections.add(connectionId) && connections.size() == 1;
    }
    
    /**
     * This function internally updates a record of connected servers. Called when the specified server
     * connects (registers a server connection).
     * 
     * If the return value of this function is false, that is an indication that the connection represents an already
     * registered duplicate connection event and should not generate a callback notification, (eliminating a constraint
     * that consumers have to track duplicates).
     * 
     * @param serverId the server ID of the connected server
     * @param connectionId connectionId of the connected server
     * @return
     *      true if this event should result in the subsequent callback, false otherwise
     */
    private boolean registerServerConnection(ServerId serverId, ConnectionId connectionId) {
        // This follows the same rule as registerRelayConnection: the mapping is always recorded,
        // and only the first distinct connection for the server returns true.
        connection2server.put(connectionId, serverId);
        Set<ConnectionId> connections = server2connections.get(serverId);
        if (connections == null) {
            connections = new HashSet<>();
            server2connections.put(serverId, connections);
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format("Registering server connection: %s -> %s", connectionId, serverId));
        }
        
        // Return true if the connection was successfully added AND it's the only connection
        return connections.add(connectionId) && connections.size() == 1;
    }
    
    /**
     * This function internally updates a record of registered agent consumers. Called when the specified
     * consumer connects (registers a consumer).
     * 
     * If the return value of this function is false, that is an indication that the connection represents an already
     * registered duplicate connection event and should not generate a callback notification. Since an agent can have
     * several consumers and the consumer advisories are received blindly, we keep track of registrations per consumer
     * to both support multiple consumers and eliminate duplicate events.
     * 
     * @param agentId the agent ID of the connected agent consumer
     * @param consumerId consumerId of the connected agent consumer
     * @return
     *      true if this event should result in the subsequent callback, false otherwise
     */
    private boolean registerAgentConnection(AgentId agentId, ConsumerId consumerId) {
        // This follows the same rule as registerRelayConnection: the mapping is always recorded,
        // and only the first distinct consumer for the agent returns true.
        consumer2agentId.put(consumerId, agentId);
        Set<ConsumerId> consumers = agent2consumers.get(agentId);
        if (consumers == null) {
            consumers = new HashSet<>();
            agent2consumers.put(agentId, consumers);
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format("Registering agent connection: %s -> %s", consumerId, agentId));
        }
        
        // Return true if the connection was successfully added AND it's the only connection
        return consumers.add(consumerId) && consumers.size() == 1;
    }
    
    /**
     * This function internally unregisters a record of registered relay connections. Called when the
     * specified relay connectionId disconnects for any reason. If this indicates the exact disconnect of a relay, then
     * the relay ID is returned. If this indicates the disconnect of a duplicate connection or non-relay, then null is
     * returned.
     * 
     * The relay ID is looked up from the connection ID recorded at registration.
     * 
     * @param connectionId connectionId of the disconnected relay
     * @return
     *      non-null relayId if this is the last disconnect for an expected relay, otherwise null
     */
    private RelayId unregisterRelayConnection(ConnectionId connectionId) {
        // Example: relay R with connections A and B. Removing A returns null because B remains.
        // Removing B returns R and drops R's entry. Removing A again returns null because A is no
        // longer mapped.
        RelayId relayId = connection2relay.remove(connectionId);
        if (relayId == null) {
            if (log.isDebugEnabled()) {
                log.debug("Discarding connection advisory: connection not registered: conn=" + connectionId);
            }
            return null;
        }
        
        Set<ConnectionId> connections = relay2connections.get(relayId);
        // Even with no connection set for the relay, the relay ID is still returned, so a
        // disconnect event fires.
        if (connections != null) {
            connections.remove(connectionId);
            if (!connections.isEmpty()) {
                log.debug(String.format("Discarding connection advisory: relay still connected: "
                        + "%s (conns=%s)", relayId, connections));
                return null;
            }
            relay2connections.remove(relayId);
        }
        
        return relayId;
    }
    
    /**
     * This function internally unregisters a record of registered server connections. Called when the
     * specified server connectionId disconnects for any reason. If this indicates the exact disconnect of a server, then
     * the server ID is returned. If this indicates the disconnect of a duplicate connection or non-server, then null is
     * returned.
     * 
     * The server ID is looked up from the connection ID recorded at registration.
     * 
     * @param connectionId connectionId of the disconnected server
     * @return
     *      non-null serverId if this is the last disconnect for an expected server, otherwise null
     */
    private ServerId unregisterServerConnection(ConnectionId connectionId) {
        // This follows the same counting as unregisterRelayConnection. Only removing a server's
        // last registered connection returns its ID.
        ServerId serverId = connection2server.remove(connectionId);
        if (serverId == null) {
            if (log.isDebugEnabled()) {
                log.debug("Discarding connection advisory: connection not registered: conn=" + connectionId);
            }
            return null;
        }
        
        Set<ConnectionId> connections = server2connections.get(serverId);
        if (connections != null) {
            connections.remove(connectionId);
            if (!connections.isEmpty()) {
                log.debug(String.format("Discarding connection advisory: server still connected: "
                        + "%s (conns=%s)", serverId, connections));
                return null;
            }
            server2connections.remove(serverId);
        }
        
        return serverId;
    }
    
    /**
     * This function internally unregisters a record of registered agent consumers. Called when the specified
     * consumer disconnects for any reason.
     * 
     * If this indicates that there is no longer a connection for the agent, then the agent ID is returned. If this
     * indicates the disconnect of a duplicate connection or an unknown consumer, then null is returned.
     * 
     * @param consumerId consumerId of the disconnected agent consumer
     * @return
     *      non-null agentId if this is the last disconnect for an expected agent, otherwise null
     */
    private AgentId unregisterAgentConnection(ConsumerId consumerId) {
        // This follows the same counting as unregisterRelayConnection. Only removing an agent's
        // last registered consumer returns its ID.
        AgentId agentId = consumer2agentId.remove(consumerId);
        if (agentId == null) {
            if (log.isDebugEnabled()) {
                log.debug("Discarding agent topic advisory: unknown consumer ID: "
                        + consumerId);
            }
            return null;
        }
        
        Set<ConsumerId> consumers = agent2consumers.get(agentId);
        if (consumers != null) {
            consumers.remove(consumerId);
            if (!consumers.isEmpty()) {
                log.debug(String.format("Discarding message, agent still connected: "
                        + "%s (conns=%s)", agentId, consumers));
                return null;
            }
            agent2consumers.remove(agentId);
        }
        
        return agentId;
    }
    

    /*
     * translate the JSON to a RelayInfo object.
     * Subclasses may override this to provide a specific subclass of RelayInfo.
     */
    protected RelayInfo relayInfoFromJson(JSONObject json, String srcIpHostname) throws JSONException { 
       // Name, version and host name are required. getString throws when any is absent, and the
       // caller then discards the message.
       String relayName     = json.getString(Naming.RELAY_NAME);
       String relayVersion  = json.getString(Naming.RELAY_VERSION);
       String relayHostname = json.getString(Naming.RELAY_HOSTNAME);

       // this is the port advertised in the relay msg
       int relayJmsPort     = json.getInt(Naming.RELAY_HOST_JMS_PORT);

       // gather up the data for networking interfaces reported by the relay
       ArrayList<RelayNetworkInterface> tmpNetwIntfcList = new ArrayList<>();
       // A missing interfaces array fails the whole relay info message. An empty array yields a
       // RelayInfo with no interfaces.
       JSONArray ntwkIntfcJsonArr = json.getJSONArray( Naming.RELAY_NETWORK_INTERFACES );
       int ct = ntwkIntfcJsonArr.length();
       for ( int i=0; i<ct; i++ ) {
           try {
               JSONObject ntwkIntfcJson = ntwkIntfcJsonArr.getJSONObject( i );
               String ifName        = ntwkIntfcJson.getString( Naming.RELAY_NIC_JSON_NAME );
               String ifHostname    = ntwkIntfcJson.getString( Naming.RELAY_NIC_JSON_HOSTNAME );
               String ifIpAddress   = ntwkIntfcJson.getString( Naming.RELAY_NIC_JSON_IPADDR );
               tmpNetwIntfcList.add( new RelayNetworkInterface( ifName, ifHostname, ifIpAddress ) ); 
           }
           catch( Exception e ) {
               // A missing field in any single interface discards the whole message. The index in
               // the text identifies which entry failed.
               throw new JSONException( "JSON property is missing from a network interface JSON object at index: " + i + ", " + e.getMessage() );
           }
       }
       
       // gather up the data in a new RelayInfo obj.
       RelayInfo relayInfo = new RelayInfo( relayName, relayVersion, relayHostname, srcIpHostname, relayJmsPort, tmpNetwIntfcList);
       return relayInfo;
    }
    
}
