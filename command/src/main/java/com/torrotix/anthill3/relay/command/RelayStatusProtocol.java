/*
 * Converts relay status reports to and from JMS map messages on one topic. marshalStatus rejects
 * null string fields and stores all four values as map entries. unmarshalStatus reads them back
 * through helpers that throw InvalidMessageException naming the first missing field, then builds a
 * RelayStatus.
 */
package com.torrotix.anthill3.relay.command;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;

/**
 *  Defines the messaging protocol to be used for relay status messages.
 */
public class RelayStatusProtocol {

    protected static final String NAME = "name";
    protected static final String RELAY_ID = "relayId";
    protected static final String HOSTNAME = "hostname";
    protected static final String ACTIVE = "active";

    public String statusTopic() {
        return "relayStatusTopic";
    }

    public Message marshalStatus(Session session, String name, String relayId, String hostname, boolean active) throws JMSException {
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (relayId == null) {
            throw new NullPointerException("relayId");
        }
        if (hostname == null) {
            throw new NullPointerException("hostname");
        }

        MapMessage m = session.createMapMessage();
        m.setString(NAME, name);
        // Unlike in command messages, the relay id here is a map entry, not a property, so a
        // selector cannot filter status messages by relay.
        m.setString(RELAY_ID, relayId);
        m.setString(HOSTNAME, hostname);
        m.setBoolean(ACTIVE, active);
        return m;
    }

    public RelayStatus unmarshalStatus(Message msg) throws JMSException {
        if (msg == null) {
            throw new NullPointerException("message");
        }

        if (!(msg instanceof MapMessage)) {
            throw new InvalidMessageException("Invalid message type");
        }

        MapMessage m = (MapMessage) msg;

        // Fields are read in this order, so a message lacking both name and hostname is reported
        // as missing name.
        String name = unmarshalStringField(m, NAME);
        String relayId = unmarshalStringField(m, RELAY_ID);
        String hostname = unmarshalStringField(m, HOSTNAME);
        boolean active = unmarshalBooleanField(m, ACTIVE);

        return new RelayStatus(name, relayId, hostname, active);
    }

    protected String unmarshalStringField(MapMessage m, String fieldName) throws JMSException {
        if (!m.itemExists(fieldName)) {
            throw newInvalidMessageException(fieldName);
        }
        String s = m.getString(fieldName);
        // getString returns null for an entry that exists but holds null, and that case is treated
        // the same as a missing field.
        if (s == null) {
            throw newInvalidMessageException(fieldName);
        }
        return s;
    }

    protected boolean unmarshalBooleanField(MapMessage m, String fieldName) throws JMSException {
        if (!m.itemExists(fieldName)) {
            throw newInvalidMessageException(fieldName);
        }
        // Only existence is checked here; the value goes through the JMS getBoolean conversion,
        // which throws its own exception for a type it cannot convert.
        return m.getBoolean(fieldName);
    }

    protected InvalidMessageException newInvalidMessageException(String fieldName) {
        return new InvalidMessageException("Invalid message format: no " + fieldName + " field");
    }
}
