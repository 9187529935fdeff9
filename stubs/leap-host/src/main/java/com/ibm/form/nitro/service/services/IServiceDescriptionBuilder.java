// Stand-in for the Leap server's extension API (the server hands it to the extensions it loads).
package com.ibm.form.nitro.service.services;

import java.io.Reader;

public interface IServiceDescriptionBuilder {
	IServiceDescription parse(Reader reader) throws ServiceException;
}
