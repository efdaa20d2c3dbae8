/*
 * Wraps one JMS consumer in its own client-acknowledge session and forwards each incoming message
 * to a supplied listener. Around each delivery it tracks whether the listener acknowledged the
 * message and logs a warning when it did not. The constructor opens the session first and the
 * consumer second. Either failure tears down whatever was opened. close() releases both at most
 * once.
 */
package com.torrotix.air.agent_topology;

import com.torrotix.air.net.jms.JmsUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.util.Callback;
import org.apache.log4j.Logger;

class RegisteredConsumer {
    private static final Logger log = Logger.getLogger(RegisteredConsumer.class);

    private final Session session;
    private final MessageConsumer consumer;
    private final String destinationName;

    /**
     * Guarded by the instance lock in close(), so a second close() call does nothing.
     */
    private boolean closed;

    RegisteredConsumer(Connection connection, Destination destination, final MessageListener listener) throws JMSException {
        boolean ok = false;

        try {
            if (destination instanceof Topic) {
                this.destinationName = ((Topic) destination).getTopicName();
            }
            else if (destination instanceof Queue) {
                this.destinationName = ((Queue) destination).getQueueName();
            }
            else {
                this.destinationName = destination.toString();
            }

            // Non-transacted with CLIENT_ACKNOWLEDGE, so a message counts as consumed only when
            // the listener calls acknowledge() on it; the wrapper below checks whether that
            // happened.
            this.session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            this.consumer = session.createConsumer(destination);

            consumer.setMessageListener(new MessageListener() {
                public void onMessage(Message msg) {
                    // A fresh flag for each delivery, set only from inside the replacement
                    // acknowledge callback.
                    final AtomicBoolean acked = new AtomicBoolean();

                    if (msg instanceof ActiveMQMessage) {
                        // The existing callback is kept so the replacement can still run the real
                        // acknowledgement before setting the flag.
                        final Callback cb = ((ActiveMQMessage) msg).getAcknowledgeCallback();

                        ((ActiveMQMessage) msg).setAcknowledgeCallback(new Callback() {
                            public void execute() throws Exception {
                                // The flag is set only after the real callback returns, so a
                                // failing acknowledgement leaves it false and the message is
                                // reported as not acknowledged.
                                if (cb != null) {
                                    cb.execute();
                                }
                                acked.set(true);
                            }
                        });
                    }

                    try {
                        if (log.isDebugEnabled()) {
                            log.debug("Message received on " + destinationName);
                        }
                        listener.onMessage(msg);
                        // For messages that are not ActiveMQMessage no callback is replaced and
                        // the flag stays false, so this warning is logged after every such
                        // message.
                        if (!acked.get()) {
                            log.warn("Message handled without error but not acknowledged on " + destinationName);
                        }
                        else if (log.isDebugEnabled()) {
                            log.debug("Message acknowledged on " + destinationName);
                        }
                    }
                    catch (Throwable t) {
                        // Any Throwable from the listener, including an Error, is logged here and
                        // not rethrown, so it never propagates out of onMessage.
                        log.error("Error in message listener on " + destinationName, t);
                        if (acked.get()) {
                            if (log.isDebugEnabled()) {
                                log.debug("Message acknowledged on " + destinationName);
                            }
                        }
                        else {
                            log.warn("Message not acknowledged on " + destinationName);
                        }
                    }
                }
            });

            ok = true;
        }
        finally {
            // ok is still false only if an exception left construction early, and then the partly
            // opened session and consumer are closed.
            if (!ok) {
                close();
            }
        }
    }

    public synchronized void close() {
        if (!closed) {
            closed = true;

            // The session is closed in finally, so it is released even if closing the consumer
            // throws.
            try {
                JmsUtils.close(consumer);
            }
            finally {
                JmsUtils.close(session);
            }
        }
    }
}
