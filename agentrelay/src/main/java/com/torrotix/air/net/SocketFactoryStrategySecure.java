package com.torrotix.air.net;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Secure sockets from an SSL context built on the relay's keystore.
 */
public class SocketFactoryStrategySecure implements SocketFactoryStrategy {

    private final String keystorePath;
    private final String keystorePassword;
    /** Whether the relay's sockets require the peer to authenticate too. */
    private final boolean mutualAuth;

    private SSLContext sslContext;

    public SocketFactoryStrategySecure(String keystorePath, String keystorePassword, boolean mutualAuth) {
        this.keystorePath = keystorePath;
        this.keystorePassword = keystorePassword;
        this.mutualAuth = mutualAuth;
    }

    /**
     * Loads the keystore and builds the SSL context from its keys and trusted certificates.
     */
    @Override
    public synchronized void start() throws Exception {
        // The keystore password also opens the private keys, so keys with a different password
        // fail in kmf.init.
        char[] password = keystorePassword.toCharArray();
        // The default type matches what keytool creates by default on the same JDK.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(keystorePath);
        try {
            keyStore.load(in, password);
        }
        finally {
            in.close();
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from the same keystore, so only peers whose certificates or issuers it holds
        // are trusted.
        tmf.init(keyStore);

        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use the default source of randomness.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        this.sslContext = context;
    }

    @Override
    public synchronized void stop() {
        // Drops the context; a later start builds a new one.
        this.sslContext = null;
    }
}
