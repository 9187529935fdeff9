// Stand-in for the Leap server's extension API (the server hands it to the extensions it loads).
package com.ibm.form.nitro.service.services;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
