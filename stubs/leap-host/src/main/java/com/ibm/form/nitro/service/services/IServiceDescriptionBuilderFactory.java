// Stand-in for the Leap server's extension API (the server hands it to the extensions it loads).
package com.ibm.form.nitro.service.services;

public interface IServiceDescriptionBuilderFactory {
	IServiceDescriptionBuilder newDescriptionBuilder();
}
