package com.torrotix.air.net;

/**
 * Provides the relay's sockets once started.
 */
public interface SocketFactoryStrategy {

    /**
     * Must finish before the relay's sockets are used; failures are thrown to the caller.
     */
    void start() throws Exception;

    /**
     * Releases what start built; start may be called again afterwards.
     */
    void stop();
}
