/*
 * Checks that the socket factory service starts from the keystore named in a properties file, and
 * that a wrong password or an absent keystore makes start fail.
 */
package com.torrotix.air.agentrelay.net;

import static org.junit.Assert.fail;

import com.torrotix.air.agentrelay.AgentRelayProperties;
import com.torrotix.air.agentrelay.TestKeyStores;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SocketFactoryStrategyServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a fresh properties file per call, with mutual authentication on, and builds the
     * service through the same factory method the relay uses.
     */
    private SocketFactoryStrategyService service(File keystore, String password) throws Exception {
        File conf = tmp.newFile();
        Files.writeString(conf.toPath(), "agentrelay.keystore=" + keystore.getPath()
                + "\nagentrelay.keystore.password=" + password + "\nagentrelay.jms_proxy.mutualAuth=true\n");
        return SocketFactoryStrategyService.createSocketFactoryStrategyService(new AgentRelayProperties(conf));
    }

    @Test
    public void startsFromTheConfiguredKeystore() throws Exception {
        File keystore = TestKeyStores.create(new File(tmp.getRoot(), "relay.keystore"), "relay", "secret1");
        SocketFactoryStrategyService service = service(keystore, "secret1");
        service.start();
        service.stop();
    }

    @Test
    public void aMissingKeystoreOrAWrongPasswordFailsTheStart() throws Exception {
        File keystore = TestKeyStores.create(new File(tmp.getRoot(), "relay.keystore"), "relay", "secret1");
        // Both services are built before either starts, so building must succeed and the error
        // must come from start.
        for (SocketFactoryStrategyService service : new SocketFactoryStrategyService[] {
                service(keystore, "wrong-password"), service(new File(tmp.getRoot(), "none.keystore"), "secret1")}) {
            try {
                service.start();
                // fail throws an AssertionError, which the RuntimeException catch does not
                // swallow, so a start that succeeds still fails the test.
                fail("started");
            }
            catch (RuntimeException expected) {
            }
        }
    }
}
