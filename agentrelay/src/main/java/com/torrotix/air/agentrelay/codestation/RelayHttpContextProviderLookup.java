package com.torrotix.air.agentrelay.codestation;

import org.apache.http.client.protocol.HttpClientContext;

/**
 * Holds, per thread, the HTTP client context of the request being relayed.
 */
public final class RelayHttpContextProviderLookup {

    /**
     * One context per thread; the pass-through filter sets it and removes it around each request.
     */
    private static final ThreadLocal<HttpClientContext> context = new ThreadLocal<HttpClientContext>();

    public static ThreadLocal<HttpClientContext> get() {
        return context;
    }

    private RelayHttpContextProviderLookup() {
        // Throws so that no instance can be made, even through reflection.
        throw new UnsupportedOperationException();
    }
}
