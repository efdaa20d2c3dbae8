package com.torrotix.air.agentrelay.codestation;

import com.sun.jersey.core.util.Base64;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCredentialsProvider;

/**
 * For each HTTP request with Basic credentials, exposes those credentials to the rest of the chain
 * through a per-thread HTTP client context. Requests without them get a 401 challenge and go no
 * further.
 */
public class CodestationAuthenticationPassThroughFilter
        implements Filter {

    /*------------------------------------------------------------------------*
     * Inner class
     *------------------------------------------------------------------------*/
    private static class AlwaysEmptyCookieStore implements CookieStore {

        @Override
        public void addCookie(Cookie cookie) { //Intentionally nothing
        }

        @Override
        public List<Cookie> getCookies() {
            return Collections.emptyList();
        }

        @Override
        public boolean clearExpired(Date date) {
            return false;
        }

        @Override
        public void clear() { //Intentionally nothing
        }
    }

    /*------------------------------------------------------------------------------------------*
     * Public Methods
     *------------------------------------------------------------------------------------------*/

    /* (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy() { // Intentionally nothing
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse resp,
                         FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpReq = null;
        if (request instanceof HttpServletRequest) {
            httpReq = (HttpServletRequest) request;
            String authToken = httpReq.getHeader("Authorization");
            // The prefix match is case sensitive and needs the space after "Basic".
            if (authToken != null && authToken.startsWith("Basic ")) {
                //strip off the 'Basic' portion...we only care about the basic authentication for the agent to make all further requests.
                String encodeUserPass = authToken.split(" ", 2)[1];
                // A fresh context per request, so nothing from an earlier request's context is
                // reused.
                HttpClientContext context = HttpClientContext.create();
                CookieStore emptyStore = new AlwaysEmptyCookieStore();
                //Make sure the cookie store is always empty. We don't want any persistent cookies stored.
                //This way all other filters are forced to deal with basic authentication.
                context.setCookieStore(emptyStore);
                //clear the endpoints cache otherwise it might fail preemptive authentication because the
                //last target is not the same as the request target (as it normally would be) because
                //every request will come from the relay to code station.
                //by clearing out the auth cache, it will make http client attempt preemptive authentication.
                context.setAuthCache(null);
                //Create an instance of the credentials provider and force the CodeStationService
                //to use the provided instance rather than a global instance with the service's standard configuration.
                String userColonPassword = Base64.base64Decode(encodeUserPass);
                // The string is split at its first colon, so "agent7:pa:ss" gives user agent7 and
                // password "pa:ss".
                UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userColonPassword);
                CredentialsProvider credsProv = new BasicCredentialsProvider();
                credsProv.setCredentials(AuthScope.ANY, creds);
                context.setCredentialsProvider(credsProv);

                // Set before the chain runs so that code further down on this thread can read it.
                RelayHttpContextProviderLookup.get().set(context);
                //Make sure we remove it just in case this thread executes again.
                try {
                    chain.doFilter(request, resp);
                } finally {
                    // Removed in finally because request threads are pooled; without this the next
                    // request on the thread would see these credentials.
                    RelayHttpContextProviderLookup.get().remove();
                }
            } else {
                // The chain is not called here, so the request ends with the 401 and its Basic
                // challenge.
                HttpServletResponse response = (HttpServletResponse) resp;
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                response.setHeader("WWW-Authenticate", "Basic realm=\"UCD Relay\"");
            }
        }
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig filterConfig)
            throws ServletException {
        // Intentionally Empty
    }
}
