/*
 * Collects agent and relay agent connect and disconnect events and passes them on to one listener
 * in batches. Every public entry point is synchronized on the batcher. Each incoming event first
 * flushes any pending events of the opposite direction for its kind. The event is then appended,
 * and beginFlush either flushes at once, when the pending total reaches maxBatchSize, or arms one
 * single-shot timer on the shared executor that flushes after flushDelay milliseconds. flush
 * cancels that timer, detaches all four pending lists and hands each non-null one to the listener
 * while still holding the lock.
 */
package com.torrotix.air.agent_topology;

import com.torrotix.commons.util.Check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Batches agent and relay agent events and delivers them to a listener.
 */
class EventBatcher<T extends AgentListener & RelayAgentListener>
        implements AgentListener, RelayAgentListener {

    private final static Logger log = Logger.getLogger(EventBatcher.class);
    /**
     * Factory that lets the listener's type be inferred at the call site. flushDelay is in
     * milliseconds, and zero or less makes every added event flush at once.
     */
    static <U extends AgentListener & RelayAgentListener>
    EventBatcher<U> create(U listener, ScheduledExecutorService executor,
                               long flushDelay, int maxBatchSize) {
        return new EventBatcher<U>(listener, executor, flushDelay, maxBatchSize);
    }

    /**
     * Pending-event holder whose backing list is created on the first add and dropped by clear. A
     * list that was never filled costs nothing, and clear returns null for it.
     */
    static class EventList<T> {
        List<T> events;

        static <U> EventList<U> create() {
            return new EventList<U>();
        }

        void add(T event) {
            if (events == null) {
                events = new ArrayList<T>();
            }

            events.add(event);
        }

        void addAll(Collection<T> batch) {
            if (events == null) {
                events = new ArrayList<T>();
            }

            events.addAll(batch);
        }

        /**
         * Hands the current list to the caller and forgets it, so the batcher never touches a
         * delivered list again. Returns null if nothing was added since the last clear, but a
         * non-null empty list if only an empty collection was added.
         */
        List<T> clear() {
            List<T> t = events;
            events = null;
            return t;
        }

        int size() {
            if (events == null) {
                return 0;
            }
            else {
                return events.size();
            }
        }

        /**
         * Treats both the unallocated and the allocated-but-empty state as empty, which the
         * direction checks in the event methods rely on.
         */
        boolean isEmpty() {
            return events == null || events.isEmpty();
        }
    }


    private final T listener;
    private final ScheduledExecutorService executor;
    private final long flushDelay;
    private final int maxBatchSize;

    /**
     * Connect and disconnect events are kept apart for each kind, and an event of one direction
     * first flushes pending events of the other. So a connect and a disconnect for the same kind
     * are never merged into one delivery out of order.
     */
    private final EventList<AgentEvent> agentConnects;
    private final EventList<AgentEvent> agentDisconnects;
    private final EventList<RelayAgentEvent> relayAgentConnects;
    private final EventList<RelayAgentEvent> relayAgentDisconnects;

    /**
     * Future of the armed flush timer, or null when none is armed. It is read and written only
     * under this object's lock.
     */
    private ScheduledFuture<?> flushTimer;


    private EventBatcher(T listener, ScheduledExecutorService executor,
                             long flushDelay, int maxBatchSize) {

        Check.nonNull(listener);
        Check.nonNull(executor);
        Check.nonNegative(maxBatchSize);

        this.listener = listener;
        this.executor = executor;
        this.flushDelay = flushDelay;
        this.maxBatchSize = maxBatchSize;

        agentConnects = EventList.create();
        agentDisconnects = EventList.create();
        relayAgentConnects = EventList.create();
        relayAgentDisconnects = EventList.create();
    }

    /**
     * Pending disconnects are flushed before the connect is queued, so a disconnect followed by a
     * connect is never delivered to the listener in reverse order.
     */
    @Override
    public synchronized void agentConnect(AgentEvent event) {
        if (!agentDisconnects.isEmpty()) {
            flush();
        }

        agentConnects.add(event);

        beginFlush();
    }

    /**
     * A whole batch is added as one step, so the pending total can jump past maxBatchSize. With
     * maxBatchSize 3 and a batch of 5, the flush delivers all 5 in one call.
     */
    @Override
    public synchronized void agentConnectBatch(Collection<AgentEvent> batch) {
        if (!agentDisconnects.isEmpty()) {
            flush();
        }

        agentConnects.addAll(batch);

        beginFlush();
    }

    /**
     * Example with maxBatchSize 10 and connects a, b pending: disconnect c first delivers [a, b]
     * and stops their timer. It then queues c and arms a fresh timer for it.
     */
    @Override
    public synchronized void agentDisconnect(AgentEvent event) {
        if (!agentConnects.isEmpty()) {
            flush();
        }

        agentDisconnects.add(event);

        beginFlush();
    }

    @Override
    public synchronized void agentDisconnectBatch(Collection<AgentEvent> batch) {
        if (!agentConnects.isEmpty()) {
            flush();
        }

        agentDisconnects.addAll(batch);

        beginFlush();
    }

    /**
     * Only pending relay agent disconnects trigger this early flush, but flush then delivers every
     * pending list, agent events included.
     */
    @Override
    public synchronized void relayAgentConnect(RelayAgentEvent event) {
        if (!relayAgentDisconnects.isEmpty()) {
            flush();
        }

        relayAgentConnects.add(event);

        beginFlush();
    }

    @Override
    public synchronized void relayAgentConnectBatch(Collection<RelayAgentEvent> batch) {
        if (!relayAgentDisconnects.isEmpty()) {
            flush();
        }

        relayAgentConnects.addAll(batch);

        beginFlush();
    }

    @Override
    public synchronized void relayAgentDisconnect(RelayAgentEvent event) {
        if (!relayAgentConnects.isEmpty()) {
            flush();
        }

        relayAgentDisconnects.add(event);

        beginFlush();
    }

    @Override
    public synchronized void relayAgentDisconnectBatch(Collection<RelayAgentEvent> batch) {
        if (!relayAgentConnects.isEmpty()) {
            flush();
        }

        relayAgentDisconnects.addAll(batch);

        beginFlush();
    }


    /**
     * Flush all pending events.
     */
    public synchronized void flush() {
        // Clearing flushTimer first means a timer task that is already queued finds a different
        // value in doFlushTimer and does nothing. Without this, it would flush the next batch
        // early.
        stopFlushTimer();

        if (log.isDebugEnabled()) {
            log.debug("Begin event batch flush");
        }

        // All four lists are detached before any listener call, so the batches being delivered are
        // no longer reachable from the batcher's state.
        List<AgentEvent> agentConnects = this.agentConnects.clear();
        List<AgentEvent> agentDisconnects = this.agentDisconnects.clear();
        List<RelayAgentEvent> relayAgentConnects = this.relayAgentConnects.clear();
        List<RelayAgentEvent> relayAgentDisconnects = this.relayAgentDisconnects.clear();

        // For each kind, disconnects go out before connects, and agent batches go out before relay
        // agent batches. A null list means nothing was added since the last flush, and it produces
        // no listener call.
        if (agentDisconnects != null) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Flushing %s agent disconnect events",
                        agentDisconnects.size()));
            }

            listener.agentDisconnectBatch(agentDisconnects);
        }

        if (agentConnects != null) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Flushing %s agent connect events",
                        agentConnects.size()));
            }

            listener.agentConnectBatch(agentConnects);
        }

        if (relayAgentDisconnects != null) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Flushing %s relay agent disconnect events",
                        relayAgentDisconnects.size()));
            }

            listener.relayAgentDisconnectBatch(relayAgentDisconnects);
        }

        if (relayAgentConnects != null) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Flushing %s relay agent connect events",
                        relayAgentConnects.size()));
            }

            listener.relayAgentConnectBatch(relayAgentConnects);
        }

        if (log.isDebugEnabled()) {
            log.debug("End event batch flush");
        }
    }


    /**
     * Called by the timer to flush events that have been batched.
     */
    private synchronized void doFlushTimer(ScheduledFuture<?> timer) {
        // Only act if this timer is still the current one.
        if (timer != null && timer == flushTimer) {
            if (log.isDebugEnabled()) {
                log.debug("Flush timer fired");
            }

            // Clearing the field before flush makes flush's own stopFlushTimer skip cancelling the
            // future that is running this very call.
            flushTimer = null;

            flush();
        }
    }

    /**
     * Called when an event is added to the batch.
     */
    private void beginFlush() {
            // Example with maxBatchSize 3: the first and second pending events only arm the timer,
            // and the third flushes at once. A maxBatchSize of 0 flushes on every event, since any
            // size is at least 0.
            assert Thread.holdsLock(this);

            if (getBatchSize() >= maxBatchSize) {
                flush();
            }
            else {
                startFlushTimer();
            }
    }

    /**
     * Start flush timer.  This is called when an event is added to the batch.
     */
    private void startFlushTimer() {
        assert Thread.holdsLock(this);

        // A non-positive delay disables the timer, so every event below the size limit is
        // delivered straight away.
        if (flushDelay <= 0) {
            flush();
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Starting flush timer: delay=" + flushDelay);
        }

        // If we don't have a timer running.
        if (flushTimer == null) {
            // The task must compare its own future with flushTimer, but that future exists only
            // after schedule returns. So a one-element array is filled in afterwards and read when
            // the task runs. A null or stale value there makes doFlushTimer do nothing.
            final ScheduledFuture<?>[] timer = new ScheduledFuture<?>[1];

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        doFlushTimer(timer[0]);
                    }
                    catch (Throwable t) {
                        // Failures from the flush, including listener exceptions, are logged here.
                        // The executor would otherwise only record them in the future, which this
                        // class never reads.
                        log.error("Error in flush timer: " + t.getMessage(), t);
                    }
                }
            };

            // An armed timer is not rescheduled by later events, so the delay counts from the
            // first event of a batch. With a 100 ms delay, events arriving every 30 ms still flush
            // 100 ms after the first.
            flushTimer = timer[0] = executor.schedule(r, flushDelay,
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stop flush timer.  This is called when a flush occurs.
     */
    private void stopFlushTimer() {
        assert Thread.holdsLock(this);

        if (log.isDebugEnabled()) {
            log.debug("Stopping flush timer");
        }

        ScheduledFuture<?> timer = flushTimer;
        flushTimer = null;

        // If a timer is running.
        if (timer != null) {
            // cancel(false) does not interrupt a task that is already running. Such a task is
            // turned away by the identity check in doFlushTimer.
            timer.cancel(false);
        }
    }

    /**
     * Returns the number of events that have been batched.
     */
    private int getBatchSize() {
        assert Thread.holdsLock(this);

        // All four lists are summed, so agent and relay agent events count toward the same
        // maxBatchSize limit.
        int size = 0;

        size += agentConnects.size();
        size += agentDisconnects.size();
        size += relayAgentConnects.size();
        size += relayAgentDisconnects.size();

        return size;
    }
}
