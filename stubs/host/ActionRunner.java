/*
 * Stand-in for the monitoring server that loads the action plug-in: reads the action's settings from a
 * properties file (args[0]), makes one incident of each further argument, written message:measure,measure,
 * and calls setup, execute and teardown of the real FlowAPIAction, printing each status.
 */
package host;

import com.dynatrace.diagnostics.pdk.ActionEnvironment;
import com.dynatrace.diagnostics.pdk.Incident;
import com.dynatrace.diagnostics.pdk.Violation;
import com.ralvibex.apiaction.FlowAPIAction;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

public class ActionRunner {

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            config.load(in);
        }
        ActionEnvironment environment = environment(config, Arrays.copyOfRange(args, 1, args.length));
        FlowAPIAction action = new FlowAPIAction();
        System.out.println("setup: " + action.setup(environment).getStatusCode());
        System.out.println("execute: " + action.execute(environment).getStatusCode());
        action.teardown(environment);
        System.out.println("teardown: done");
    }

    public static ActionEnvironment environment(final Properties config, String... incidents) {
        final List<Incident> list = new ArrayList<>();
        for (String incident : incidents) {
            final String[] parts = incident.split(":", 2);
            final List<Violation> violations = new ArrayList<>();
            for (String name : parts.length > 1 ? parts[1].split(",") : new String[0]) {
                violations.add(() -> () -> name);
            }
            list.add(new Incident() {
                public String getMessage() {
                    return parts[0];
                }

                public Collection<Violation> getViolations() {
                    return violations;
                }
            });
        }
        return new ActionEnvironment() {
            public String getConfigString(String key) {
                return config.getProperty(key);
            }

            public String getConfigPassword(String key) {
                return config.getProperty(key);
            }

            public Collection<Incident> getIncidents() {
                return list;
            }
        };
    }
}
