/*
 * Base type for relay commands: each has a wire name and runs itself against a
 * RelayCommandImplementation.
 */
package com.torrotix.anthill3.relay.command;

/**
 *  Abstract relay command
 */
public abstract class RelayCommand {
    
    protected RelayCommand() {
        super();
    }
    
    public abstract String getCommand();
    
    public abstract void invoke(RelayCommandImplementation impl) throws Exception;

}
