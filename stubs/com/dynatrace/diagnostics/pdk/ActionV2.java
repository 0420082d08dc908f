/* Stand-in for the monitoring server's plug-in API, which the server hands to the plug-in: only the members that the plug-in calls. */
package com.dynatrace.diagnostics.pdk;

public interface ActionV2 {

    Status setup(ActionEnvironment environment) throws Exception;

    Status execute(ActionEnvironment environment) throws Exception;

    void teardown(ActionEnvironment environment) throws Exception;
}
