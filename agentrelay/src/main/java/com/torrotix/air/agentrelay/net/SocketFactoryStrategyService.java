/*
 * Wraps a secure socket factory strategy as a relay service. The factory method builds the
 * strategy from relay properties: a keystore path, a keystore password and a mutual-auth flag,
 * each with a fallback value. start and stop pass straight through to the strategy, and start
 * rethrows any exception it gets as an unchecked RuntimeException.
 */
package com.torrotix.air.agentrelay.net;

import com.torrotix.air.agentrelay.AgentRelayProperties;
import com.torrotix.air.agentrelay.Service;
import com.torrotix.air.net.SocketFactoryStrategy;
import com.torrotix.air.net.SocketFactoryStrategySecure;

public class SocketFactoryStrategyService implements Service {

    private final SocketFactoryStrategy socketFactoryStrategy;
    
    public static SocketFactoryStrategyService createSocketFactoryStrategyService(AgentRelayProperties properties) {
        String keystorePath = properties.getProperty("agentrelay.keystore", "conf/jms-relay/agentrelay.keystore");
        String keystorePasswordCrypt = properties.getProperty("agentrelay.keystore.password", "changeit");
        // Boolean.valueOf gives true only for "true" in any letter case, so any other value,
        // including a misspelling, turns mutual auth off.
        boolean isMutualAuth = Boolean.valueOf(properties.getProperty("agentrelay.jms_proxy.mutualAuth", "false"));
        
        SocketFactoryStrategy socketFactoryStrategy = new SocketFactoryStrategySecure(keystorePath, keystorePasswordCrypt, isMutualAuth);
        
        return new SocketFactoryStrategyService(socketFactoryStrategy);
    }
    
    public SocketFactoryStrategyService(SocketFactoryStrategy socketFactoryStrategy) {
        this.socketFactoryStrategy = socketFactoryStrategy;
    }
    
    @Override
    public void start() {
        try {
            socketFactoryStrategy.start();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stop() {
        socketFactoryStrategy.stop();
    }

    public SocketFactoryStrategy getSocketFactoryStrategy() {
        return socketFactoryStrategy;
    }
}
