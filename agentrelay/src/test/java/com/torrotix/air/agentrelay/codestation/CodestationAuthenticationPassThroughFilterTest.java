package com.torrotix.air.agentrelay.codestation;

import static com.torrotix.air.agentrelay.rest.RestServerTest.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.agentrelay.rest.RestServer;
import com.torrotix.air.agentrelay.rest.RestServerTest;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.protocol.HttpClientContext;
import org.junit.Test;

public class CodestationAuthenticationPassThroughFilterTest {

    @Path("/")
    public static class Relayed {
        @GET
        @Path("secure/whoami")
        public String whoami() {
            HttpClientContext context = RelayHttpContextProviderLookup.get().get();
            Credentials creds = context.getCredentialsProvider().getCredentials(AuthScope.ANY);
            // The reply ends with the thread name, so the test can later send a request to that
            // same thread and check it.
            return creds.getUserPrincipal().getName() + ":" + creds.getPassword() + " cookies="
                    + context.getCookieStore().getCookies().size() + " " + Thread.currentThread().getName();
        }

        @GET
        @Path("open/leftover")
        public String leftover() {
            // This path lies outside the filter's mapping, so the value printed is whatever an
            // earlier request left on this thread; null means the filter removed it.
            return RelayHttpContextProviderLookup.get().get() + " " + Thread.currentThread().getName();
        }
    }

    @Test
    public void passesBasicCredentialsToTheRequestThreadOnly() throws Exception {
        int port = RestServerTest.freePort();
        RestServer server = new RestServer(new InetSocketAddress("localhost", port), "relay", new Application() {
            @Override
            public Set<Class<?>> getClasses() {
                return Set.of(Relayed.class);
            }
        });
        server.addFilter(CodestationAuthenticationPassThroughFilter.class, "/relay/secure/*",
                EnumSet.of(DispatcherType.REQUEST));
        // One request thread, so that the request after the relayed one runs on the same thread.
        server.setMaxThreads(3);
        server.start();
        try {
            String base = "http://localhost:" + port + "/relay/";
            HttpURLConnection anonymous = (HttpURLConnection) new URL(base + "secure/whoami").openConnection();
            // With no Authorization header the filter answers 401 with a Basic challenge instead
            // of passing the request on.
            assertEquals(401, anonymous.getResponseCode());
            assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic realm="));

            HttpURLConnection c = (HttpURLConnection) new URL(base + "secure/whoami").openConnection();
            // The password itself holds a colon; the expected reply shows the decoded header is
            // split at the first colon only, giving the user agent7 and all the rest as the
            // password.
            c.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString("agent7:pa:ss".getBytes(StandardCharsets.UTF_8)));
            String[] relayed = body(c).split(" ");
            // The thread name is the third token and is kept apart because it varies from run to
            // run; a fresh context is expected to hold no cookies.
            assertEquals("agent7:pa:ss cookies=0", relayed[0] + " " + relayed[1]);

            String after = body((HttpURLConnection) new URL(base + "open/leftover").openConnection());
            assertEquals("null " + relayed[2], after);
        }
        finally {
            server.stop();
        }
    }
}
