// Stand-in for the Leap server's extension API (the server hands it to the extensions it loads).
package com.ibm.form.platform.service.framework.i18n;

import java.util.Locale;

public class LocaleUtils {
	/** The stand-in host serves no requests: the request locale is the JVM's default locale. */
	public static Locale getRequestLocale() {
		return Locale.getDefault();
	}
}
