package com.torrotix.anthill3.relay.command;

import javax.jms.JMSException;

/**
 *  Thrown when a relay message does not follow its protocol.
 */
public class InvalidMessageException extends JMSException {

    private static final long serialVersionUID = 1L;

    /**
     * A JMSException subtype, so JMSException handlers also catch protocol errors.
     */
    public InvalidMessageException(String reason) {
        super(reason);
    }
}
