/*
 * Helpers shared by the agent topology tests. connect opens a started JMS connection to a
 * non-persistent in-VM ActiveMQ broker. sessionFactory loads the schema script into a named H2
 * in-memory database and builds a Hibernate factory over five annotated domain classes, and rows
 * counts a table's rows through plain JDBC. The database name ties these together: the script run,
 * the Hibernate factory and later counts all see the same data. Recorder turns listener callbacks
 * into a queue that a test reads in order.
 */
package com.torrotix.air.agent_topology;

import static org.junit.Assert.assertNotNull;

import com.torrotix.air.agent_topology.domain.HATimer;
import com.torrotix.air.agent_topology.domain.Relay2Agent;
import com.torrotix.air.agent_topology.domain.Server2Agent;
import com.torrotix.air.agent_topology.domain.Server2Relay;
import com.torrotix.air.agent_topology.domain.Server2Server;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/** An embedded broker, an H2 database made from the shipped schema, and a listener that records its calls. */
public class TopologyTestSupport {

    /**
     * A null clientId leaves the client id unset. The start call is needed before any consumer on
     * this connection receives messages.
     */
    static javax.jms.Connection connect(String broker, String clientId) throws Exception {
        // The vm transport reaches a broker inside this JVM by name and creates it on first use,
        // so callers passing the same broker name share it.
        javax.jms.Connection c = new ActiveMQConnectionFactory(
                "vm://" + broker + "?broker.persistent=false&broker.useJmx=false").createConnection();
        if (clientId != null) {
            c.setClientID(clientId);
        }
        c.start();
        return c;
    }

    static String dbUrl(String name) {
        // DB_CLOSE_DELAY=-1 keeps the database until the JVM exits. Without it the schema loaded
        // below would vanish when that first connection closes.
        return "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
    }

    public static SessionFactory sessionFactory(String name) throws Exception {
        try (Connection c = DriverManager.getConnection(dbUrl(name))) {
            // Loads the schema from the classpath into the named database before Hibernate
            // connects to it.
            c.createStatement().execute("runscript from 'classpath:/agent_topology.sql'");
        }
        return new Configuration()
                .addAnnotatedClass(HATimer.class)
                .addAnnotatedClass(Server2Agent.class)
                .addAnnotatedClass(Server2Relay.class)
                .addAnnotatedClass(Server2Server.class)
                .addAnnotatedClass(Relay2Agent.class)
                .setProperty("hibernate.connection.url", dbUrl(name))
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .buildSessionFactory();
    }

    /**
     * The table name is placed into the SQL text as given.
     */
    public static int rows(String db, String table) throws Exception {
        try (Connection c = DriverManager.getConnection(dbUrl(db));
                ResultSet rs = c.createStatement().executeQuery("select count(*) from " + table)) {
            // count(*) always yields exactly one row, so the result of next is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    /** Records each listener call as its method name and argument. */
    static class Recorder {
        /**
         * Each entry pairs a method name with that call's first argument, in call order.
         */
        final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();

        /**
         * One proxy implements all four listener interfaces, so a single Recorder can stand in for
         * any of them.
         */
        final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AgentListener.class, RelayAgentListener.class, RelayListener.class,
                        ServerListener.class},
                (proxy, method, args) -> {
                    // Object methods are answered locally and not recorded: equals is identity,
                    // hashCode is 0 and toString gives "Recorder", so the proxy can be stored and
                    // printed.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? 0 : "Recorder";
                    }
                    // Only the first argument of each listener call is kept.
                    calls.add(new Object[] {method.getName(), args[0]});
                    return null;
                });

        /** Returns the argument of the next call, which must be to the named method. */
        Object next(String method) throws InterruptedException {
            // Waits up to ten seconds so asynchronous callbacks have time to arrive; a timeout
            // fails with the expected method's name.
            Object[] call = calls.poll(10, TimeUnit.SECONDS);
            assertNotNull("no call of " + method, call);
            // A call to another method fails and shows the call that actually came.
            if (!call[0].equals(method)) {
                throw new AssertionError("expected " + method + " but got " + call[0] + " " + call[1]);
            }
            return call[1];
        }
    }
}
