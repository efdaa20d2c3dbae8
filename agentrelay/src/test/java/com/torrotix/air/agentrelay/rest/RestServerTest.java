/*
 * Checks RestServer over plain HTTP and over HTTPS with a keystore certificate, and supplies the
 * Hello resource, free-port lookup and body reader that other tests reuse.
 */
package com.torrotix.air.agentrelay.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.air.agentrelay.TestKeyStores;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RestServerTest {

    @Path("hello")
    public static class Hello {
        @GET
        public String hello() {
            return "hello from the relay";
        }
    }

    public static final Application APP = new Application() {
        @Override
        public Set<Class<?>> getClasses() {
            return Set.of(Hello.class);
        }
    };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Binds port 0 so the OS chooses a free port, then closes the socket and returns the port
     * number for the server to bind.
     */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Reads the whole response as UTF-8; HttpURLConnection throws from getInputStream on a 4xx or
     * 5xx status, so only successful replies can be read this way.
     */
    public static String body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesTheApplicationUnderTheSanitizedBasePathOverHttp() throws Exception {
        int port = freePort();
        // At run time the base path is //relay\\api/ with two backslashes; it is served as
        // /relay/api, so runs of slashes and backslashes collapse into one separator and
        // separators at the ends are dropped.
        RestServer server = new RestServer(new InetSocketAddress("localhost", port), "//relay\\\\api/", APP);
        server.start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/relay/api/hello")
                    .openConnection();
            assertEquals("hello from the relay", body(c));
            try {
                // Settings are fixed once the server has started: setMaxThreads must throw
                // IllegalStateException.
                server.setMaxThreads(4);
                fail("setter after start");
            }
            catch (IllegalStateException expected) {
            }
        }
        finally {
            server.stop();
        }
    }

    @Test
    public void servesOverHttpsWithTheKeystoreCertificate() throws Exception {
        KeyStore keyStore = TestKeyStores.load(
                TestKeyStores.create(new File(tmp.getRoot(), "rest.keystore"), "rest", "secret1"), "secret1");
        RestServer missingAlias = new RestServer(new InetSocketAddress("localhost", freePort()), "api", APP);
        // The keystore has no entry under this alias, so start must fail with a message that names
        // it.
        missingAlias.setSecure(keyStore, "other", "secret1");
        try {
            missingAlias.start();
            fail("started without the certificate");
        }
        catch (RuntimeException e) {
            // The message is passed as the assertion text, so a mismatch shows what was actually
            // thrown.
            assertTrue(e.getMessage(), e.getMessage().contains("'other' not found"));
        }

        int port = freePort();
        RestServer server = new RestServer(new InetSocketAddress("localhost", port), "api", APP);
        server.setSecure(keyStore, "rest", "secret1");
        server.start();
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Trusts only the certificates in the same keystore and offers no client key, so the
            // self-signed server certificate is accepted without touching the JVM's defaults.
            ssl.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + port + "/api/hello")
                    .openConnection();
            // Set on this connection only, leaving the process-wide default socket factory
            // unchanged.
            c.setSSLSocketFactory(ssl.getSocketFactory());
            assertEquals("hello from the relay", body(c));
        }
        finally {
            server.stop();
        }
    }
}
