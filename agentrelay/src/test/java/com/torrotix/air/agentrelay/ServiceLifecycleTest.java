/*
 * Checks three things: ServiceManager starts services in order and stops them in reverse,
 * ShutdownMonitor clears a stale shutdown file and stops its service once a new one appears, and
 * AgentRelay.main wires both together. Each fake service appends to one shared list, so call order
 * can be asserted.
 */
package com.torrotix.air.agentrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceLifecycleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> calls = new ArrayList<String>();

    /**
     * Builds a service that records its start and stop in calls; with failToStop it records the
     * stop and then throws.
     */
    private Service service(final String name, final boolean failToStop) {
        return new Service() {
            public void start() {
                calls.add("start " + name);
            }

            public void stop() {
                calls.add("stop " + name);
                if (failToStop) {
                    throw new IllegalStateException(name + " cannot stop");
                }
            }
        };
    }

    @Test(timeout = 10000)
    public void managerStartsInOrderAndStopsInReverseGoingOnPastAFailedStop() {
        ServiceManager manager = new ServiceManager();
        manager.addService(service("a", false));
        manager.addService(service("b", true));
        manager.addService(service("c", false));

        manager.start();
        manager.stop();

        // b throws while stopping, yet a is still stopped and manager.stop returns normally, so
        // the manager must catch each stop failure and go on.
        assertEquals(List.of("start a", "start b", "start c", "stop c", "stop b", "stop a"), calls);
    }

    /**
     * The timeout turns a monitor that never ends into a failure rather than a join that hangs
     * forever.
     */
    @Test(timeout = 10000)
    public void monitorClearsAStaleFileThenStopsItsServiceWhenTheFileAppears() throws Exception {
        File shutdownFile = tmp.newFile("agentrelay.shutdown");
        ShutdownMonitor monitor = new ShutdownMonitor(shutdownFile, service("relay", false), 500);
        monitor.start();
        while (shutdownFile.exists()) {
            Thread.sleep(20);
        }
        // 600 ms is more than the 500 given to the monitor; no stop may appear, so deleting the
        // old file must not count as a shutdown request.
        Thread.sleep(600);
        assertEquals(List.of(), calls);

        shutdownFile.createNewFile();
        monitor.join();

        // Only the stop is recorded: the monitor stops its service but never starts it.
        assertEquals(List.of("stop relay"), calls);
        assertFalse(shutdownFile.exists());
    }

    @Test(timeout = 30000)
    public void relayStartsItsServicesAndStopsWhenItsShutdownFileAppears() throws Exception {
        File keystore = TestKeyStores.create(new File(tmp.getRoot(), "relay.keystore"), "relay", "secret1");
        File conf = tmp.newFile("agentrelay.properties");
        java.nio.file.Files.writeString(conf.toPath(), "agentrelay.keystore=" + keystore.getPath()
                + "\nagentrelay.keystore.password=secret1\n");

        File shutdownFile = tmp.newFile("agentrelay.shutdown");

        AgentRelay.main(new String[] {conf.getPath()});
        Thread monitor = null;
        // ShutdownMonitor is a Thread that main starts and leaves running, so the test finds it
        // among the live threads in order to join it.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof ShutdownMonitor) {
                monitor = t;
            }
        }
        // The monitor first clears the file left from before; only a file made after that stops the relay.
        while (shutdownFile.exists()) {
            Thread.sleep(20);
        }
        shutdownFile.createNewFile();
        monitor.join();
        assertFalse(shutdownFile.exists());
    }
}
