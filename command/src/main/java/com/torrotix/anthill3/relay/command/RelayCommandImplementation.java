package com.torrotix.anthill3.relay.command;

/**
 *  Defines the methods that need to be implemented whenever a
 *  RelayCommand is invoked
 * 
 */
public interface RelayCommandImplementation {
    /**
     * Called from invoke; any exception reaches the caller of invoke.
     */
    void activate() throws Exception;
    
    void deactivate() throws Exception;
}
