/*
 * Command that, when invoked, calls deactivate on the supplied implementation; the protocol sends
 * and matches its name "deactivate".
 */
package com.torrotix.anthill3.relay.command;

/**
 *  Deactivate relays command
 */
public class DeactivateRelayCommand extends RelayCommand {

    public static final String DEACTIVATE = "deactivate";
    
    public String getCommand() {
        return DEACTIVATE;
    }
    
    public void invoke(RelayCommandImplementation impl) throws Exception {
        impl.deactivate();
    }
    
}
