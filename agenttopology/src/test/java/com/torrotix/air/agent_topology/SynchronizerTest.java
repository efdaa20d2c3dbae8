/*
 * Checks the scheduled synchronizer of AgentTopologyTrackerForServer against one in-memory H2
 * database built by TopologyTestSupport. A single TxManager over a single session factory serves
 * every test, and each test makes trackers with their own server ids. The tests cover two trackers
 * that share a period, the once-only start and the explicit trigger, thread shutdown on close, and
 * the synchronizer surviving while its timer table is renamed away.
 */
package com.torrotix.air.agent_topology;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.persistence.hibernate.TxManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SynchronizerTest {

    private static SessionFactory sessionFactory;
    private static TxManager txman;

    @BeforeClass
    public static void createDatabase() throws Exception {
        // The name "synchronizer" selects the in-memory database; the database-error test opens a
        // plain JDBC connection under the same name to reach the same tables.
        sessionFactory = TopologyTestSupport.sessionFactory("synchronizer");
        txman = new TxManager(sessionFactory);
    }

    @AfterClass
    public static void closeDatabase() {
        sessionFactory.close();
    }

    @Test
    public void trackersSharingTheDatabaseRunTheSynchronizerAtMostOnceAPeriod() throws Exception {
        final long period = 300;
        final List<Long> runs = Collections.synchronizedList(new ArrayList<Long>());
        // Opening the session makes each run touch the database before recording its start time;
        // the list is synchronized because both trackers' threads add to it.
        AgentTopologyTrackerForServer.Synchronizer sync = tx -> {
            tx.getSession();
            runs.add(System.currentTimeMillis());
        };
        AgentTopologyTrackerForServer a = new AgentTopologyTrackerForServer(txman, new ServerId("server-a"));
        AgentTopologyTrackerForServer b = new AgentTopologyTrackerForServer(txman, new ServerId("server-b"));
        a.runSynchronizer(period, sync);
        b.runSynchronizer(period, sync);
        // Six periods leave room for several runs. The gap check below then requires the two
        // trackers together to run no more than once per period: runs at 0, 300 and 600 ms pass,
        // but runs at 0 and 150 ms fail.
        Thread.sleep(period * 6);
        a.close();
        b.close();

        // Sorting by timestamp keeps the gap check correct whichever tracker's thread added a run
        // first.
        List<Long> sorted = new ArrayList<Long>(runs);
        Collections.sort(sorted);
        // At least two runs show the synchronizer kept going past its first period.
        assertTrue("runs: " + sorted, sorted.size() >= 2);
        for (int i = 1; i < sorted.size(); i++) {
            assertTrue("runs: " + sorted, sorted.get(i) - sorted.get(i - 1) >= period);
        }
    }

    @Test
    public void synchronizeNowRunsAtOnceAndCloseStopsTheThread() throws Exception {
        final Semaphore runs = new Semaphore(0);
        AgentTopologyTrackerForServer tracker = new AgentTopologyTrackerForServer(txman, new ServerId("server-c"));
        try {
            // Triggering before runSynchronizer has started the synchronizer is expected to throw
            // IllegalStateException.
            tracker.synchronizeNow();
            fail("synchronizeNow before runSynchronizer");
        }
        catch (IllegalStateException expected) {
        }
        // An hour-long period keeps timed runs out of the way, so the run awaited below can come
        // from synchronizeNow.
        tracker.runSynchronizer(TimeUnit.HOURS.toMillis(1), tx -> runs.release());
        try {
            // A second start on the same tracker must be refused.
            tracker.runSynchronizer(1000, tx -> runs.release());
            fail("second runSynchronizer");
        }
        catch (IllegalStateException expected) {
        }

        tracker.synchronizeNow();
        assertTrue(runs.tryAcquire(5, TimeUnit.SECONDS));

        List<Thread> syncThreads = new ArrayList<Thread>();
        // The threads are found by their name suffix, and every match must end within five seconds
        // of close.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().endsWith("-SynchronizerThread")) {
                syncThreads.add(t);
            }
        }
        assertFalse(syncThreads.isEmpty());
        tracker.close();
        for (Thread t : syncThreads) {
            t.join(5000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    public void aDatabaseErrorWhileCheckingTheTimerDoesNotEndTheSynchronizer() throws Exception {
        final long period = 200;
        final Semaphore runs = new Semaphore(0);
        AgentTopologyTrackerForServer tracker = new AgentTopologyTrackerForServer(txman, new ServerId("server-d"));
        tracker.runSynchronizer(period, tx -> runs.release());
        // A direct JDBC connection to the same named database lets the test rename the table while
        // the tracker is running.
        try (Connection c = DriverManager.getConnection(TopologyTestSupport.dbUrl("synchronizer"))) {
            // Waiting for a first run makes sure the synchronizer is active before the table
            // disappears.
            assertTrue(runs.tryAcquire(5, TimeUnit.SECONDS));
            c.createStatement().execute("alter table top_hatimer rename to top_hatimer_away");
            // Keeping the table away for three periods gives the timer check several chances to
            // fail.
            Thread.sleep(period * 3);
            c.createStatement().execute("alter table top_hatimer_away rename to top_hatimer");
        }
        // Permits left over from before the outage are dropped, so the next acquire needs a run
        // after the table is back.
        runs.drainPermits();
        assertTrue(runs.tryAcquire(5, TimeUnit.SECONDS));
        tracker.close();
    }
}
