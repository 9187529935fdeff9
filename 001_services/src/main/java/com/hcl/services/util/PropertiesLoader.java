/*
 * Reads the framework's "extensions" setting, takes the first listed directory, and loads the
 * first ".properties" file found there into the instance's Properties. Every call to getProperties
 * repeats that load into the same object, so keys read earlier stay unless a later read overwrites
 * them.
 */
package com.hcl.services.util;

import com.ibm.form.platform.service.common.util.EnvUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PropertiesLoader {

	private static Logger sLog = Logger.getLogger(PropertiesLoader.class.getName());
	private Properties prop = new Properties();
	
	public PropertiesLoader() {
		
	}
	
	public void loadPropertiesFile() {
		String extensionDirs = EnvUtils.getFrameworkProperty("extensions", null);
		
		if (extensionDirs != null) {
			sLog.log(Level.FINEST, "Found extensions directory...");
			// only the first directory of the comma-separated list is searched
			StringTokenizer tokenizer = new StringTokenizer(extensionDirs, ",");
			String extensionDirStr = tokenizer.nextToken();
			
			File extensionFile = new File(extensionDirStr);
			File [] files = extensionFile.listFiles();
			File propertiesFile = null;
			// listFiles returns null when the path is not a readable directory, so this check
			// skips the loop instead of failing.
			for (int i=0; files != null && i<files.length; i++) {
				File tmpFile = files[i];
				// listFiles gives no fixed order, so when several files match, which one is chosen
				// is not defined.
				if (tmpFile.getName().endsWith(".properties")) {
					propertiesFile = tmpFile;
					break;
				}
			}
			
			if (propertiesFile != null) {
				sLog.log(Level.FINEST, "Found properties file");
				InputStream in = null;
				try {
					in = new FileInputStream(propertiesFile.getAbsolutePath());
					prop.load(in);
				} catch (IOException ex) {
					// A read failure is only printed, and prop keeps whatever it held before.
					ex.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		} else {
			sLog.log(Level.SEVERE, "Could not find extension directory...");
		}
	}
	
	public Properties getProperties() {
		loadPropertiesFile();
		
		return prop;
	}
}
