// Stand-in for the Leap server's extension API (the server hands it to the extensions it loads).
package com.ibm.form.nitro.service.services;

import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;

import java.util.Collection;
import java.util.Locale;

public interface IServiceCatalog {
	String getGroupId();

	Collection<IServiceDescription> getServiceDescriptions(IServiceManager manager, IOrg org, IUser user,
			String filterCatalog, String filterStatus, String filterText, boolean filterIncludesDesc,
			Locale filterLocale);

	IServiceDescription getServiceDescription(IServiceManager manager, IOrg org, IUser user, String serviceDescriptionId);
}
