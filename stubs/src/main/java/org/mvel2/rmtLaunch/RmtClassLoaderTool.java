// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.rmtLaunch;

import java.util.Map;

/** How a launch host sets up class loading for the thread that runs a script. */
public interface RmtClassLoaderTool {

	/** Gives the current thread a loader for the variables and the extra classes (name to bytes); returns it. */
	ClassLoader setThreadClassloader(Map rcVars, Map<String, byte[]> extClasses);

	ClassLoader getValidClassloader();
}
