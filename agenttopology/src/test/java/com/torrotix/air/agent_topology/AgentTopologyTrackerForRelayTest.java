/*
 * Drives a relay-side topology tracker on the broker named relay and reads what it sends: relay
 * info on relayMsgQueue once a server connects, and agent online and offline events on
 * relayedAgentQueue as consumers with an endpointId selector come and go on agentTopic.
 */
package com.torrotix.air.agent_topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

public class AgentTopologyTrackerForRelayTest {

    private static final String BROKER = "relay";

    @Test
    public void reportsRelayInfoAndAgentsToTheConnectedServer() throws Exception {
        Connection relay = TopologyTestSupport.connect(BROKER, null);
        Session session = relay.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer relayMsgs = session.createConsumer(session.createQueue("relayMsgQueue"));
        MessageConsumer agentMsgs = session.createConsumer(session.createQueue("relayedAgentQueue"));

        // Arguments are given in the order name, version, host name, IP address, JMS port and
        // interfaces, as the assertions below read them back.
        RelayInfo info = new RelayInfo("east", "7.1", "relayhost", "192.0.2.1", 7916,
                List.of(new RelayNetworkInterface("eth0", "relayhost.example", "192.0.2.1")));
        AgentTopologyTrackerForRelay tracker = new AgentTopologyTrackerForRelay(new RelayId("agentRelay-r1"), info);
        tracker.registerWithJMS(relay);

        // The expected server id server-s1 is this connection's client id without its NC_ prefix
        // and _outbound suffix, and it is stamped into every message the tracker sends.
        Connection server = TopologyTestSupport.connect(BROKER, "NC_server-s1_outbound");
        JSONObject relayInfo = json(relayMsgs);
        assertEquals("AgentManager.RelayInfoEvent", relayInfo.getString("event_type_name"));
        assertEquals("server-s1", relayInfo.getString("AgentManager.ServerId"));
        assertEquals("agentRelay-r1", relayInfo.getString("AgentManager.RelayId"));
        assertEquals("east", relayInfo.getString("AgentManager.RelayName"));
        assertEquals("7.1", relayInfo.getString("AgentManager.RelayVersion"));
        assertEquals("relayhost", relayInfo.getString("AgentManager.RelayHostname"));
        assertEquals(7916, relayInfo.getInt("AgentManager.RelayHostJmsPort"));
        // Each interface is sent as a JSON object with the keys name, hostname and ipaddr.
        JSONObject nic = relayInfo.getJSONArray("AgentManager.RelayNetworkInterfaces").getJSONObject(0);
        assertEquals("eth0 relayhost.example 192.0.2.1",
                nic.getString("name") + " " + nic.getString("hostname") + " " + nic.getString("ipaddr"));

        Session agents = relay.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer agent1 = agentConsumer(agents, "agent-1");
        MessageConsumer agent1Again = agentConsumer(agents, "agent-1");
        MessageConsumer agent2 = agentConsumer(agents, "agent-2");
        agent1.close();
        agent1Again.close();
        agent2.close();

        // Advisories come in order: a second consumer of agent-1, or the close of one of two, would show here.
        List<String> events = new ArrayList<String>();
        // Exactly four events are read for six consumer creates and closes, because the second
        // agent-1 consumer adds none.
        for (int i = 0; i < 4; i++) {
            JSONObject event = json(agentMsgs);
            assertEquals("server-s1", event.getString("AgentManager.ServerId"));
            assertEquals("agentRelay-r1", event.getString("AgentManager.RelayId"));
            events.add(event.getString("event_type_name") + " " + event.getString("AgentManager.EndpointId"));
        }
        assertEquals(List.of("AgentManager.AgentOnlineEvent agent-1", "AgentManager.AgentOnlineEvent agent-2",
                "AgentManager.AgentOfflineEvent agent-1", "AgentManager.AgentOfflineEvent agent-2"), events);

        // After close the tracker must ignore new consumers: agent-3 appears and nothing arrives
        // within 500 ms.
        tracker.close();
        agentConsumer(agents, "agent-3");
        assertNull(agentMsgs.receive(500));
        server.close();
        relay.close();
    }

    /**
     * Selects on the endpointId property, set to the agent id, on the shared agentTopic; the
     * server-side test reuses it to stand in for an agent.
     */
    static MessageConsumer agentConsumer(Session session, String agentId) throws Exception {
        return session.createConsumer(session.createTopic("agentTopic"), "endpointId = '" + agentId + "'");
    }

    private static JSONObject json(MessageConsumer consumer) throws Exception {
        // Waits up to 10 s; if no message arrives in that time, the test fails.
        TextMessage msg = (TextMessage) consumer.receive(10000);
        return new JSONObject(msg.getText());
    }
}
