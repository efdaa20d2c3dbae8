/*
 * Tests RelayCommandProtocol and RelayStatusProtocol over a non-persistent in-VM ActiveMQ broker,
 * shared by all tests through one started connection and one auto-acknowledge session. Commands go
 * out on the protocol's topic, are filtered per relay by the protocol's selector, and are then
 * unmarshalled and invoked on a RelayCommandImplementation. Status messages are marshalled and
 * read back as RelayStatus. The rejection tests build MapMessages by hand to show which malformed
 * inputs raise InvalidMessageException and how its message names a missing field.
 */
package com.torrotix.anthill3.relay.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RelayProtocolsTest {

    private static Connection connection;
    private static Session session;

    @BeforeClass
    public static void startBroker() throws Exception {
        connection = new ActiveMQConnectionFactory("vm://command?broker.persistent=false&broker.useJmx=false")
                .createConnection();
        // Without start, no consumer on this connection would receive messages.
        connection.start();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        connection.close();
    }

    @Test
    public void commandReachesOnlyItsRelayAndInvokesTheImplementation() throws Exception {
        RelayCommandProtocol protocol = new RelayCommandProtocol();
        // Consumers are created before sending because a non-durable topic subscriber receives
        // only messages published after it exists.
        MessageConsumer mine = session.createConsumer(session.createTopic(protocol.commandTopic()),
                protocol.commandSelector("relay-1"));
        // A subscriber with relay-2's selector checks that relay-1's commands are filtered out.
        MessageConsumer other = session.createConsumer(session.createTopic(protocol.commandTopic()),
                protocol.commandSelector("relay-2"));
        MessageProducer producer = session.createProducer(session.createTopic(protocol.commandTopic()));

        final List<String> calls = new ArrayList<String>();
        RelayCommandImplementation impl = new RelayCommandImplementation() {
            public void activate() {
                calls.add("activate");
            }

            public void deactivate() {
                calls.add("deactivate");
            }
        };

        producer.send(protocol.marshalActivate(session, "relay-1"));
        producer.send(protocol.marshalDeactivate(session, "relay-1"));
        // Messages from one producer arrive in send order, so the calls come as activate and then
        // deactivate; each receive waits up to five seconds.
        protocol.unmarshalCommand(mine.receive(5000)).invoke(impl);
        protocol.unmarshalCommand(mine.receive(5000)).invoke(impl);

        assertEquals(List.of("activate", "deactivate"), calls);
        // Half a second of silence on relay-2's subscriber shows that neither command matched its
        // selector.
        assertNull(other.receive(500));
    }

    @Test
    public void invalidCommandsAreRejected() throws Exception {
        RelayCommandProtocol protocol = new RelayCommandProtocol();
        MapMessage noCommand = session.createMapMessage();
        MapMessage unknown = session.createMapMessage();
        unknown.setString("command", "reboot");
        // Three bad inputs: a text message instead of a MapMessage, a map with no command field,
        // and an unknown command value.
        for (Message m : new Message[] {session.createTextMessage("activate"), noCommand, unknown}) {
            try {
                protocol.unmarshalCommand(m);
                fail("accepted " + m);
            }
            catch (InvalidMessageException expected) {
            }
        }
        try {
            // A null relay id must throw NullPointerException both when marshalling and when
            // building a selector.
            protocol.marshalActivate(session, null);
            fail();
        }
        catch (NullPointerException expected) {
        }
        try {
            protocol.commandSelector(null);
            fail();
        }
        catch (NullPointerException expected) {
        }
    }

    @Test
    public void statusRoundTrips() throws Exception {
        RelayStatusProtocol protocol = new RelayStatusProtocol();
        MessageConsumer consumer = session.createConsumer(session.createTopic(protocol.statusTopic()));
        session.createProducer(session.createTopic(protocol.statusTopic()))
                .send(protocol.marshalStatus(session, "east", "relay-1", "relayhost", true));

        RelayStatus status = protocol.unmarshalStatus(consumer.receive(5000));

        // The expected text shows the format "name (relayId@hostname): active" for active set to
        // true.
        assertEquals("east (relay-1@relayhost): active", status.toString());
    }

    @Test
    public void statusWithAMissingFieldNamesIt() throws Exception {
        RelayStatusProtocol protocol = new RelayStatusProtocol();
        // Each pass leaves out one of the four fields, setting the three strings to "x" and active
        // to false.
        for (String missing : new String[] {"name", "relayId", "hostname", "active"}) {
            MapMessage m = session.createMapMessage();
            for (String field : new String[] {"name", "relayId", "hostname"}) {
                if (!field.equals(missing)) {
                    m.setString(field, "x");
                }
            }
            if (!missing.equals("active")) {
                m.setBoolean("active", false);
            }
            try {
                protocol.unmarshalStatus(m);
                fail("accepted a status without " + missing);
            }
            catch (InvalidMessageException e) {
                // The error must name the absent field; leaving out hostname, for example, must
                // give a message containing "no hostname field".
                assertTrue(e.getMessage(), e.getMessage().contains("no " + missing + " field"));
            }
        }
    }
}
