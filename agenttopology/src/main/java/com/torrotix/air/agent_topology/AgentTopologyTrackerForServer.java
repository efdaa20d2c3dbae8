/*
 * Keeps this server's view of which servers, relays and agents it can reach, stored as
 * Server2Server, Server2Agent, Server2Relay and Relay2Agent rows through Hibernate. Connect events
 * insert rows and are then passed to the listeners. Disconnect events delete rows and then use
 * isConnected to check whether the agent is still reachable by another path. Agents that are still
 * reachable are dropped before listeners see the batch, and those batches run under retry. A
 * daemon thread wakes periodically to claim a shared HATimer row with a conditional update. It
 * then runs caller-supplied Synchronizer work in a transaction that holds a lock on that row.
 */
package com.torrotix.air.agent_topology;

import com.torrotix.air.agent_topology.domain.HATimer;
import com.torrotix.air.agent_topology.domain.Relay2Agent;
import com.torrotix.air.agent_topology.domain.Server2Agent;
import com.torrotix.air.agent_topology.domain.Server2Relay;
import com.torrotix.air.agent_topology.domain.Server2Server;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.Exceptions;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.Session;

public class AgentTopologyTrackerForServer
        extends AbstractAgentTopologyTrackerForServer
{

    //**********************************************************************
    // Logger
    //**********************************************************************
    private static final Logger log =
            Logger.getLogger(AgentTopologyTrackerForServer.class);

    //**********************************************************************
    // Constants
    //**********************************************************************
    static final int MAX_TRIES = 20;
    
    /**
     * Id of the single HATimer row that isTimerFired advances, lockHATimer locks and isConnected
     * anchors its query on.
     */
    static final UUID timerId =
            UUID.fromString("0e49e80c-664a-4577-8bfe-65495669b171");

    /**
     * Orders agent events by agentId only, so any disconnect batch over the same agents is
     * processed in the same order.
     */
    static final Comparator<AgentListener.AgentEvent> agentEventComparator =
            new Comparator<AgentListener.AgentEvent>() {
        public int compare(AgentListener.AgentEvent x,
                AgentListener.AgentEvent y)
        {
            return x.agentId.compareTo(y.agentId);
        }
    };
    
    /**
     * Orders relay agent events by serverId, then relayId, then agentId, with a null serverId
     * sorting first. For example, (null, R2, A1) comes before (S1, R1, A0) even though R1 sorts
     * before R2.
     */
    static final Comparator<RelayAgentListener.RelayAgentEvent>
            relayAgentEventComparator =
                new Comparator<RelayAgentListener.RelayAgentEvent>()
    {
        public int compare(RelayAgentListener.RelayAgentEvent x,
                RelayAgentListener.RelayAgentEvent y)
        {
            int cmp = compare(x.serverId, y.serverId);
            if (cmp != 0) return cmp;
            cmp = x.relayId.compareTo(y.relayId);
            if (cmp != 0) return cmp;
            return x.agentId.compareTo(y.agentId);
        }
        
        // Null-tolerant ServerId comparison, needed because relay agent events may carry no
        // serverId. Two nulls are equal, and a null sorts before any non-null value.
        int compare(ServerId x, ServerId y) {
            if (x == null && y == null) return 0;
            if (x == null) return -1;
            if (y == null) return 1;
            return x.compareTo(y);
        }
    };


    //**********************************************************************
    // Interfaces
    //**********************************************************************
    interface RetryableOperation<T> {
        /**
         * Work repeated by retry. Each attempt must start over from its inputs, because retry
         * calls run again after any Throwable. Both callers copy the batch afresh on every
         * attempt.
         */
        T run() throws Exception;
    }
    
    
    //**********************************************************************
    // Inner classes
    //**********************************************************************
    /**
     * Work run periodically by the synchronizer thread inside a transaction.
     */
    public static interface Synchronizer {
        /**
         * Called by the synchronizer thread after it has begun a transaction and locked the
         * HATimer row. The thread then calls fire on the timer and commits once this returns.
         */
        void synchronize(TxManager txman);
    }
    
    /**
     * Daemon thread that waits one period, or less if woken, and then runs the Synchronizer. The
     * runNow and shutdown flags are set by other threads under lock and make it stop waiting
     * early.
     */
    private static class SynchronizerThread extends Thread {
        private final TxManager txman;
        private final long period;
        private final Synchronizer synchronizer;
        /**
         * Monitor for lastRun, runNow and shutdown. The run loop waits on it, and synchronizeNow
         * and shutdown notify it.
         */
        private final Object lock = new Object();
        private long lastRun;
        private boolean runNow;
        private boolean shutdown;
        
        SynchronizerThread(TxManager txman, long period,
                Synchronizer synchronizer)
        {
            this.txman = txman;
            this.period = period;
            this.synchronizer = synchronizer;
            setName(AgentTopologyTrackerForServer.class.getSimpleName() +
                    "-SynchronizerThread");
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    boolean isRunNow = false;
                    synchronized (lock) {
                        // lastRun is reset at the start of every cycle, after any previous
                        // synchronization has finished. The period is therefore measured from the
                        // end of the last run, not from its start.
                        lastRun = System.currentTimeMillis();
                        long delta;
                        // Recomputes the elapsed time after each wakeup, so spurious or early
                        // wakeups just wait for the remainder. With period 60000, a wakeup after
                        // 20000 with no flags set gives delta 20000, so it waits another 40000.
                        while (true) {
                            delta = System.currentTimeMillis() - lastRun;
                            if (delta >= period) break;
                            if (!loop()) break;
                            long sleep = period - delta;
                            if (sleep <= 0) break;
                            lock.wait(sleep);
                        }
                        // Reads and clears runNow together under the lock, so one request causes
                        // one forced run. A request made during a run is kept for the next cycle
                        // and skips its wait.
                        isRunNow = runNow;
                        runNow = false;
                    }
                    
                    if (shutdown) {
                        if (log.isDebugEnabled())
                            log.debug("Synchronizer shut down");
                        return;
                    }
                        
                    try {
                        // A forced run skips the shared timer claim. Otherwise work runs only when
                        // isTimerFired wins the claim, and a lost claim goes straight back to
                        // waiting.
                        if (!isRunNow && !isTimerFired()) {
                            continue;
                        }
                        
                        long start = System.currentTimeMillis();
                        txman.begin();
                        try {
                            // The pessimistic UPGRADE lock lasts until this transaction ends. Any
                            // other transaction that asks to lock the same HATimer row waits, so
                            // synchronizer runs holding it do not overlap.
                            HATimer timer = lockHATimer();
                            synchronizer.synchronize(txman);
                            timer.fire();
                            txman.commit();
                        } finally {
                            txman.end();
                        }
                        long duration = System.currentTimeMillis() - start;
                        if (log.isTraceEnabled()) {
                            log.trace("Synchronization took " + duration);
                        }
                    } catch (Throwable t) {
                        log.error("Synchronizer error", t);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt received while waiting on the lock ends the thread quietly.
                return;
            }
        }

        /**
         * Sets runNow and wakes the waiting thread. If the thread is busy synchronizing, loop sees
         * the flag on the next cycle and the wait ends at once.
         */
        void synchronizeNow() {
            synchronized (lock) {
                runNow = true;
                lock.notify();
                if (log.isDebugEnabled())
                    log.debug("Synchronizer synchronizing now");
            }
        }

        /**
         * Only sets the flag and wakes the thread. Work already running finishes first, and the
         * thread exits at its next check without being joined here.
         */
        void shutdown() {
            synchronized (lock) {
                shutdown = true;
                lock.notify();
                if (log.isDebugEnabled())
                    log.debug("Synchronizer shutting down");
            }
        }
        
        // Must be called while the monitor is locked
        private boolean loop() {
            assert Thread.holdsLock(lock);
            // True means keep waiting. Either flag ends the wait before the period is up.
            return !runNow && !shutdown;
        }

        /**
         * Loads the shared timer row with a lock held until the surrounding transaction commits or
         * ends.
         */
        private HATimer lockHATimer() {
            return txman.getSession().get(
                    HATimer.class, timerId, LockOptions.UPGRADE);
        }
        
        /**
         * Claims the shared timer in a separate forced transaction. The update sets fired to now
         * only if more than one period has passed since the last fire, so at most one caller per
         * period can match it. With fired=1000 and period=60000, now=50000 updates 0 rows and
         * returns false. With now=62000 it updates 1 row, sets fired to 62000 and returns true.
         */
        private boolean isTimerFired() {
            // One-element arrays let the anonymous Runnable read and write these results, since
            // captured locals must be final.
            final boolean[] fired = new boolean[1];
            txman.forceBegin();
            try {
                final int[] updates = new int[1];
                // Queued before the update and run after the commit, so fired becomes true only
                // when the update both matched a row and was committed.
                txman.queuePostCommitWork(new Runnable() {
                    public void run() {
                        if (updates[0] != 0) {
                            fired[0] = true;
                        }
                    }
                });
                
                Query q = txman.getSession().createQuery(
                        "update " +
                        "    HATimer t " +
                        "set " +
                        "    t.fired = :now " +
                        "where " +
                        "    t.id = :id " +
                        "and " +
                        "    :now > t.fired + :period");
                q.setParameter("id", timerId);
                q.setLong("now", System.currentTimeMillis());
                q.setLong("period", period);
                updates[0] = q.executeUpdate();
                txman.commit();
            } finally {
                txman.forceEnd();
            }
            
            return fired[0];
        }
    }
    
    
    //**********************************************************************
    // Fields
    //**********************************************************************
    private final TxManager txman;
    /**
     * Written as fromServerId on every row this tracker creates apart from relay agent rows, and
     * used to find the rows it deletes.
     */
    private final ServerId serverId;
    /**
     * Receives each event only after the database work for that event has committed.
     */
    private final ListenerHelper listeners;

    // Synchronization state
    private final Object syncThreadLock = new Object();
    /**
     * Set once by runSynchronizer under syncThreadLock and never cleared. A second runSynchronizer
     * call therefore throws even after doClose.
     */
    private SynchronizerThread syncThread;
    private Object syncThreadReaper;


    //**********************************************************************
    // Methods
    //**********************************************************************
    public AgentTopologyTrackerForServer(TxManager txman, ServerId serverId) {
        // Both arguments are required: a null throws before any field is set.
        Check.nonNull(txman);
        Check.nonNull(serverId);
        this.txman = txman;
        this.serverId = serverId;
        listeners = new ListenerHelper();
        if (log.isDebugEnabled())
            log.debug("Using serverId=" + serverId);
    }

    public ServerId getServerId() {
        return serverId;
    }

    public void addListener(Object listener) {
        listeners.addListener(listener);
    }
    
    /** Removes any records belonging to this server. */
    public void removeRecords() {
        txman.begin();
        try {
            Session session = txman.getSession();
            
            if (log.isDebugEnabled())
                log.debug("Deleting records for server " + serverId);
            
            Query q = session.createQuery(
                    "delete from Server2Server " +
                    "where fromServerId = :fromServerId");
            q.setParameter("fromServerId", serverId);
            q.executeUpdate();
            
            q = session.createQuery(
                    "delete from Server2Agent " +
                    "where fromServerId = :fromServerId");
            q.setParameter("fromServerId", serverId);
            q.executeUpdate();
            
            q = session.createQuery(
                    "delete from Server2Relay " +
                    "where fromServerId = :fromServerId");
            q.setParameter("fromServerId", serverId);
            q.executeUpdate();
            
            q = session.createQuery(
                    "delete from Relay2Agent " +
                    "where fromServerId = :fromServerId");
            q.setParameter("fromServerId", serverId);
            q.executeUpdate();
            
            txman.commit();
        } finally {
            txman.end();
        }
    }

    /**
     * A single event is handled as a one-element batch, so the same transaction and listener path
     * apply.
     */
    @Override
    public void agentConnect(final AgentListener.AgentEvent event) {
        Check.nonNull(event);
        agentConnectBatch(Collections.singleton(event));
    }

    @Override
    public void agentConnectBatch(
            final Collection<AgentListener.AgentEvent> batch)
    {
        // Rejects a batch containing a null element. An empty batch still opens and commits a
        // transaction, but listeners are not called.
        Check.allNonNull(batch);
        
        if (log.isDebugEnabled())
            log.debug("Begin agent connect batch");
        txman.begin();
        try {
            // Each doAgentConnect opens its own begin/commit/end inside this outer one. An
            // exception from any event propagates without a retry, and the listeners are not
            // called.
            for (AgentListener.AgentEvent e : batch) {
                doAgentConnect(e);
            }
            txman.commit();
        } finally {
            txman.end();
        }
        if (log.isDebugEnabled())
            log.debug("End agent connect batch");
        
        if (!batch.isEmpty()) {
            if (log.isDebugEnabled())
                log.debug("Sending agent connect batch to listeners");
            // Called only after the commit, so listeners see connects that were persisted.
            listeners.agentConnectBatch(batch);
        } else {
            if (log.isDebugEnabled())
                log.debug("Discarding empty agent connect batch");
        }
    }

    @Override
    public void agentDisconnect(AgentListener.AgentEvent event) {
        Check.nonNull(event);
        agentDisconnectBatch(Collections.singleton(event));
    }

    @Override
    public void agentDisconnectBatch(
            final Collection<AgentListener.AgentEvent> batch)
    {
        Check.allNonNull(batch);

        if (log.isDebugEnabled())
            log.debug("Begin agent disconnect batch");
        // Each retry attempt copies and sorts the original batch again. Events removed by a failed
        // attempt are therefore restored before the next attempt.
        List<AgentListener.AgentEvent> filteredEvents =
            retry(new RetryableOperation<List<AgentListener.AgentEvent>>() {
                public List<AgentListener.AgentEvent> run() throws Exception {
                    List<AgentListener.AgentEvent> sorted =
                            new ArrayList<AgentListener.AgentEvent>(batch);
                    if (sorted.size() > 1) {
                        Collections.sort(sorted, agentEventComparator);
                    }
                    
                    txman.begin();
                    try {
                        for (Iterator<AgentListener.AgentEvent> i =
                                sorted.iterator(); i.hasNext();)
                        {
                            AgentListener.AgentEvent e = i.next();
                            // doAgentDisconnect returns true when the agent can still be reached
                            // another way. Such events are removed so listeners only hear of
                            // agents this server has lost. For example, an agent that is linked
                            // directly and also through a relay stays reachable after its direct
                            // link is removed, so that event is filtered.
                            if (doAgentDisconnect(e)) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Filtering disconnect event for "
                                            + "connected agent: " + e);
                                }
                                i.remove();
                            }
                        }
                        txman.commit();
                    } finally {
                        txman.end();
                    }
                    return sorted;
                }
            });
        if (log.isDebugEnabled())
            log.debug("End agent disconnect batch");

        if (!filteredEvents.isEmpty()) {
            if (log.isDebugEnabled())
                log.debug("Sending agent disconnect batch to listeners");
            // Only events for agents that are no longer reachable reach the listeners. The list is
            // the sorted copy, not the caller's batch.
            listeners.agentDisconnectBatch(filteredEvents);
        } else {
            if (log.isDebugEnabled())
                log.debug("Discarding empty agent disconnect batch");
        }
    }
    
    @Override
    public void relayAgentConnect(final RelayAgentListener.RelayAgentEvent event) {
        Check.nonNull(event);
        relayAgentConnectBatch(Collections.singleton(event));
    }

    @Override
    public void relayAgentConnectBatch(
            final Collection<RelayAgentListener.RelayAgentEvent> batch)
    {
        // Same flow as agentConnectBatch. Each relay agent row is inserted in its own nested
        // begin/commit, and listeners get the unfiltered batch only if it is non-empty.
        Check.allNonNull(batch);
        
        if (log.isDebugEnabled())
            log.debug("Begin relay agent connect batch");
        txman.begin();
        try {
            for (RelayAgentListener.RelayAgentEvent e : batch) {
                doRelayAgentConnect(e);
            }
            txman.commit();
        } finally {
            txman.end();
        }
        if (log.isDebugEnabled())
            log.debug("End relay agent connect batch");
        
        if (!batch.isEmpty()) {
            if (log.isDebugEnabled())
                log.debug("Sending relay agent connect batch to listeners");
            listeners.relayAgentConnectBatch(batch);
        } else {
            if (log.isDebugEnabled())
                log.debug("Discarding empty relay agent connect batch");
        }
    }

    @Override
    public void relayAgentDisconnect(
            RelayAgentListener.RelayAgentEvent event)
    {
        Check.nonNull(event);
        relayAgentDisconnectBatch(Collections.singleton(event));
    }

    @Override
    public void relayAgentDisconnectBatch(
            final Collection<RelayAgentListener.RelayAgentEvent> batch)
    {
        Check.allNonNull(batch);
        
        if (log.isDebugEnabled())
            log.debug("Begin relay agent disconnect batch");
        List<RelayAgentListener.RelayAgentEvent> filteredEvents =
            retry(new RetryableOperation<List<RelayAgentListener.RelayAgentEvent>>() {
                public List<RelayAgentListener.RelayAgentEvent> run() throws Exception
                {
                    List<RelayAgentListener.RelayAgentEvent> sorted =
                        new ArrayList<RelayAgentListener.RelayAgentEvent>(
                                batch);
                    // Sorted in a fixed server/relay/agent order with nulls first. Unlike the
                    // agent case, even one-element lists go through the sort.
                    Collections.sort(sorted, relayAgentEventComparator);
                    
                    txman.begin();
                    try {
                        for (Iterator<RelayAgentListener.RelayAgentEvent> i =
                                sorted.iterator(); i.hasNext();)
                        {
                            RelayAgentListener.RelayAgentEvent e = i.next();
                            // Same filtering as agent disconnects. The check runs after this relay
                            // link was deleted, so only other paths keep the agent reachable.
                            if (doRelayAgentDisconnect(e)) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Filtering disconnect event for "
                                            + "connected relay agent: " + e);
                                }
                                i.remove();
                            }
                        }
                        txman.commit();
                    } finally {
                        txman.end();
                    }
                    return sorted;
                }
            });
        if (log.isDebugEnabled())
            log.debug("End relay agent disconnect batch");
        
        if (!filteredEvents.isEmpty()) {
            if (log.isDebugEnabled())
                log.debug("Sending relay agent disconnect batch to listeners");
            listeners.relayAgentDisconnectBatch(filteredEvents);
        } else {
            if (log.isDebugEnabled())
                log.debug("Discarding empty relay agent disconnect batch");
        }
    }

    /**
     * Records a link from this server to the relay, removes that relay's agent rows that carry no
     * server, and then notifies listeners.
     */
    @Override
    public void relayConnect(RelayListener.RelayEvent event) {
        Check.nonNull(event);
        
        if (log.isDebugEnabled()) log.debug("Relay connect: " + event);
        
        txman.begin();
        try {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Adding server2relay record: %s->%s",
                        serverId, event.relayId));
            }
            Session session = txman.getSession();
            session.save(new Server2Relay(serverId, event.relayId));
            
            // There may already be relay2agent records present for this
            // relay.  These are stale and need to be cleaned up.
            if (log.isDebugEnabled()) {
                log.debug(String.format("Removing stale relay2agent " +
                        "records: null->%s->*", event.relayId));
            }
            // Only rows with a null fromServerId are removed. Relay agent rows tagged with any
            // server, including this one, are kept.
            Query q = session.createQuery("delete from Relay2Agent " +
                    "where fromServerId is null " +
                    "      and fromRelayId = :fromRelayId");
            q.setParameter("fromRelayId", event.relayId);
            q.executeUpdate();
            
            txman.commit();
        } finally {
            txman.end();
        }

        listeners.relayConnect(event);
    }

    @Override
    public void relayDisconnect(RelayListener.RelayEvent event) {
        Check.nonNull(event);
        
        if (log.isDebugEnabled()) log.debug("Relay disconnect: " + event);
        
        txman.begin();
        try {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Removing server2relay records: %s->%s",
                        serverId, event.relayId));
            }
            Session session = txman.getSession();
            Query q = session.createQuery("delete from Server2Relay " +
                    "where fromServerId = :fromServerId " +
                    "      and toRelayId = :toRelayId");
            q.setParameter("fromServerId", serverId);
            q.setParameter("toRelayId", event.relayId);
            q.executeUpdate();

            if (log.isDebugEnabled()) {
                log.debug(String.format("Removing relay2agent records: %s->%s->*",
                        serverId, event.relayId));
            }
            // Removing these rows together with the Server2Relay link matters because
            // isConnected's third path joins through both tables.
            q = session.createQuery("delete from Relay2Agent " +
                    "where fromServerId = :fromServerId " +
                    "      and fromRelayId = :fromRelayId");
            q.setParameter("fromServerId", serverId);
            q.setParameter("fromRelayId", event.relayId);
            q.executeUpdate();
            
            txman.commit();
        } finally {
            txman.end();
        }

        listeners.relayDisconnect(event);
    }

    @Override
    public void serverConnect(ServerListener.ServerEvent event) {
        Check.nonNull(event);
        
        if (log.isDebugEnabled()) log.debug("Server connect: " + event);
        
        txman.begin();
        try {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Adding server2server record: %s->%s",
                        serverId, event.serverId));
            }
            txman.getSession().save(new Server2Server(serverId, event.serverId));
            txman.commit();
        } finally {
            txman.end();
        }
        
        listeners.serverConnect(event);
    }

    @Override
    public void serverDisconnect(ServerListener.ServerEvent event) {
        Check.nonNull(event);
        
        if (log.isDebugEnabled()) log.debug("Server disconnect: " + event);
        
        txman.begin();
        try {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Removing server2server records: %s->%s",
                        serverId, event.serverId));
            }
            Query q = txman.getSession().createQuery(
                    "delete from Server2Server " +
                    "where fromServerId = :fromServerId " +
                    "      and toServerId = :toServerId");
            q.setParameter("fromServerId", serverId);
            q.setParameter("toServerId", event.serverId);
            q.executeUpdate();
            txman.commit();
        } finally {
            txman.end();
        }

        listeners.serverDisconnect(event);
    }

    /**
     * Starts the periodic synchronizer. The period must be positive and sync non-null, and only
     * one synchronizer may be started per tracker.
     */
    public void runSynchronizer(long period, Synchronizer sync) {
        Check.positive(period);
        Check.nonNull(sync);
        synchronized (syncThreadLock) {
            if (syncThread != null) {
                throw new IllegalStateException("Synchronizer running");
            }
            syncThread = new SynchronizerThread(txman, period, sync);
            // Anonymous object whose only job is its finalizer, which reads syncThread through the
            // enclosing tracker and signals shutdown.
            syncThreadReaper = new Object() {
                @Override
                protected void finalize() {
                    syncThread.shutdown();
                }
            };
            syncThread.start();
        }
    }

    /**
     * Asks the running thread to synchronize without waiting for the period or the shared timer
     * claim. Throws IllegalStateException if runSynchronizer was never called.
     */
    public void synchronizeNow() {
        if (log.isDebugEnabled())
            log.debug("Immediate synchronization requested");
        synchronized (syncThreadLock) {
            if (syncThread == null) {
                throw new IllegalStateException("Synchronizer not running");
            }
            syncThread.synchronizeNow();
        }
    }

    @Override
    protected void doClose() {
        synchronized (syncThreadLock) {
            if (syncThread != null) {
                syncThread.shutdown();
            }
        }
    }
    
    @Override
    protected Logger getLogger() {
        // Supplies this class's logger to the base class.
        return log;
    }

    <T> T retry(RetryableOperation<T> ro) {
        // Counts attempts downward, decrementing before each one. With MAX_TRIES 20, attempts 1 to
        // 19 leave tries at 19 down to 1 and failures are logged and retried at once. The 20th
        // failure leaves tries at 0, so the Throwable is rethrown through Exceptions.throwIt. No
        // delay is taken between attempts.
        int tries = MAX_TRIES;
        while (true) {
            --tries;
            try {
                return ro.run();
            } catch (Throwable t) {
                if (tries > 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("Error in repeated operation; retrying", t);
                    }
                } else {
                    log.error("Permanent failure in repeated operation; " +
                            "throwing exception");
                    Exceptions.throwIt(t);
                    throw new AssertionError();
                }
            }
        }
    }

    /**
     * Reports whether this server can reach the agent by any of four paths. The paths are a direct
     * Server2Agent row, a peer server's Server2Agent row, a relay linked to this server with a
     * Relay2Agent row tagged with this server or null, or a peer's relay whose Relay2Agent row is
     * tagged with that peer or null. The query selects the HATimer row, so if that row is absent
     * the result is always false.
     */
    boolean isConnected(AgentId agentId) {
        txman.begin();
        boolean connected;
        try {
            Query q = txman.getSession().createQuery(
                    "select " +
                    "  timer.id " +
                    "from " +
                    "  HATimer timer " +
                    "where " +
                    "  timer.id = :timerId " +
                    "  and (" +
                    "    exists (" +
                    "      select " +
                    "        s2a.id " +
                    "      from " +
                    "        Server2Agent s2a " +
                    "      where " +
                    "        s2a.fromServerId = :fromServerId " +
                    "        and s2a.toAgentId = :toAgentId" +
                    "    ) or exists (" +
                    "      select " +
                    "        s2a.id " +
                    "      from " +
                    "        Server2Server s2s, " +
                    "        Server2Agent s2a " +
                    "      where " +
                    "        s2s.toServerId = s2a.fromServerId " +
                    "        and s2s.fromServerId = :fromServerId " +
                    "        and s2a.toAgentId = :toAgentId" +
                    "    ) or exists (" +
                    "      select " +
                    "        r2a.id " +
                    "      from " +
                    "        Server2Relay s2r, " +
                    "        Relay2Agent r2a " +
                    "      where " +
                    "        s2r.toRelayId = r2a.fromRelayId " +
                    "        and s2r.fromServerId = :fromServerId " +
                    "        and (" +
                    "          r2a.fromServerId = :fromServerId " +
                    "          or r2a.fromServerId is null" +
                    "        )" +
                    "        and r2a.toAgentId = :toAgentId" +
                    "    ) or exists (" +
                    "      select " +
                    "        r2a.id " +
                    "      from " +
                    "        Server2Server s2s, " +
                    "        Server2Relay s2r, " +
                    "        Relay2Agent r2a " +
                    "      where " +
                    "        s2s.toServerId = s2r.fromServerId " +
                    "        and s2r.toRelayId = r2a.fromRelayId " +
                    "        and (" +
                    "          s2r.fromServerId = r2a.fromServerId " +
                    "          or r2a.fromServerId is null" +
                    "        )" +
                    "        and s2s.fromServerId = :fromServerId " +
                    "        and r2a.toAgentId = :toAgentId" +
                    "    )" +
                    "  )"
                    );
            q.setParameter("timerId", timerId);
            q.setParameter("fromServerId", serverId);
            q.setParameter("toAgentId", agentId);
            // Anchoring on the single timer id makes the result at most one row, so a non-null
            // result means at least one path exists.
            connected = q.uniqueResult() != null;
            txman.commit();
        } finally {
            txman.end();
        }
        return connected;
    }

    /**
     * Inserts one Server2Agent row from this server in a transaction nested inside the caller's
     * batch transaction.
     */
    private void doAgentConnect(AgentListener.AgentEvent event) {
        if (log.isDebugEnabled()) log.debug("Agent connect: " + event);
        txman.begin();
        try {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Adding server2agent record: %s->%s",
                        serverId, event.agentId));
            }
            txman.getSession().save(new Server2Agent(serverId, event.agentId));
            txman.commit();
        } finally {
            txman.end();
        }
    }

    // Returns true if the agent is still reachable after the removal
    private boolean doAgentDisconnect(AgentListener.AgentEvent event) {
        // isConnected is called only after the delete, so the direct link just removed is not
        // counted as a remaining path.
        if (log.isDebugEnabled()) log.debug("Agent disconnect: " + event);
        boolean connected;
        txman.begin();
        try {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Removing server2agent records: %s->%s",
                        serverId, event.agentId));
            }
            Query q = txman.getSession().createQuery(
                    "delete from Server2Agent " +
                    "where fromServerId = :fromServerId " +
                    "      and toAgentId = :toAgentId");
            q.setParameter("fromServerId", serverId);
            q.setParameter("toAgentId", event.agentId);
            q.executeUpdate();
            
            connected = isConnected(event.agentId);
            txman.commit();
        } finally {
            txman.end();
        }
        return connected;
    }

    /**
     * event.serverId may be null, and it is stored as given. A null fromServerId is what
     * relayConnect removes and what isConnected accepts for any server's relay.
     */
    private void doRelayAgentConnect(RelayAgentListener.RelayAgentEvent event) {
        if (log.isDebugEnabled()) log.debug("Relay agent connect: " + event);
        txman.begin();
        try {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Adding relay2agent record: %s->%s->%s",
                        event.serverId, event.relayId, event.agentId));
            }
            txman.getSession().save(new Relay2Agent(
                    event.serverId, event.relayId, event.agentId));
            txman.commit();
        } finally {
            txman.end();
        }
    }

    // Returns true if the agent is still reachable after the removal
    private boolean doRelayAgentDisconnect(
            RelayAgentListener.RelayAgentEvent event)
    {
        if (log.isDebugEnabled())
            log.debug("Relay agent disconnect: " + event);
        boolean connected;
        txman.begin();
        try {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Removing relay2agent records: %s->%s->%s",
                        event.serverId, event.relayId, event.agentId));
            }
            Session session = txman.getSession();
            String hql = "delete from Relay2Agent " +
                    "where fromRelayId = :fromRelayId " +
                    "      and toAgentId = :toAgentId";
            // A null serverId is matched with "is null", because an equality test against a null
            // parameter matches no rows in SQL.
            if (event.serverId != null) {
                hql += " and fromServerId = :fromServerId";
            } else {
                hql += " and fromServerId is null";
            }
            Query q = session.createQuery(hql);
            q.setParameter("fromRelayId", event.relayId);
            q.setParameter("toAgentId", event.agentId);
            // The fromServerId parameter is bound only when the query text contains that
            // placeholder.
            if (event.serverId != null) {
                q.setParameter("fromServerId", event.serverId);
            }
            q.executeUpdate();
            
            // Checked after the delete and inside the same outer begin, so the removed relay path
            // is not counted.
            connected = isConnected(event.agentId);
            txman.commit();
        } finally {
            txman.end();
        }
        return connected;
    }

    @Override
    public void relayInfo(RelayListener.RelayInfoEvent event) {
        // Relay info changes no records and is passed straight to the listeners.
        Check.nonNull(event);
        
        if (log.isDebugEnabled())
            log.debug("Sending relay info to listeners");
        listeners.relayInfo(event);
    }

}
