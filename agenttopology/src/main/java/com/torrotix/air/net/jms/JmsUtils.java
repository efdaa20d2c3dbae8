package com.torrotix.air.net.jms;

import org.apache.log4j.Logger;

/**
 * Null-safe closing of JMS resources (consumers, producers, sessions); an error while closing is logged,
 * not thrown.
 */
public final class JmsUtils {
    private static final Logger log = Logger.getLogger(JmsUtils.class);

    /**
     * Accepts any AutoCloseable, not only JMS types; null is ignored.
     */
    public static void close(AutoCloseable resource) {
        if (resource != null) {
            try {
                resource.close();
            }
            catch (Exception e) {
                // Logs and carries on, so a failed close never stops later cleanup.
                log.warn("Error closing " + resource + ": " + e.getMessage(), e);
            }
        }
    }

    private JmsUtils() {
        throw new UnsupportedOperationException();
    }
}
