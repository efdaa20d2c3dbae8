/*
 * Hosts a JAX-RS application in an embedded Jetty server, with the Jersey servlet mounted under a
 * base path that is normalised when the server is built. Settings and filters are stored on the
 * instance and read only inside start, which builds the connector, servlet context, optional TLS
 * constraint, filters and thread pool in one pass. If a keystore is set, the server serves over
 * TLS. Each setter throws IllegalStateException once start has run. start runs once, and stop only
 * does its work the first time it is called.
 */
package com.torrotix.air.agentrelay.rest;

import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;

import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.EnumSet;
import java.util.LinkedHashSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.ws.rs.core.Application;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class RestServer {
    
    /**
     * Holds one filter registration until start applies it. Equality is not overridden, so the set
     * keeps every registration, even duplicates of the same class and path.
     */
    private static class FilterHolder {

        Class<? extends Filter> clazz;
        String pathMatcher;
        EnumSet<DispatcherType> dispatches;

        FilterHolder(Class<? extends Filter> clazz, String pathMatcher,
                EnumSet<DispatcherType> dispatches) {

            this.clazz = clazz;
            this.pathMatcher = pathMatcher;
            this.dispatches = dispatches;
        }
    }

    private final InetSocketAddress addr;

    private final String basePath;

    private final Application app;

    /**
     * When non-null, start serves TLS and requires certAlias to be present in this keystore.
     */
    private KeyStore keyStore;

    private String certAlias;

    private String certPassword;

    private Server server;

    /**
     * Set at the very beginning of start, so a start that fails partway still counts as started
     * and cannot be retried.
     */
    private boolean started;

    private boolean stopped;

    private boolean daemon;

    /**
     * maxThreads, acceptors and maxIdleTime treat zero or a negative value as "use the default
     * chosen in start".
     */
    private int maxThreads;

    private int acceptors;

    private int maxIdleTime;
    
    private LinkedHashSet<FilterHolder> filters;

    public RestServer(InetSocketAddress addr, String basePath, Application app) {

        // Normalised before storing. A null path, or one that is empty once separators are
        // removed, throws IllegalArgumentException here.
        basePath = sanitize(basePath);

        this.addr = addr;
        this.basePath = basePath;
        this.app = app;

        // Daemon by default, so the pool threads do not keep the JVM alive on their own.
        this.daemon = true;

        this.filters = new LinkedHashSet<FilterHolder>();
    }

    public synchronized void setSecure(KeyStore keyStore, String certAlias,
            String certPassword) {

        if (this.started) {
            throw new IllegalStateException();
        }

        this.keyStore = keyStore;
        this.certAlias = certAlias;
        this.certPassword = certPassword;
    }

    public synchronized void setDaemon(boolean daemon) {

        if (this.started) {
            throw new IllegalStateException();
        }

        this.daemon = daemon;
    }

    public synchronized void setMaxThreads(int maxThreads) {

        if (this.started) {
            throw new IllegalStateException();
        }

        this.maxThreads = maxThreads;
    }

    public synchronized void setAcceptors(int acceptors) {

        if (this.started) {
            throw new IllegalStateException();
        }

        this.acceptors = acceptors;
    }

    public synchronized void setMaxIdleTime(int maxIdleTime) {

        if (this.started) {
            throw new IllegalStateException();
        }

        this.maxIdleTime = maxIdleTime;
    }

    public synchronized void addFilter(Class<? extends Filter> clazz,
            String pathmatcher, EnumSet<DispatcherType> dispatches) {

        // fail fast on a null filter class
        clazz.getClass();

        // A null matcher means the filter applies to every path.
        if (pathmatcher == null) {
            pathmatcher = "/*";
        }

        // fail fast on null dispatcher types
        dispatches.getClass();

        this.filters.add(new FilterHolder(clazz, pathmatcher, dispatches));
    }

    public synchronized void start() {

        if (this.started) {
            throw new IllegalStateException();
        }

        this.started = true;

        SelectChannelConnector connector;

        int acceptors = this.acceptors;

        // Default is a quarter of the processors, rounded up, and at least 1. For example, 8
        // processors gives (8+3)/4 = 2, and 2 processors gives 1.
        if (acceptors <= 0) {
            acceptors = Math.max(1,
                    (Runtime.getRuntime().availableProcessors() + 3) / 4);
        }

        int maxIdleTime = this.maxIdleTime;

        if (maxIdleTime <= 0) {
            // Default idle timeout is 200000 ms, which is 200 seconds.
            maxIdleTime = 200000;
        }

        if (this.keyStore != null) {
            try {
                // The alias is checked up front, so a wrong alias fails with a clear message
                // rather than later inside the TLS setup.
                if (this.keyStore.containsAlias(this.certAlias) == false) {
                    throw new RuntimeException(String.format(
                            "Certificate with alias '%s' not found in keystore.",
                            this.certAlias));
                }
            }
            catch (KeyStoreException e) {
                throw new RuntimeException(
                        "Unable to check keystore for presence of SSL certificate.",
                        e);
            }

            SslContextFactory cf = new SslContextFactory();
            cf.setKeyStore(this.keyStore);
            cf.setCertAlias(this.certAlias);
            cf.setKeyManagerPassword(this.certPassword);
            // TLS is limited to the protocols and cipher suites that the detector reports.
            cf.setIncludeProtocols(SSLContextProtocolDetector
                    .getPossibleSslContextProtocols());
            cf.setIncludeCipherSuites(SSLContextProtocolDetector
                    .getSuggestedCipherSuites());

            connector = new SslSelectChannelConnector(cf);
        }
        else {
            connector = new SelectChannelConnector();
        }

        // getHostName may do a reverse DNS lookup if the address was built from a bare IP.
        connector.setHost(this.addr.getHostName());
        connector.setPort(this.addr.getPort());
        connector.setMaxIdleTime(maxIdleTime);
        connector.setAcceptors(acceptors);

        ServletContainer jersey = new ServletContainer(this.app);
        ServletHolder ssp = new ServletHolder(jersey);

        ServletContextHandler context = new ServletContextHandler(
                ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addServlet(ssp, "/" + this.basePath + "/*");

        if (this.keyStore != null) {
            Constraint ct = new Constraint();
            ct.setDataConstraint(Constraint.DC_CONFIDENTIAL);
            ct.setName("ssl");

            ConstraintMapping cm = new ConstraintMapping();
            cm.setConstraint(ct);
            cm.setPathSpec("/*");

            ConstraintSecurityHandler handler = new ConstraintSecurityHandler();
            handler.addConstraintMapping(cm);

            context.setSecurityHandler(handler);
        }

        // Filters are added in the order they were registered, because LinkedHashSet keeps
        // insertion order.
        for (FilterHolder fh : this.filters) {
            context.addFilter(fh.clazz, fh.pathMatcher, fh.dispatches);
        }

        this.server = new Server();
        this.server.addConnector(connector);
        this.server.setHandler(context);

        int maxThreads = this.maxThreads;
        
        // Thread defaults are a maximum of 256 and a minimum of 8, with the minimum capped at the
        // maximum. For example, maxThreads 4 gives minThreads 4.
        if (maxThreads <= 0) {
            maxThreads = 256;
        }

        int minThreads = 8;

        if (minThreads > maxThreads) {
            minThreads = maxThreads;
        }

        QueuedThreadPool pool = new QueuedThreadPool();
        pool.setDaemon(this.daemon);
        pool.setMinThreads(minThreads);
        pool.setMaxThreads(maxThreads);
        
        this.server.setThreadPool(pool);
        
        try {
            this.server.start();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized void stop() {

        if (this.started == false) {
            throw new IllegalStateException();
        }

        // A repeated stop does nothing. server is still null when start failed before creating it,
        // and in that case stop also does nothing.
        if (this.stopped == false && this.server != null) {
            this.stopped = true;

            try {
                this.server.stop();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Turns backslashes into slashes, collapses runs of separators into one, and drops leading and
     * trailing separators. Trace for "\\api//v1/": the leading separator adds nothing because i is
     * 0, the "//" at i=4 skips to j=6 and adds one '/', and the final '/' reaches the end of the
     * string, so nothing is added and the result is "api/v1". A path made only of separators ends
     * up empty and throws.
     */
    private String sanitize(String path) {

        if (isSanitized(path)) {
            return path;
        }

        int len = path.length();

        int i = 0;

        char c;
        int j;

        StringBuilder sb = new StringBuilder(len);

        while (i < len) {
            c = path.charAt(i);

            if ((c != '/') && (c != '\\')) {
                sb.append(c);
                i++;
                continue;
            }

            j = skipSlashes(path, i);

            if ((i > 0) && (j < len)) {
                sb.append('/');
            }

            i = j;
        }

        path = sb.toString();

        if (path.length() == 0) {
            throw new IllegalArgumentException("invalid path");
        }

        return path;
    }

    /**
     * Returns true only when the path has no backslash, no two slashes in a row, and no slash at
     * either end. sawSlash resets on each other character. Null throws at once, and an empty
     * string throws after the loop.
     */
    private boolean isSanitized(String path) {

        char c;

        if (path == null) {
            throw new IllegalArgumentException("invalid path");
        }

        int end = (path.length() - 1);

        boolean sawSlash = false;

        for (int i = 0; i < path.length(); i++) {
            c = path.charAt(i);

            if (c == '\\') {
                return false;
            }

            if (c != '/') {
                sawSlash = false;
                continue;
            }

            if (c == '/') {
                if (sawSlash) {
                    return false;
                }

                if ((i == 0) || (i == end)) {
                    return false;
                }

                sawSlash = true;
            }
        }

        if (path.length() == 0) {
            throw new IllegalArgumentException("invalid path");
        }

        return true;
    }

    /**
     * Returns the index of the first character at or after i that is neither '/' nor '\\', or the
     * length of the path if there is none.
     */
    private int skipSlashes(String path, int i) {

        char c;

        while (i < path.length()) {
            c = path.charAt(i);

            if ((c != '/') && (c != '\\')) {
                return i;
            }

            i++;
        }

        return i;
    }
}
