// Stand-in for HCL's Leap REST client library, which no registry serves.
package com.hcl.leap.api;

import java.io.File;

/** The Leap application management REST API of one server. */
public interface LeapHelper {
	/** Writes the archive to dir/uid.nitro_s; operationSuccessful tells whether it was written. */
	LeapHelperResponse exportApplication(String uid, String dir, boolean withData) throws LeapHelperException;

	/** Keeps the archive in memory; throws when the server does not answer 2xx. */
	LeapHelperResponse exportApplication(String uid, boolean withData) throws LeapHelperException;

	LeapHelperResponse importApplication(File archive, boolean deploy, boolean withData, boolean removePrevIds,
			String tags) throws LeapHelperException;

	LeapHelperResponse upgradeApplication(File archive, boolean withData, String uid) throws LeapHelperException;

	LeapHelperResponse deleteApplication(String uid) throws LeapHelperException;

	/** Pages count from 1; orderBy and search are sent only when not null. */
	LeapHelperResponse adminListApps(int page, int pageSize, String orderBy, String search)
			throws LeapHelperException;
}
