/*
 * Helpers that generate a keystore holding one RSA key pair by running keytool, and that load such
 * a keystore back for tests.
 */
package com.torrotix.air.agentrelay;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;
import java.security.KeyStore;

/** Makes keystores with the JDK's keytool, as the README tells the relay's users to. */
public class TestKeyStores {

    public static File create(File file, String alias, String password) throws Exception {
        // Runs the keytool of the JVM that runs the tests; CN and SAN are localhost, so HTTPS
        // clients connecting to localhost accept the host name, and inheritIO sends keytool's
        // output to the test log.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", file.getPath(),
                "-storepass", password).inheritIO().start();
        assertEquals(0, p.waitFor());
        return file;
    }

    public static KeyStore load(File file, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password.toCharArray());
        }
        return keyStore;
    }
}
