package com.torrotix.air.agentrelay;

/**
 * A part of the relay that is started and stopped with it.
 */
public interface Service {

    /**
     * ServiceManager calls start in the order services were added and stop in reverse.
     */
    void start();

    void stop();
}
