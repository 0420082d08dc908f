/* Stand-in for the monitoring server's plug-in API, which the server hands to the plug-in: only the members that the plug-in calls. */
package com.dynatrace.diagnostics.pdk;

import java.util.Collection;

public interface ActionEnvironment {

    String getConfigString(String key);

    String getConfigPassword(String key);

    Collection<Incident> getIncidents();
}
