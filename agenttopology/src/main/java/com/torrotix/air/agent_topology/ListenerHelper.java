/*
 * Fans out every agent, relay agent, relay and server event to each registered listener that
 * implements the matching interface, in registration order. Listeners are kept in a copy-on-write
 * list, so adding one while events are being delivered is allowed. Each dispatch loop works on the
 * snapshot it started with. Every listener call sits in its own catch of Throwable, so a failing
 * listener is logged and the rest still receive the event. Failures in listeners are never passed
 * back to the caller of a dispatch method.
 */
package com.torrotix.air.agent_topology;

import com.torrotix.commons.util.Check;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

class ListenerHelper implements AgentListener, RelayAgentListener, RelayListener, ServerListener {

    private final static Logger log = Logger.getLogger(ListenerHelper.class);

    /**
     * Listeners are held as plain Objects because one entry may implement any mix of the four
     * interfaces. The same object added twice is stored twice and then receives each event twice.
     */
    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();


    /**
     * Accepts a listener only if it implements at least one of the four interfaces, and throws
     * IllegalArgumentException otherwise. An object implementing several, say AgentListener and
     * RelayListener, gets the events of each.
     */
    public void addListener(Object listener) {
        Check.nonNull(listener);

        boolean accept = false;
        if (listener instanceof AgentListener) {
            accept = true;
        }

        if (listener instanceof RelayAgentListener) {
            accept = true;
        }

        if (listener instanceof RelayListener) {
            accept = true;
        }

        if (listener instanceof ServerListener) {
            accept = true;
        }

        if (!accept) {
            throw new IllegalArgumentException("Invalid listener type: "
                    + listener.getClass());
        }

        if (log.isDebugEnabled()) {
            // %08x prints the identity hash as eight hex digits, so instances of the same class
            // can be told apart in the logs. Every dispatch method uses the same format.
            log.debug(String.format("Adding listener %s@%08x",
                    listener.getClass().getSimpleName(), System.identityHashCode(listener)));
        }

        listeners.add(listener);
    }


    // ServerListener methods.

    public void serverConnect(ServerEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Server connect: " + event);
        }

        // The loop walks a snapshot of the copy-on-write list. A listener added during it first
        // hears from the next event, and no ConcurrentModificationException can arise.
        for (Object listener : listeners) {
            if (listener instanceof ServerListener) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Calling listener %s@%08x.serverConnect()",
                                listener.getClass().getSimpleName(), System.identityHashCode(listener)));
                    }

                    ((ServerListener) listener).serverConnect(event);
                }
                catch (Throwable t) {
                    // Catching Throwable, Errors included, keeps one faulty listener from stopping
                    // delivery to the listeners after it. The failure is only logged and the loop
                    // moves on.
                    log.error("Error in listener: " + t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Same dispatch as serverConnect, filtered on ServerListener. Listeners that do not implement
     * it are skipped without any log entry.
     */
    public void serverDisconnect(ServerEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Server disconnect: " + event);
        }

        for (Object listener : listeners) {
            if (listener instanceof ServerListener) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Calling listener %s@%08x.serverDisconnect()",
                                listener.getClass().getSimpleName(), System.identityHashCode(listener)));
                    }

                    ((ServerListener) listener).serverDisconnect(event);
                }
                catch (Throwable t) {
                    log.error("Error in listener: " + t.getMessage(), t);
                }
            }
        }
    }


    // RelayListener methods.

    public void relayConnect(RelayEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Relay connect: " + event);
        }

        // Only RelayListener implementations are called here. Listeners that handle only agent or
        // relay agent events are passed over.
        for (Object listener : listeners) {
            if (listener instanceof RelayListener) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Calling listener %s@%08x.relayConnect()",
                                listener.getClass().getSimpleName(), System.identityHashCode(listener)));
                    }

                    ((RelayListener) listener).relayConnect(event);
                }
                catch (Throwable t) {
                    log.error("Error in listener: " + t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Delivery follows registration order, so a listener added earlier always sees the disconnect
     * before one added later, unless an earlier listener throws, which only logs.
     */
    public void relayDisconnect(RelayEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("relay Disconnect: " + event);
        }

        for (Object listener : listeners) {
            if (listener instanceof RelayListener) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Calling listener %s@%08x.relayDisconnect()",
                                listener.getClass().getSimpleName(), System.identityHashCode(listener)));
                    }

                    ((RelayListener) listener).relayDisconnect(event);
                }
                catch (Throwable t) {
                    log.error("Error in listener: " + t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Relay info events go to the same set of RelayListener implementations as relay connects and
     * disconnects, with the same per-listener failure isolation.
     */
    public void relayInfo(RelayInfoEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Relay info: " + event);
        }

        for (Object listener : listeners) {
            if (listener instanceof RelayListener) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Calling listener %s@%08x.relayInfo()",
                                listener.getClass().getSimpleName(), System.identityHashCode(listener)));
                    }

                    ((RelayListener) listener).relayInfo(event);
                }
                catch (Throwable t) {
                    log.error("Error in listener: " + t.getMessage(), t);
                }
            }
        }
    }


    // RelayAgentListener methods.

    public void relayAgentConnect(RelayAgentEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Relay agent connect: " + event);
        }

        // A single relay agent event is handed on unchanged. This class does no batching or
        // reordering of its own.
        for (Object listener : listeners) {
            if (listener instanceof RelayAgentListener) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Calling listener %s@%08x.relayAgentConnect()",
                                listener.getClass().getSimpleName(), System.identityHashCode(listener)));
                    }

                    ((RelayAgentListener) listener).relayAgentConnect(event);
                }
                catch (Throwable t) {
                    log.error("Error in listener: " + t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Every RelayAgentListener receives the same event object, one after another on the calling
     * thread.
     */
    public void relayAgentDisconnect(RelayAgentEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Relay agent disconnect: " + event);
        }

        for (Object listener : listeners) {
            if (listener instanceof RelayAgentListener) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Calling listener %s@%08x.relayAgentDisconnect()",
                                listener.getClass().getSimpleName(), System.identityHashCode(listener)));
                    }

                    ((RelayAgentListener) listener).relayAgentDisconnect(event);
                }
                catch (Throwable t) {
                    log.error("Error in listener: " + t.getMessage(), t);
                }
            }
        }
    }

    /**
     * The debug log reads the size of the caller's collection before it is wrapped. All listeners
     * then share that one collection through the view built below.
     */
    public void relayAgentConnectBatch(Collection<RelayAgentEvent> batch) {
        if (log.isDebugEnabled()) {
            log.debug("Relay agent connect batch: size=" + batch.size());
        }

        // The read-only view stops a listener from adding to or removing from the batch that later
        // listeners receive. Being a view, it still reflects changes the caller makes to the
        // underlying collection.
        batch = Collections.unmodifiableCollection(batch);

        for (Object listener : listeners) {
            if (listener instanceof RelayAgentListener) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Calling listener %s@%08x.relayAgentConnectBatch()",
                                listener.getClass().getSimpleName(), System.identityHashCode(listener)));
                    }

                    ((RelayAgentListener) listener).relayAgentConnectBatch(batch);
                }
                catch (Throwable t) {
                    log.error("Error in listener: " + t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Mirrors relayAgentConnectBatch for disconnects: one read-only view is built and handed to
     * every RelayAgentListener in turn.
     */
    public void relayAgentDisconnectBatch(Collection<RelayAgentEvent> batch) {
        if (log.isDebugEnabled()) {
            log.debug("Relay agent disconnect batch: size=" + batch.size());
        }

        batch = Collections.unmodifiableCollection(batch);

        for (Object listener : listeners) {
            if (listener instanceof RelayAgentListener) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Calling listener %s@%08x.relayAgentDisconnectBatch()",
                                listener.getClass().getSimpleName(), System.identityHashCode(listener)));
                    }

                    ((RelayAgentListener) listener).relayAgentDisconnectBatch(batch);
                }
                catch (Throwable t) {
                    log.error("Error in listener: " + t.getMessage(), t);
                }
            }
        }
    }


    // AgentListener methods.

    public void agentConnect(AgentEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Agent connect: " + event);
        }

        // Agent events reach only AgentListener implementations. A listener implementing both
        // agent interfaces gets these calls and the relay agent calls separately.
        for (Object listener : listeners) {
            if (listener instanceof AgentListener) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Calling listener %s@%08x.agentConnect()",
                                listener.getClass().getSimpleName(), System.identityHashCode(listener)));
                    }

                    ((AgentListener) listener).agentConnect(event);
                }
                catch (Throwable t) {
                    log.error("Error in listener: " + t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Dispatched exactly like agentConnect; only the callback invoked on each AgentListener
     * differs.
     */
    public void agentDisconnect(AgentEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Agent disconnect: " + event);
        }

        for (Object listener : listeners) {
            if (listener instanceof AgentListener) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Calling listener %s@%08x.agentDisconnect()",
                                listener.getClass().getSimpleName(), System.identityHashCode(listener)));
                    }

                    ((AgentListener) listener).agentDisconnect(event);
                }
                catch (Throwable t) {
                    log.error("Error in listener: " + t.getMessage(), t);
                }
            }
        }
    }

    /**
     * An empty batch is still dispatched, so every AgentListener is called even when the
     * collection has size zero.
     */
    public void agentConnectBatch(Collection<AgentEvent> batch) {
        if (log.isDebugEnabled()) {
            log.debug("Agent connect batch: size=" + batch.size());
        }

        batch = Collections.unmodifiableCollection(batch);

        for (Object listener : listeners) {
            if (listener instanceof AgentListener) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Calling listener %s@%08x.agentConnectBatch()",
                                listener.getClass().getSimpleName(), System.identityHashCode(listener)));
                    }

                    ((AgentListener) listener).agentConnectBatch(batch);
                }
                catch (Throwable t) {
                    log.error("Error in listener: " + t.getMessage(), t);
                }
            }
        }
    }

    public void agentDisconnectBatch(Collection<AgentEvent> batch) {
        if (log.isDebugEnabled()) {
            log.debug("Agent disconnect batch: size=" + batch.size());
        }

        // The view is wrapped once outside the loop, so every listener sees the same view rather
        // than a new wrapper each.
        batch = Collections.unmodifiableCollection(batch);

        for (Object listener : listeners) {
            if (listener instanceof AgentListener) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Calling listener %s@%08x.agentDisconnectBatch()",
                                listener.getClass().getSimpleName(), System.identityHashCode(listener)));
                    }

                    ((AgentListener) listener).agentDisconnectBatch(batch);
                }
                catch (Throwable t) {
                    log.error("Error in listener: " + t.getMessage(), t);
                }
            }
        }
    }
}
