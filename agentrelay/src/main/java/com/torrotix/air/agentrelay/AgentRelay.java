package com.torrotix.air.agentrelay;

import com.torrotix.air.agentrelay.net.SocketFactoryStrategyService;

import java.io.File;

/**
 * Starts the relay's services from its properties file and stops them once the shutdown file
 * ({@code agentrelay.shutdown}, beside the properties file) appears.
 */
public class AgentRelay {

    public static void main(String[] args) throws Exception {
        // Made absolute so that getParentFile below is not null when a bare file name is given;
        // the shutdown file then sits beside the properties file.
        File propertiesFile = new File(args.length > 0 ? args[0] : "conf/agentrelay.properties").getAbsoluteFile();
        AgentRelayProperties properties = new AgentRelayProperties(propertiesFile);

        ServiceManager serviceManager = new ServiceManager();
        // Only service, so it is the only one ServiceManager starts and stops.
        serviceManager.addService(SocketFactoryStrategyService.createSocketFactoryStrategyService(properties));
        serviceManager.start();

        new ShutdownMonitor(new File(propertiesFile.getParentFile(), "agentrelay.shutdown"), serviceManager, 1000)
                .start();
    }
}
