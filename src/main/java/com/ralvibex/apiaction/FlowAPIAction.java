/*
 * Turns incidents reported by the action host into HTTP calls to a REST API. setup reads the
 * endpoint, credentials, method, query parameters and JSON body from the plugin configuration into
 * fields. execute then calls callFlowAPI once per incident, and callFlowAPI builds a fresh client,
 * a preemptive Basic auth context, the query string and the request from those fields. setup must
 * run before execute, since every request depends on the fields it fills.
 */
package com.ralvibex.apiaction;

import com.dynatrace.diagnostics.pdk.ActionEnvironment;
import com.dynatrace.diagnostics.pdk.ActionV2;
import com.dynatrace.diagnostics.pdk.Incident;
import com.dynatrace.diagnostics.pdk.Status;
import com.dynatrace.diagnostics.pdk.Violation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Collection;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * FlowAPIAction class which calls the Flow REST API for each triggered incident.
 *
 */
public class FlowAPIAction implements ActionV2 {

    /**
     * Configuration keys read in setup; CONFIG_HOST, CONFIG_SCHEME and CONFIG_PORT are never read,
     * because scheme, host and port come from splitting the endpoint.
     */
    private static final String CONFIG_HOST = "host";
    private static final String CONFIG_ENDPOINT = "endpoint";
    private static final String CONFIG_SCHEME = "scheme";
    private static final String CONFIG_PORT = "port";
    private static final String CONFIG_USERNAME = "username";
    private static final String CONFIG_PASSWORD = "password";
    private static final String CONFIG_ACTION_URL = "actionUrl";
    private static final String CONFIG_PARAMETERS = "parameters";
    private static final String CONFIG_METHOD = "method";
    private static final String CONFIG_BODY = "body";
    private static final Logger log = Logger.getLogger(FlowAPIAction.class.getName());


    /**
     * Filled by setup and read by every callFlowAPI call; port is -1 when the endpoint names none.
     */
    private String host;
    private String scheme;
    private Long port;
    private String parameters;
    private String actionUrl;
    private String username;
    private String password;
    private String method;
    private String body;
    private String apiEndpoint;

    /**
     * Throws rather than returning a failure status when username or password is null or empty, so
     * missing credentials stop setup.
     */
    @Override
    public Status setup(ActionEnvironment environment) throws Exception {

        apiEndpoint = environment.getConfigString(CONFIG_ENDPOINT);
        // Splitting on "://" or ":" puts the scheme at index 0, the host at 1 and any port at 2,
        // so scheme https, host myhost and port 8443 yield the parts https, myhost and 8443; an
        // endpoint without a port gives only two parts.
        String[] endpointParts = apiEndpoint.split("(://|:)");
        scheme = endpointParts[0];
        host = endpointParts[1];
        // HttpHost treats a port of -1 as the scheme's default port, for example 443 for https.
        port = endpointParts.length > 2 ? Long.parseLong(endpointParts[2]) : -1L;
        parameters = environment.getConfigString(CONFIG_PARAMETERS);
        actionUrl = environment.getConfigString(CONFIG_ACTION_URL);
        username = environment.getConfigString(CONFIG_USERNAME);

        if (username == null || username.equals("")) {
            throw new RuntimeException("No username in config");
        }
        password = environment.getConfigPassword(CONFIG_PASSWORD);

        if (password == null || password.equals("")) {
            throw new RuntimeException("No password in config");
        }

        // An unset or empty method becomes POST; any value other than POST or PUT fails only
        // later, in callFlowAPI.
        method = environment.getConfigString(CONFIG_METHOD);
        if (method == null || method.equals("")) {
            method = "POST";
        }

        body = environment.getConfigString(CONFIG_BODY);
        return new Status(Status.StatusCode.Success);
    }
    /**
     * execute logs each current incident with its violations and calls the Flow API once per incident.
     */
    @Override
    public Status execute(ActionEnvironment actionEnvironment) throws Exception {
        // get the current incidents from the environment
        Collection<Incident> incidents = actionEnvironment.getIncidents();
        // Violations are only logged; the request carries no incident data, so each incident sends
        // the same configured request.
        for (Incident incident : incidents) {
            log.info("Incident " + incident.getMessage() + " triggered.");
            Collection<Violation> violations = incident.getViolations();
            for (Violation violation : violations) {
                log.info("Measure " + violation.getViolatedMeasure().getName() + " violoated threshold.");
            }
            // A method other than POST or PUT makes this call throw, which ends the loop and skips
            // the remaining incidents.
            callFlowAPI();
        }

        return new Status(Status.StatusCode.Success);
    }
    /**
    Sends HTTP PUT/POST with specified method and parameters.
     */

    public void callFlowAPI() {
        // The configured action URL is appended after this fixed prefix.
        String apiUrl = apiEndpoint + "/rest/v1.0/";

        final HttpHost targetHost = new HttpHost(host, port.intValue(), scheme);

        // With this verifier, host names are not checked against the certificate, and the trust
        // strategy below accepts self-signed certificates.
        final HttpClientBuilder builder = HttpClientBuilder
                .create()
                .setHostnameVerifier(SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        SSLContextBuilder sslBuilder = new SSLContextBuilder();
        try {
            sslBuilder.loadTrustMaterial(KeyStore.getInstance(KeyStore.getDefaultType()), new TrustSelfSignedStrategy());
            builder.setSslcontext(sslBuilder.build());
        } catch(Throwable t) {
            log.info(t.getMessage());
            return;
        }
        log.info("API endpoint: " + apiUrl);
        CloseableHttpClient httpclient = builder.build();

        CredentialsProvider credsProvider = new BasicCredentialsProvider();

        credsProvider.setCredentials(
                new AuthScope(targetHost.getHostName(), targetHost.getPort()),
                new UsernamePasswordCredentials(username, password));
        // Create AuthCache instance
        AuthCache authCache = new BasicAuthCache();
        // Generate BASIC scheme object and add it to the local auth cache
        BasicScheme basicAuth = new BasicScheme();
        // Putting a BasicScheme in the cache for the target host makes the client send credentials
        // on the first request instead of waiting for a 401 challenge.
        authCache.put(targetHost, basicAuth);

        // Add AuthCache to the execution context
        final HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider(credsProvider);
        context.setAuthCache(authCache);
        String apiActionUrl = apiUrl + actionUrl;
        log.info("API url: " + apiActionUrl);
        log.info("Parameters: " + parameters);
        // Each parameter line "key = value" adds key=encodedValue&, so the lines "a = b c" and
        // "d=e" give "a=b+c&d=e&". The trailing ampersand is kept, and keys are not encoded.
        String params = "";
        if (parameters != null) {
            // Any run of CR and LF characters separates entries, so blank lines and Windows line
            // endings produce no empty entries.
            String[] parts = parameters.split("[\n\r]+");
            for (String part : parts) {
                // With a limit of 2, only the first equals sign splits the line, so a value may
                // contain "="; lines without an equals sign are skipped.
                String[] keyVal = part.split("\\s*=\\s*", 2);
                if (keyVal.length < 2) {
                    continue;
                }
                log.info("key: " + keyVal[0]);
                log.info("Value: " + keyVal[1]);
                try {
                    params = params + keyVal[0] + "=" + URLEncoder.encode(keyVal[1], "UTF-8") + "&";
                } catch (UnsupportedEncodingException e) {
                    log.info(e.getMessage());
                    return;
                }
            }
        }
        if (!params.equals("")) {
            apiActionUrl = apiActionUrl + "?" + params;
        }
        HttpUriRequest request;
        // The comparison is case sensitive, so "post" reaches the exception.
        if (method.equals("POST")) {
            request = new HttpPost(apiActionUrl);
        } else if (method.equals("PUT")) {
            request = new HttpPut(apiActionUrl);
        } else {
            throw new RuntimeException("Unimpemented");
        }
        // The cast holds because only HttpPost and HttpPut are created above; the body is always
        // labelled as JSON.
        if (body != null && !body.equals("")) {
            StringEntity postingString = new StringEntity(body, "UTF-8");
            postingString.setContentType("application/json");
            ((HttpEntityEnclosingRequestBase) request).setEntity(postingString);
        }

        log.info(request.getRequestLine().toString());
        try {
            // The context supplies the credentials and the auth cache; the response is closed
            // after its status line is logged.
            CloseableHttpResponse response = httpclient.execute(targetHost, request, context);
            try {
                log.info(response.getStatusLine().toString());
            } finally {
                response.close();
            }
        } catch (Throwable t) {
            // Connection and HTTP errors are only logged, so execute still reports success.
            log.info(t.getMessage());
        } finally {
            // A new client is built for each call and closed here once the request finishes.
            HttpClientUtils.closeQuietly(httpclient);
        }
    }

    /**
     * There is nothing to release, because each call closes its own client.
     */
    @Override
    public void teardown( ActionEnvironment actionEnvironment ) throws Exception {
        // intentionally left blank
    }
}
