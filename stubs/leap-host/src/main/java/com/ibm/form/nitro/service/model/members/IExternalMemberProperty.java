// Stand-in for the Leap server's extension API (the server hands it to the extensions it loads).
package com.ibm.form.nitro.service.model.members;

public enum IExternalMemberProperty {
	id
}
