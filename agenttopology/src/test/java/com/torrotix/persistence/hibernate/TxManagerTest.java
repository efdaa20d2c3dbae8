/*
 * Checks the nesting rules of TxManager on its own H2 database named "txmanager". A nested begin
 * joins the outer transaction and shares its session, and a nested end without a commit rolls the
 * whole transaction back. Forced transactions use a separate session, and queued work runs only
 * when its transaction commits.
 */
package com.torrotix.persistence.hibernate;

import static com.torrotix.air.agent_topology.TopologyTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.torrotix.air.agent_topology.ServerId;
import com.torrotix.air.agent_topology.TopologyTestSupport;
import com.torrotix.air.agent_topology.domain.Server2Server;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TxManagerTest {

    private static SessionFactory sessionFactory;
    /**
     * This instance initializer reads the static factory, so it relies on JUnit creating test
     * instances after createDatabase has run.
     */
    private final TxManager txman = new TxManager(sessionFactory);

    @BeforeClass
    public static void createDatabase() throws Exception {
        sessionFactory = TopologyTestSupport.sessionFactory("txmanager");
    }

    @AfterClass
    public static void closeDatabase() {
        sessionFactory.close();
    }

    @Test
    public void anInnerEndWithoutCommitRollsBackTheJoinedTransaction() throws Exception {
        txman.begin();
        Session outer = txman.getSession();
        txman.begin();
        assertSame(outer, txman.getSession());
        txman.getSession().save(new Server2Server(new ServerId("server-a"), new ServerId("server-b")));
        // Ending the inner level without a commit is expected to spoil the shared transaction, so
        // the outer commit throws.
        txman.end();
        try {
            txman.commit();
            fail("committed after an inner end without commit");
        }
        catch (IllegalStateException expected) {
        }
        // The outer end is still needed to close that level after the refused commit.
        txman.end();

        // An empty table shows the save was rolled back.
        assertEquals(0, rows("txmanager", "top_server2server"));
    }

    @Test
    public void forcedTransactionsAreSeparateAndWorkRunsOnlyAfterACommit() {
        List<String> ran = new ArrayList<String>();
        txman.begin();
        txman.queuePostCommitWork(() -> ran.add("rolled back"));
        // Work queued in a transaction that ends without a commit must never run.
        txman.end();

        txman.begin();
        Session session = txman.getSession();
        // forceBegin opens a new session rather than joining the open one, and forceEnd brings
        // back the outer session.
        txman.forceBegin();
        assertNotSame(session, txman.getSession());
        txman.queuePostCommitWork(() -> ran.add("forced"));
        txman.commit();
        txman.forceEnd();
        assertSame(session, txman.getSession());
        txman.commit();
        txman.end();

        // Only the forced transaction's work ran; the outer commit adds nothing because its own
        // queue was empty.
        assertEquals(List.of("forced"), ran);
        try {
            // Once every level has ended, asking for a session must throw.
            txman.getSession();
            fail("a session with no transaction open");
        }
        catch (IllegalStateException expected) {
        }
    }
}
