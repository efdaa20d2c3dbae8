package com.torrotix.air.agent_topology;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.CommandTypes;
import org.apache.activemq.command.ConnectionId;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.command.ConsumerId;
import org.apache.activemq.command.ConsumerInfo;
import org.apache.activemq.command.DataStructure;
import org.apache.activemq.command.RemoveInfo;
import org.apache.log4j.Logger;

/**
 * Follows broker advisories to track which servers and agents are connected. One server can hold
 * several connection ids and one agent several consumer ids. A connect event is queued only for
 * the first id and a disconnect event only when the last id goes. Events are delivered one at a
 * time on a single daemon thread, in the order they were queued.
 */
abstract class AbstractAgentTopologyTrackerForRelay implements ServerListener, AgentListener {
    static final String SERVER_CONNECT_DELAY_KEY = "com.torrotix.air.agent_topology.TopologyTrackerForRelay.serverConnectDelay";
    static final long SERVER_CONNECT_DELAY_DEFAULT = 5000L;

    /**
     * Daemon threads keep a forgotten tracker's executor from holding the JVM open. The factory is
     * shared by all instances.
     */
    private static final ThreadFactory threadFactory = new NamedThreadFactory("TopologyTrackerForRelay-executor", NamedThreadFactory.ThreadMode.DAEMON);

    private final Logger log = getLogger();

    private RegisteredConsumer agentTopicAdvisoryRegistration;
    private RegisteredConsumer connectionAdvisoryRegistration;

    private boolean registeredWithJMS;
    private boolean closed;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(threadFactory);

    /**
     * Shuts down the executor when it is finalized, which happens once this tracker is reclaimed.
     */
    @SuppressWarnings ("unused")
    private final Object executorReaper;

    /**
     * consumer2agentId and agent2consumers mirror each other, as do connection2server and
     * server2connections. Empty sets are removed. Within this class the agent maps are touched
     * only by the agent topic listener and the server maps only by the connection listener. Each
     * listener's onMessage is synchronized on that listener, not on the tracker.
     */
    private final Map<ConsumerId, AgentId> consumer2agentId = new HashMap<ConsumerId, AgentId>();
    private final Map<ConnectionId, Server> connection2server = new HashMap<ConnectionId, Server>();
    private final Map<Server, Set<ConnectionId>> server2connections = new HashMap<Server, Set<ConnectionId>>();
    private final Map<AgentId, Set<ConsumerId>> agent2consumers = new HashMap<AgentId, Set<ConsumerId>>();

    AbstractAgentTopologyTrackerForRelay() {
        // Only this tracker refers to the reaper, so its finalizer can run once the tracker is
        // unreachable. That shuts the executor down even if close() was never called. Finalizers
        // run at the collector's discretion, so close() remains the dependable path.
        executorReaper = new Object() {
            @SuppressWarnings ("synthetic-access")
            @Override
            protected void finalize() {
                executor.shutdown();
            }
        };
    }

    @Override
    public void agentConnectBatch(Collection<AgentEvent> batch) {
        // Events go to agentConnect in batch order. An exception stops the rest of the batch.
        Check.allNonNull(batch);
        for (final AgentEvent e : batch) {
            agentConnect(e);
        }
    }

    @Override
    public void agentDisconnectBatch(Collection<AgentEvent> batch) {
        Check.allNonNull(batch);
        for (final AgentEvent e : batch) {
            agentDisconnect(e);
        }
    }

    /**
     * Registers this tracker with JMS.
     *
     * @param connection
     *            The JMS connection to the Relay server.
     *
     * @throws JMSException
     */
    public synchronized void registerWithJMS(Connection connection) throws JMSException {
        // Registration happens once only. It is refused after close() and on a second call.
        if (closed) {
            throw new IllegalStateException();
        }
        if (registeredWithJMS) {
            throw new IllegalStateException();
        }
        if (log.isDebugEnabled()) {
            log.debug("Registering with JMS");
        }

        // The flag is set before any consumer is created. A registration that fails partway
        // therefore cannot be retried, and close() releases whatever consumers were created.
        registeredWithJMS = true;

        // Agent topic advisories are registered first, then connection advisories, then the
        // subclass hook.
        registerForAgentTopicConsumerAdvisories(connection);
        registerForConnectionAdvisories(connection);

        doRegisterWithJMS(connection);
    }

    /**
     * Closes the advisory registrations and the executor. Closing an already closed instance has no effect.
     */
    public synchronized void close() {
        // Registrations are closed before the executor stops, so listeners stop queuing before
        // execute starts rejecting. shutdownNow drops queued events that have not run and
        // interrupts the one in progress.
        if (!closed) {
            closed = true;
            closeAgentTopicAdvisoryRegistration();
            closeConnectionAdvisoryRegistration();
            executor.shutdownNow();
            doClose();
        }
    }

    /**
     * Invoked by {@link #registerWithJMS(Connection)} immediately before the method returns, after the 'for' advisories
     * have been registered.
     *
     * @param connection
     *            See {@link #registerWithJMS(Connection)}.
     *
     * @throws JMSException
     */
    protected void doRegisterWithJMS(@SuppressWarnings ("unused") Connection connection) throws JMSException {
    }

    /**
     * Invoked by {@link #close()}.
     */
    protected void doClose() {
    }

    /**
     * Retrieves a logging object. This method will be invoked once in the constructor.
     *
     * @return A logging object. Not null.
     */
    protected abstract Logger getLogger();

    /**
     * Invoked by the agent topic advisory listener when an agent topic advisory is received.
     *
     * @param msg
     *            A JMS message. Not null.
     */
    void onAgentTopicAdvisory(final Message msg) {

        if (log.isDebugEnabled()) {
            log.debug("Received agent topic advisory");
        }
        // Discarded advisories still return normally, so the listener acknowledges them.
        if (!(msg instanceof ActiveMQMessage)) {
            if (log.isDebugEnabled()) {
                log.debug("Discarding agent topic advisory: improper message type");
            }
            return;
        }

        final ActiveMQMessage amqMsg = (ActiveMQMessage) msg;
        if (amqMsg.getDataStructure() == null) {
            if (log.isDebugEnabled()) {
                log.debug("Discarding agent topic advisory: missing data structure");
            }
            return;
        }

        final ConsumerId consumerId;
        final AgentId agentId;
        final RemoveInfo remove;
        final ConsumerInfo consumer;

        switch (amqMsg.getDataStructure().getDataStructureType()) {
            case CommandTypes.CONSUMER_INFO:
                consumer = (ConsumerInfo) amqMsg.getDataStructure();
                // Consumers whose selector carries no agent id are not tracked.
                agentId = Naming.getAgentIdFromSelector(consumer.getSelector());
                if (agentId == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Discarding agent topic advisory: no endpoint ID");
                    }
                    return;
                }

                if (log.isDebugEnabled()) {
                    log.debug("Processing agent topic advisory: Agent " + agentId + " connected to consumer "
                            + consumer.getConsumerId());
                }

                // Only an agent's first consumer yields a connect event. A repeated consumer id,
                // or an extra consumer, is recorded without an event.
                if (!registerAgentConnection(agentId, consumer.getConsumerId())) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Skipping agent connect event: non-unique connection: %s -> %s",
                                consumer.getConsumerId(), agentId));
                    }
                    return;
                }

                doAgentConnect(agentId);

                return;

            case CommandTypes.REMOVE_INFO:
                remove = (RemoveInfo) amqMsg.getDataStructure();

                if (!remove.isConsumerRemove()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Discarding agent topic advisory: is not consumer remove");
                    }
                    return;
                }

                // isConsumerRemove checks the type of the object id, so this cast holds.
                consumerId = (ConsumerId) remove.getObjectId();

                // Null for an unknown consumer or while the agent keeps other consumers. In both
                // cases no event is sent.
                agentId = unregisterAgentConnection(consumerId);
                if (agentId != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Processing agent topic advisory: Agent " + agentId + " disconnected from consumer "
                                + consumerId);
                    }

                    doAgentDisconnect(agentId);
                }

                return;

            default:
                if (log.isDebugEnabled()) {
                    log.debug("Discarding agent topic advisory: uninteresting data structure type");
                }
                return;
        }
    }

    /**
     * Invoked by the connection advisory listener when a connection advisory is received.
     *
     * @param msg
     *            A JMS message. Not null.
     */
    void onConnectionAdvisory(final Message msg) {

        if (log.isDebugEnabled()) {
            log.debug("Received connection advisory");
        }
        if (!(msg instanceof ActiveMQMessage)) {
            if (log.isDebugEnabled()) {
                log.debug("Discarding connection advisory: improper message");
            }
            return;
        }

        final ActiveMQMessage amqMsg = (ActiveMQMessage) msg;

        final DataStructure structure = amqMsg.getDataStructure();
        if (structure == null) {
            if (log.isDebugEnabled()) {
                log.debug("Discarding connection advisory: missing data structure");
            }
            return;
        }

        final ConnectionId connectionId;
        final ConnectionInfo connection;
        final RemoveInfo remove;
        final String clientId;
        Server server;
        ServerId serverId;

        switch (structure.getDataStructureType()) {
            case CommandTypes.CONNECTION_INFO:
                connection = (ConnectionInfo) structure;

                clientId = connection.getClientId();
                // Only connections whose client id marks them as from a server are tracked. All
                // others are ignored.
                if (!Naming.isClientIdFromServer(clientId)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Discarding connection advisory: is not server connection: " + clientId);
                    }
                    return;
                }

                connectionId = connection.getConnectionId();
                if (connectionId == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Discarding connection advisory: no connection id: " + clientId);
                    }
                    return;
                }

                if (log.isDebugEnabled()) {
                    log.debug("Processing connection advisory: server connect: " + clientId);
                }

                // The server id may be null. A fresh Server equals the stored key through
                // equals/hashCode on its id.
                serverId = Naming.getServerIdFromClientId(clientId);
                server = new Server(serverId);

                // Only the server's first connection yields a connect event.
                if (!registerServerConnection(server, connectionId)) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Skipping server connect event: non-unique connection: %s -> %s ",
                                connectionId, server));
                    }
                    return;
                }

                doServerConnect(serverId);

                return;

            case CommandTypes.REMOVE_INFO:
                remove = (RemoveInfo) structure;

                final DataStructure objectId = remove.getObjectId();
                if (objectId == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Discarding connection advisory: no connection id");
                    }
                    return;
                }

                // Removals of sessions, consumers and other objects arrive here too. Only
                // connection removals are processed.
                if (objectId.getDataStructureType() != CommandTypes.CONNECTION_ID) {
                    if (log.isDebugEnabled()) {
                        log.debug("Discarding connection advisory: no connection id");
                    }
                    return;
                }

                connectionId = (ConnectionId) objectId;

                server = unregisterServerConnection(connectionId);
                if (server != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Processing connection advisory: server disconnect: conn=" + connectionId);
                    }

                    // server.id may be null if the client id gave no server id.
                    doServerDisconnect(server.id);
                }

                return;

            default:
                if (log.isDebugEnabled()) {
                    log.debug("Discarding connection advisory: unrecognized data struct: "
                            + structure.getClass().getName());
                }
                return;
        }
    }

    /**
     * Helper method that causes a {@link AgentEvent} to be sent to {@link #agentConnect(AgentEvent)}.
     *
     * @param agentId Which agent connected.
     */
    void doAgentConnect(AgentId agentId) {
        // The listener runs later on the executor thread. A failure is logged and the next queued
        // event still runs. After close() or shutdownExecutor, execute throws
        // RejectedExecutionException to the caller.
        final AgentEvent event = new AgentEvent(agentId);
        if (log.isDebugEnabled()) {
            log.debug("Queueing agent connect event: " + event);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    agentConnect(event);
                }
                catch (Throwable t) {
                    log.error("Error on agent connect: " + t.getMessage(), t);
                }
            }
        });
    }

    /**
     * Helper method that causes a {@link AgentEvent} to be sent to {@link #agentDisconnect(AgentEvent)}.
     *
     * @param agentId Which agent disconnected.
     */
    void doAgentDisconnect(AgentId agentId) {
        final AgentEvent event = new AgentEvent(agentId);
        if (log.isDebugEnabled()) {
            log.debug("Queueing agent disconnect event: " + event);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    agentDisconnect(event);
                }
                catch (Throwable t) {
                    log.error("Error on agent disconnect: " + t.getMessage(), t);
                }
            }
        });
    }

    /**
     * Helper method that causes a {@link ServerEvent} to be sent to {@link #serverConnect(ServerEvent)}.
     *
     * @param serverId Which server connected.
     */
    void doServerConnect(ServerId serverId) {
        final ServerEvent event = new ServerEvent(serverId);
        if (log.isDebugEnabled()) {
            log.debug("Queueing server connect event: " + event);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    serverConnect(event);
                }
                catch (Throwable t) {
                    log.error("Error on server connect: " + t.getMessage(), t);
                }
            }
        });
    }

    /**
     * Helper method that causes a {@link ServerEvent} to be sent to {@link #serverDisconnect(ServerEvent)}.
     *
     * @param serverId Which server disconnected.
     */
    void doServerDisconnect(ServerId serverId) {
        final ServerEvent event = new ServerEvent(serverId);
        if (log.isDebugEnabled()) {
            log.debug("Queueing server disconnect event: " + event);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    serverDisconnect(event);
                }
                catch (Throwable t) {
                    log.error("Error on server disconnect: " + t.getMessage(), t);
                }
            }
        });
    }

    /**
     * Shuts down the executor.
     *
     * @param timeout
     *            The amount of time to wait for the executor to shutdown.
     * @param unit
     *            The units of 'timeout'.
     *
     * @throws InterruptedException
     *             If interrupted while waiting.
     * @throws TimeoutException
     *             If the executor did not shutdown within the timeout period.
     */
    void shutdownExecutor(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        // Queued events still run, but no new ones are accepted. The executor is never restarted,
        // so later connect or disconnect events are rejected.
        executor.shutdown();
        if (!executor.awaitTermination(timeout, unit)) {
            throw new TimeoutException();
        }
    }

    /**
     * Registers for JMS consumer advisories on the Agent connection topic.
     *
     * @param connection
     *            The JMS connection to the Relay server.
     *
     * @throws JMSException
     */
    private void registerForAgentTopicConsumerAdvisories(final Connection connection) throws JMSException {
        agentTopicAdvisoryRegistration = new RegisteredConsumer(connection,
                Naming.getAgentTopicConsumerAdvisoryTopic(), new MessageListener() {
                    @Override
                    public synchronized void onMessage(Message msg) {
                        try {
                            if (log.isTraceEnabled() && msg instanceof ActiveMQMessage) {
                                log.trace("Agent topic consumer advisory: "
                                        + ((ActiveMQMessage) msg).getDataStructure());
                            }

                            onAgentTopicAdvisory(msg);

                            msg.acknowledge();
                        }
                        catch (Exception e) {
                            log.error("Agent topic advisory error: " + e.getMessage(), e);
                        }
                    }
                });
    }

    /**
     * Registers for JMS connection advisories on the connection advisory topic.
     *
     * @param connection
     *            The JMS connection to the Relay server.
     *
     * @throws JMSException
     */
    private void registerForConnectionAdvisories(final Connection connection) throws JMSException {
        connectionAdvisoryRegistration = new RegisteredConsumer(connection, Naming.getConnectionAdvisoryTopic(),
                new MessageListener() {
                    @Override
                    public synchronized void onMessage(Message msg) {
                        try {
                            if (log.isTraceEnabled() && msg instanceof ActiveMQMessage) {
                                log.trace("Connection advisory: " + ((ActiveMQMessage) msg).getDataStructure());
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

    /**
     * Closes the advisory registration for Agent topics, if there is one.
     */
    private void closeAgentTopicAdvisoryRegistration() {
        if (agentTopicAdvisoryRegistration != null) {
            agentTopicAdvisoryRegistration.close();
        }
    }

    /**
     * Closes the advisory registration for connections, if there is one.
     */
    private void closeConnectionAdvisoryRegistration() {
        if (connectionAdvisoryRegistration != null) {
            connectionAdvisoryRegistration.close();
        }
    }

    /**
     * Registers a server connection.
     *
     * @param server
     *            The server. Not null!
     * @param connectionId
     *            The server's provided connection ID.
     *
     * @return True if this is the server's only registered connection. Otherwise, false.
     */
    private boolean registerServerConnection(Server server, ConnectionId connectionId) {
        // The mapping is stored before the duplicate check. A repeated connection id just
        // overwrites its server.
        connection2server.put(connectionId, server);

        Set<ConnectionId> connections = server2connections.get(server);
        if (connections == null) {
            connections = new HashSet<ConnectionId>();
            server2connections.put(server, connections);

        }
        if (log.isDebugEnabled()) {
            log.debug(String.format("Registering server connection: %s -> %s", connectionId, server));
        }
        // Example for one server: A gives add true with size 1, so true. Then B gives add true
        // with size 2, so false. A again gives add false, so false.
        return connections.add(connectionId) && connections.size() == 1;
    }

    /**
     * Registers an agent connection.
     *
     * @param agentId
     *            The agent's provided endpoint ID. Not null!
     * @param consumerId
     *            The agent's provided consumer ID.
     *
     * @return True if this is the agent's only registered consumer. Otherwise, false.
     */
    private boolean registerAgentConnection(AgentId agentId, ConsumerId consumerId) {
        consumer2agentId.put(consumerId, agentId);
        Set<ConsumerId> consumers = agent2consumers.get(agentId);
        if (consumers == null) {
            consumers = new HashSet<ConsumerId>();
            agent2consumers.put(agentId, consumers);
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format("Registering agent connection: %s -> %s", consumerId, agentId));
        }

        // Same rule as for servers. Only the first distinct consumer of an agent returns true.
        return consumers.add(consumerId) && consumers.size() == 1;
    }

    /**
     * Unregisters a server connection.
     *
     * @param connectionId
     *            The ID of the connection to unregister.
     *
     * @return The server for which the connection was unregistered; null if one could not be found or the server
     *         still has other connections.
     */
    private Server unregisterServerConnection(ConnectionId connectionId) {
        // Example with connections {A, B}: removing A leaves {B}, so null. Removing B empties the
        // set, drops the entry and returns the server.
        final Server server = connection2server.remove(connectionId);
        if (server == null) {
            if (log.isDebugEnabled()) {
                log.debug("Discarding connection advisory: connection not registered: conn=" + connectionId);
            }
            return null;
        }

        Set<ConnectionId> connections = server2connections.get(server);
        if (connections != null) {
            connections.remove(connectionId);
            if (!connections.isEmpty()) {
                log.debug(String.format("Discarding connection advisory: server still connected: %s (conns=%s)",
                        server, connections));
                return null;
            }
            server2connections.remove(server);
        }

        return server;
    }

    /**
     * Unregisters an agent connection.
     *
     * @param consumerId
     *            The consumer ID of an agent to be unregistered.
     *
     * @return The agent ID for which the consumer ID was unregistered; null if one could not be found or the agent
     *         still has other consumers.
     */
    private AgentId unregisterAgentConnection(ConsumerId consumerId) {
        // An unknown consumer id leaves both maps unchanged.
        AgentId agentId = consumer2agentId.remove(consumerId);
        if (agentId == null) {
            if (log.isDebugEnabled()) {
                log.debug("Discarding agent topic advisory: unknown consumer ID: " + consumerId);
            }
            return null;
        }

        Set<ConsumerId> consumers = agent2consumers.get(agentId);
        if (consumers != null) {
            consumers.remove(consumerId);
            if (!consumers.isEmpty()) {
                log.debug(String.format("Discarding message, agent still connected: %s (conns=%s)", agentId,
                        consumers));
                return null;
            }
            agent2consumers.remove(agentId);
        }

        return agentId;
    }

    /**
     * Wraps a possibly null {@link ServerId} for use as a map key.
     */
    static final class Server {
        /**
         * Null-safe equality and hash. Two Servers with null ids are equal and hash to 0.
         */
        final ServerId id;

        Server(ServerId id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Server) {
                Server rhs = (Server) obj;
                // True for the same id object, including both null.
                if (this.id == rhs.id) {
                    return true;
                }
                else if (this.id != null) {
                    return this.id.equals(rhs.id);
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (id == null) {
                return 0;
            }
            else {
                return id.hashCode();
            }
        }

        @Override
        public String toString() {
            return String.valueOf(this.id);
        }
    }
}
