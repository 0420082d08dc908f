package com.ralvibex.apiaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dynatrace.diagnostics.pdk.ActionEnvironment;
import com.dynatrace.diagnostics.pdk.Status;

import flow.FlowServer;
import host.ActionRunner;

import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FlowAPIActionTest {

    private static final String URL = "/rest/v1.0/projects/Default/procedures/Restart";

    private FlowServer flow;
    /**
     * JUnit 4 creates a new instance for each test method, so keys set by one test do not carry
     * over into the next.
     */
    private Properties config = new Properties();

    @Before
    public void startFlow() throws Exception {
        // Port 0 lets the system choose a free port, and the next line reads back the port it
        // chose.
        flow = new FlowServer(0, "admin", "changeme");
        config.setProperty("endpoint", "http://localhost:" + flow.server.getAddress().getPort());
        config.setProperty("actionUrl", "projects/Default/procedures/Restart");
        config.setProperty("username", "admin");
        config.setProperty("password", "changeme");
    }

    @After
    public void stopFlow() {
        flow.server.stop(0);
    }

    private ActionEnvironment setUp(FlowAPIAction action, String... incidents) throws Exception {
        ActionEnvironment environment = ActionRunner.environment(config, incidents);
        assertEquals(Status.StatusCode.Success, action.setup(environment).getStatusCode());
        return environment;
    }

    @Test
    public void postsOncePerIncidentWithEncodedParametersCredentialsAndBody() throws Exception {
        config.setProperty("parameters", "procedureName = Restart app\nprojectName=Default");
        config.setProperty("body", "{\"severity\": \"high\"}");
        FlowAPIAction action = new FlowAPIAction();
        // The first incident carries two measures and the second carries one, yet two identical
        // requests are expected, so requests are counted per incident rather than per violation.
        ActionEnvironment environment = setUp(action, "Response time degraded:Response Time,Failure Rate", "Host down:Availability");
        assertEquals(Status.StatusCode.Success, action.execute(environment).getStatusCode());
        // The spaces around "=" in "procedureName = Restart app" are trimmed, and the space inside
        // the value becomes "+". Each pair ends with "&", and the body follows after the space.
        String request = "200 POST " + URL + "?procedureName=Restart+app&projectName=Default& {\"severity\": \"high\"}";
        assertEquals(Arrays.asList(request, request), flow.requests);
    }

    @Test
    public void parameterLinesKeepEmptyValuesAndEqualsSignsAndSkipBlankLines() throws Exception {
        // The leading empty line is skipped. "filter = a=b" splits at its first "=", so the value
        // "a=b" is encoded as a%3Db, and "note =" yields note with an empty value.
        config.setProperty("parameters", "\nfilter = a=b\nnote =");
        FlowAPIAction action = new FlowAPIAction();
        action.execute(setUp(action, "Host down:Availability"));
        assertEquals(Arrays.asList("200 POST " + URL + "?filter=a%3Db&note=& "), flow.requests);
    }

    @Test
    public void methodPutIsSentAndOthersAreUnimplemented() throws Exception {
        config.setProperty("method", "PUT");
        FlowAPIAction action = new FlowAPIAction();
        action.execute(setUp(action, "Host down:Availability"));
        // With no parameters, the path has no query, and with no body the line ends in a bare
        // space.
        assertEquals(Arrays.asList("200 PUT " + URL + " "), flow.requests);

        // The same action object is set up again with the new method before it runs a second time.
        config.setProperty("method", "DELETE");
        try {
            action.execute(setUp(action, "Host down:Availability"));
            fail("DELETE was sent");
        } catch (RuntimeException e) {
            assertEquals("Unimpemented", e.getMessage());
        }
    }

    @Test
    public void setupRefusesEmptyUsernameOrPassword() throws Exception {
        for (String[] missing : new String[][] {{"username", "No username in config"}, {"password", "No password in config"}}) {
            config.setProperty(missing[0], "");
            try {
                setUp(new FlowAPIAction());
                fail("setup took an empty " + missing[0]);
            } catch (RuntimeException e) {
                assertEquals(missing[1], e.getMessage());
            }
            config.setProperty(missing[0], "x");
        }
    }
}
