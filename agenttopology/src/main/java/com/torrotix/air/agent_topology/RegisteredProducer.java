/*
 * Opens a non-transacted, auto-acknowledge session with a producer on one destination and sends
 * JSON objects as text messages. Messages are sent non-persistent. The instance lock serialises
 * send() and close() on the shared session. Once the producer is closed, sends are silently
 * dropped.
 */
package com.torrotix.air.agent_topology;

import com.torrotix.air.net.jms.JmsUtils;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.codehaus.jettison.json.JSONObject;

class RegisteredProducer {
    private final Session session;
    private final MessageProducer producer;

    private boolean closed;

    RegisteredProducer(Connection connection, Destination destination) throws JMSException {
        boolean ok = false;

        try {
            this.session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            this.producer = session.createProducer(destination);

            // Non-persistent delivery means the broker does not store these messages durably.
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

            ok = true;
        }
        finally {
            if (!ok) {
                close();
            }
        }
    }

    public synchronized void send(JSONObject json) throws JMSException {
        // After close() this returns without sending and without an error, so callers cannot tell
        // the message was dropped.
        if (!closed) {
            // The message body is the JSONObject's string form.
            TextMessage txtMsg = session.createTextMessage(json.toString());
            producer.send(txtMsg);
        }
    }

    public synchronized void close() {
        if (!closed) {
            closed = true;

            // The session is closed in finally, so it is released even if closing the producer
            // throws.
            try {
                JmsUtils.close(producer);
            }
            finally {
                JmsUtils.close(session);
            }
        }
    }
}
