/*
 * Converts relay commands to and from JMS map messages on one topic. Senders call marshalActivate
 * or marshalDeactivate, which put the command name in the map body and the relay id in a string
 * property. Receivers subscribe with commandSelector so only their relay's messages arrive, then
 * unmarshalCommand turns each message into a RelayCommand to invoke.
 */
package com.torrotix.anthill3.relay.command;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;

/**
 *  Defines the messaging protocol to be used for relay commands.
 */
public class RelayCommandProtocol {

    protected static final String COMMAND = "command";
    protected static final String RELAY_ID = "relayId";

    public String commandTopic() {
        return "relayCommandTopic";
    }

    /**
     * Builds a JMS message selector on the relayId property; for relayId r1 the result is relayId
     * = 'r1'.
     */
    public String commandSelector(String relayId) {
        if (relayId == null) {
            throw new NullPointerException("relayId");
        }
        return String.format("%s = '%s'", RELAY_ID, relayId);
    }

    public Message marshalActivate(Session session, String relayId) throws JMSException {
        if (relayId == null) {
            throw new NullPointerException("relayId");
        }
        MapMessage m = session.createMapMessage();
        m.setString(COMMAND, ActivateRelayCommand.ACTIVATE);
        // The relay id is set as a message property rather than a map entry because JMS selectors
        // can only test properties.
        m.setStringProperty(RELAY_ID, relayId);
        return m;
    }

    public Message marshalDeactivate(Session session, String relayId) throws JMSException {
        if (relayId == null) {
            throw new NullPointerException("relayId");
        }
        MapMessage m = session.createMapMessage();
        m.setString(COMMAND, DeactivateRelayCommand.DEACTIVATE);
        m.setStringProperty(RELAY_ID, relayId);
        return m;
    }

    public RelayCommand unmarshalCommand(Message msg) throws JMSException {
        if (msg == null) {
            throw new NullPointerException("message");
        }

        if (!(msg instanceof MapMessage)) {
            throw new InvalidMessageException("Invalid message type");
        }

        MapMessage m = (MapMessage) msg;

        // An absent entry and an entry holding null are both rejected with the same message.
        if (!m.itemExists(COMMAND)) {
            throw new InvalidMessageException("Invalid message format: no command field");
        }

        String command = m.getString(COMMAND);

        if (command == null) {
            throw new InvalidMessageException("Invalid message format: no command field");
        }

        // Matching is exact and case-sensitive, so a name like Activate falls through to the
        // unrecognized branch.
        if (ActivateRelayCommand.ACTIVATE.equals(command)) {
            return new ActivateRelayCommand();
        }
        else if (DeactivateRelayCommand.DEACTIVATE.equals(command)) {
            return new DeactivateRelayCommand();
        }
        else {
            throw new InvalidMessageException("Unrecognized command");
        }
    }
}
