/*
 * Both lookups read the default SSL parameters of the JVM's default SSLContext, so they report
 * what is enabled by default rather than everything the provider supports.
 */
package com.torrotix.commons.util.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Tells which TLS protocols and cipher suites this JVM offers by default.
 */
public final class SSLContextProtocolDetector {

    public static String[] getPossibleSslContextProtocols() {
        return getDefaultParameters().getProtocols();
    }

    public static String[] getSuggestedCipherSuites() {
        return getDefaultParameters().getCipherSuites();
    }

    private static SSLParameters getDefaultParameters() {
        try {
            return SSLContext.getDefault().getDefaultSSLParameters();
        }
        catch (NoSuchAlgorithmException e) {
            // Wraps the checked NoSuchAlgorithmException so that the two public lookups throw only
            // unchecked exceptions.
            throw new IllegalStateException("No default SSL context", e);
        }
    }

    private SSLContextProtocolDetector() {
        throw new UnsupportedOperationException();
    }
}
