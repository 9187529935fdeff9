// Stand-in for the Leap server's extension API (the server hands it to the extensions it loads).
package com.ibm.form.nitro.service.model.members;

import java.util.Set;

public interface IMemberManager {
	String getSpecificPropertyId(IExternalMemberType type, IExternalMemberProperty property);

	IExternalGroup getGroupByIdentifier(String identifier, Set<String> properties);
}
