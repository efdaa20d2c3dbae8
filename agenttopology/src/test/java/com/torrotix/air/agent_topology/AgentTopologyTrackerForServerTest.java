/*
 * Runs a server tracker and a relay tracker against one broker and one database, records every
 * listener call, and checks both the events and the rows in the topology tables. The server
 * tracker registers first, so it sees the relay's connection arrive; the relay tracker is then
 * told directly which server it belongs to. Rows are counted straight from the database by table
 * name.
 */
package com.torrotix.air.agent_topology;

import static com.torrotix.air.agent_topology.TopologyTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.agent_topology.AgentListener.AgentEvent;
import com.torrotix.air.agent_topology.RelayAgentListener.RelayAgentEvent;
import com.torrotix.air.agent_topology.RelayListener.RelayInfoEvent;
import com.torrotix.air.agent_topology.ServerListener.ServerEvent;
import com.torrotix.air.agent_topology.TopologyTestSupport.Recorder;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.Collection;
import java.util.List;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AgentTopologyTrackerForServerTest {

    private static final String BROKER = "server";
    private static final String DB = "tracker";
    private static final ServerId S1 = new ServerId("server-s1");
    private static final RelayId R1 = new RelayId("agentRelay-r1");

    private static SessionFactory sessionFactory;

    private final Recorder recorder = new Recorder();
    private Connection serverConnection;
    private Connection relayConnection;
    private AgentTopologyTrackerForServer server;
    private AgentTopologyTrackerForRelay relay;

    @BeforeClass
    public static void createDatabase() throws Exception {
        sessionFactory = TopologyTestSupport.sessionFactory(DB);
    }

    @AfterClass
    public static void closeDatabase() {
        sessionFactory.close();
    }

    @Before
    public void startTrackers() throws Exception {
        serverConnection = TopologyTestSupport.connect(BROKER, null);
        server = new AgentTopologyTrackerForServer(new TxManager(sessionFactory), S1);
        server.addListener(recorder.listener);
        server.registerWithJMS(serverConnection);

        // The client id NC_agentRelay-r1_outbound makes the server tracker report a relay connect
        // for agentRelay-r1.
        relayConnection = TopologyTestSupport.connect(BROKER, "NC_agentRelay-r1_outbound");
        // The host IP is left null here, yet the server side reports one; it is checked against
        // the connection id below.
        relay = new AgentTopologyTrackerForRelay(R1, new RelayInfo("east", "7.1", "relayhost", null, 7916,
                List.of(new RelayNetworkInterface("eth0", "relayhost", "192.0.2.1"))));
        relay.registerWithJMS(relayConnection);
        assertEquals(R1, ((RelayListener.RelayEvent) recorder.next("relayConnect")).getRelayId());
        relay.serverConnect(new ServerEvent(S1));
    }

    @After
    public void stopTrackers() throws Exception {
        // The first test has already closed the relay, so close must tolerate a second call.
        relay.close();
        server.removeRecords();
        server.close();
        relayConnection.close();
        serverConnection.close();
    }

    @Test
    public void persistsTheTopologyAndTellsTheListeners() throws Exception {
        RelayInfoEvent info = (RelayInfoEvent) recorder.next("relayInfo");
        assertEquals(R1, info.getRelayId());
        assertEquals("east 7.1 relayhost 7916 eth0", info.getRelayInfo().getName() + " "
                + info.getRelayInfo().getVersion() + " " + info.getRelayInfo().getHostname() + " "
                + info.getRelayInfo().getJmsPort() + " " + info.getRelayInfo().getNetworkInterfaces().get(0).getName());
        String relayConnectionId = ((ActiveMQConnection) relayConnection).getConnectionInfo().getConnectionId().getValue();
        // The reported relay IP must match the address at the start of the relay connection's
        // ActiveMQ id, which has the form ID:<ip>-...
        assertTrue(relayConnectionId, relayConnectionId.startsWith("ID:" + info.getRelayInfo().getHostIpAddress() + "-"));

        AgentId viaRelay = new AgentId("agent-r");
        relay.agentConnect(new AgentEvent(viaRelay));
        // Listeners receive events in batches; this one holds exactly the relayed agent, tagged
        // with both the server and the relay.
        RelayAgentEvent relayAgent = only(recorder.next("relayAgentConnectBatch"));
        assertEquals(S1 + " " + R1 + " " + viaRelay,
                relayAgent.getServerId() + " " + relayAgent.getRelayId() + " " + relayAgent.getAgentId());
        assertTrue(server.isConnected(viaRelay));

        Session session = serverConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // An agent attached straight to the server yields two batches: a direct agent event and a
        // relay agent event for the same id.
        AgentTopologyTrackerForRelayTest.agentConsumer(session, "agent-d");
        assertEquals("agent-d", this.<AgentEvent>only(recorder.next("agentConnectBatch")).getAgentId().getId());
        assertEquals("agent-d",
                this.<RelayAgentEvent>only(recorder.next("relayAgentConnectBatch")).getAgentId().getId());
        assertEquals(1, rows(DB, "top_server2relay"));
        assertEquals(1, rows(DB, "top_server2agent"));
        // Counts: one server-relay link, one direct agent (agent-d) and two relay agents (agent-r
        // and agent-d).
        assertEquals(2, rows(DB, "top_relay2agent"));

        relay.agentDisconnect(new AgentEvent(viaRelay));
        assertEquals(viaRelay, this.<RelayAgentEvent>only(recorder.next("relayAgentDisconnectBatch")).getAgentId());
        assertFalse(server.isConnected(viaRelay));

        relay.close();
        // Another server joining is recognised from its NC_..._outbound client id and stored as
        // one server-to-server row.
        Connection otherServer = TopologyTestSupport.connect(BROKER, "NC_server-s2_outbound");
        assertEquals(new ServerId("server-s2"), ((ServerEvent) recorder.next("serverConnect")).getServerId());
        assertEquals(1, rows(DB, "top_server2server"));

        server.removeRecords();
        assertEquals(0, rows(DB, "top_server2relay") + rows(DB, "top_server2agent") + rows(DB, "top_relay2agent")
                + rows(DB, "top_server2server"));
        // removeRecords empties the four link tables but keeps the single top_hatimer row.
        assertEquals(1, rows(DB, "top_hatimer"));
        otherServer.close();
    }

    @Test
    public void filtersTheDisconnectOfAnAgentStillReachableThroughTheRelay() throws Exception {
        recorder.next("relayInfo");
        Session session = serverConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer agent = AgentTopologyTrackerForRelayTest.agentConsumer(session, "agent-f");
        recorder.next("agentConnectBatch");
        recorder.next("relayAgentConnectBatch");

        // The relay goes away without telling; its record of the agent stays.
        relay.close();
        agent.close();
        // The agent's direct row is removed asynchronously, so the test polls until it is gone.
        while (rows(DB, "top_server2agent") > 0) {
            Thread.sleep(50);
        }
        // Still connected: the relay's record of agent-f, left behind by the silent close, keeps
        // the agent reachable.
        assertTrue(server.isConnected(new AgentId("agent-f")));

        // Events are handled in order: the relay's disconnect comes after the agent's.
        relayConnection.close();
        Object[] next = recorder.calls.take();
        assertEquals("relayDisconnect", next[0]);
        // Nothing else is queued right after the relay disconnect.
        assertNull(recorder.calls.poll());
        assertFalse(server.isConnected(new AgentId("agent-f")));
    }

    @SuppressWarnings("unchecked")
    private <T> T only(Object batch) {
        Collection<T> events = (Collection<T>) batch;
        assertEquals(1, events.size());
        return events.iterator().next();
    }
}
