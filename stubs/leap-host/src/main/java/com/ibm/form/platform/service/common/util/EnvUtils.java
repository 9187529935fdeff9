// Stand-in for the Leap server's extension API (the server hands it to the extensions it loads).
package com.ibm.form.platform.service.common.util;

public class EnvUtils {
	/** Framework properties are the JVM's system properties, e.g. -Dextensions=... */
	public static String getFrameworkProperty(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}
}
