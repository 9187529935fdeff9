// Stand-in for HCL's Leap REST client library, which no registry serves.
package com.hcl.leap.api;

import org.json.simple.JSONObject;

public class LeapHelperResponse {
	public int responseCode;
	public String responseText;
	/** The body parsed as JSON, when it is a JSON object; else null. */
	public JSONObject responseJSON;
	public boolean operationSuccessful;

	public boolean isResponse20x() {
		return responseCode >= 200 && responseCode < 300;
	}
}
