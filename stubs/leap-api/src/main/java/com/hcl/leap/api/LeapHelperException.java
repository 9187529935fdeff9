// Stand-in for HCL's Leap REST client library, which no registry serves.
package com.hcl.leap.api;

public class LeapHelperException extends Exception {
	private static final long serialVersionUID = 1L;

	public LeapHelperException(String message, Throwable cause) {
		super(message, cause);
	}
}
