/*
 * Command that, when invoked, calls activate on the supplied implementation; its name "activate"
 * is the value sent on the wire.
 */
package com.torrotix.anthill3.relay.command;

/**
 *  Activate relay command
 */
public class ActivateRelayCommand extends RelayCommand {

    public static final String ACTIVATE = "activate";
    
    public String getCommand() {
        return ACTIVATE;
    }

    public void invoke(RelayCommandImplementation impl) throws Exception {
        impl.activate();
    }

}
