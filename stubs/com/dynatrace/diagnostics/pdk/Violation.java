/* Stand-in for the monitoring server's plug-in API, which the server hands to the plug-in: only the members that the plug-in calls. */
package com.dynatrace.diagnostics.pdk;

public interface Violation {

    Measure getViolatedMeasure();
}
