// Stand-in for the Leap server's extension API (the server hands it to the extensions it loads).
package com.ibm.form.nitro.service.services;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

public abstract class AbstractServiceCatalog implements IServiceCatalog {
	/**
	 * Removes from descriptions, in place, each one whose name (and description, when
	 * includesDesc) does not contain text, ignoring case. No text keeps them all.
	 */
	protected void filterServiceDescriptions(IServiceManager manager, Collection<IServiceDescription> descriptions,
			String status, String text, boolean includesDesc, Locale locale) {
		if (text == null || text.isEmpty()) {
			return;
		}
		Locale l = locale == null ? Locale.getDefault() : locale;
		String wanted = text.toLowerCase(l);
		for (Iterator<IServiceDescription> it = descriptions.iterator(); it.hasNext();) {
			IServiceDescription d = it.next();
			boolean found = String.valueOf(d.getName()).toLowerCase(l).contains(wanted)
					|| includesDesc && String.valueOf(d.getDescription()).toLowerCase(l).contains(wanted);
			if (!found) {
				it.remove();
			}
		}
	}
}
