/*
 * Exports, imports, upgrades, deletes and migrates LEAP applications from the command line by
 * driving a LeapHelper. main has processArgs turn the arguments into one configured instance,
 * builds a helper for the primary server, then branches on the operation string. The list-based
 * operations read one application id per line from a text file. Migration exports an archive into
 * the application directory, unpacks it, rewrites application.xml with the secondary server
 * address, re-zips it through getFiles and addToZipFile, and sends it on through a second helper.
 * printToLog writes to debug.log only when a debug directory was set.
 */
package com.hcl.services;

import com.hcl.leap.api.LeapHelper;
import com.hcl.leap.api.LeapHelperException;
import com.hcl.leap.api.LeapHelperImpl;
import com.hcl.leap.api.LeapHelperResponse;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ManageLEAPApps {
	private String primaryServer = null;
	private String secondaryServer = null;
	private String appDir = null;
	private String username = null;
	private String ss_user = null;
	private String pwd = null;
	private String ss_pwd = null;
	private String operation = null;
	private String appID = null;
	private boolean withData = false;
	private boolean deployApp = false;

	private boolean isSecure = false;
	private boolean debug = false;
	private String debugDir = null;

	private String tags = null;

	private String commType = null;
	private String ss_commType = null;
	/**
	 * The default "1" is kept only by the shorter constructors, because the full constructor
	 * assigns its argument even when that argument is null.
	 */
	private String freedomIdentifyKey = "1";
	private String context = null;
	/**
	 * No constructor assigns this; processArgs sets it right after construction.
	 */
	private String ss_context = null;
	private String listPath = null;
	private boolean removePrevIds = false;

	/**
	 * First page requested by exportAllToFS, counted from 1, as the loop's pageSize * (pageNum -
	 * 1) test shows.
	 */
	private int pageNum = 1;
	private boolean isUpgrade = false;

	private boolean ignoreSSL = false;
	private boolean ss_ignoreSSL = false;
	private String protocol = null;

	private boolean useConsole = false;

	/**
	 * Chunk size used by extractFile when copying one zip entry to disk.
	 */
	private static final int BUFFER_SIZE = 4096;

	public ManageLEAPApps() {
	}

	/**
	 * Leaves context, operation and every secondary-server setting null; the forms-basic context
	 * default is applied only by the full constructor.
	 */
	public ManageLEAPApps(String server, String username, String pwd, String appDir) {
		this.primaryServer = server;
		this.appDir = appDir;
		this.username = username;
		this.pwd = pwd;
	}

	public ManageLEAPApps(String server, String username, String pwd, String appDir, boolean withData) {
		this.primaryServer = server;
		this.appDir = appDir;
		this.username = username;
		this.pwd = pwd;
		this.withData = withData;
	}

	public ManageLEAPApps(String server, String secServer, String username, String pwd, String ss_user, String ss_pwd,
			String appDir, boolean withData, String operation, String appID, boolean deployApp, boolean debug,
			String debugDir, String tags, String commType, String ss_commType, String freedomIdentifyKey,
			String context, String listPath, boolean ignoreSSL, boolean ss_ignoreSSL, boolean useConsole,
			boolean removePrevIds, int pageNum) {
		this.primaryServer = server;
		// processArgs exits through usage before construction when the primary server is null, so
		// a value is always present on that path.
		if(primaryServer.startsWith("https://"))
		    isSecure = true;
		this.secondaryServer = secServer;
		this.appDir = appDir;
		this.username = username;
		// Secondary credentials fall back to the primary ones, so a migration with no -ss_user or
		// -ss_pwd logs in to both servers as the same user.
		if (ss_user == null) {
			this.ss_user = username;
		} else {
			this.ss_user = ss_user;
		}
		this.pwd = pwd;
		if (ss_pwd == null) {
			this.ss_pwd = pwd;
		} else {
			this.ss_pwd = ss_pwd;
		}
		this.withData = withData;
		this.operation = operation;
		this.appID = appID;
		this.deployApp = deployApp;
		this.debug = debug;
		this.debugDir = debugDir;
		this.tags = tags;
		this.commType = commType;
		this.ss_commType = ss_commType;
		this.freedomIdentifyKey = freedomIdentifyKey;
		this.listPath = listPath;
		this.ignoreSSL = ignoreSSL;
		this.ss_ignoreSSL = ss_ignoreSSL;
		this.useConsole = useConsole;
		this.removePrevIds = removePrevIds;
		if (context == null) {
			this.context = "forms-basic";
		} else {
			this.context = context;
		}
		this.pageNum = pageNum;
	}

	public void setIsUpgrade(boolean val) {
		this.isUpgrade = val;

	}

	/**
	 * Writes nothing unless debugDir is set; a missing directory raises an exception that is
	 * caught here, so logging never stops the caller.
	 */
	private void printToLog(String type, String str) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd h:mm:ss SSS");
			if (this.debugDir != null) {
				File f = new File(this.debugDir);
				if (!f.exists()) {
					throw new Exception("Specified directory (" + debugDir + ") does not exist");
				}
				// The file is reopened and closed for every message, appending when it already
				// exists, so each line reaches disk before the next step runs.
				f = new File(this.debugDir + "/debug.log");
				boolean appendToFile = false;
				if (f.exists()) {
					appendToFile = true;
				}
				// In debug mode INFO messages are written too, but with the DEBUG label; outside
				// debug mode DEBUG messages are dropped.
				if (debug) {
					if (type.equals("DEBUG") || type.equals("INFO")) {
						PrintWriter out = new PrintWriter(
								new BufferedWriter(new FileWriter(this.debugDir + "/debug.log", appendToFile)));
						out.println(sdf.format(new Date()) + " :: DEBUG :: " + str);
						out.close();
					}
				} else {
					if (type.equals("INFO")) {
						PrintWriter out = new PrintWriter(
								new BufferedWriter(new FileWriter(this.debugDir + "/debug.log", appendToFile)));
						out.println(sdf.format(new Date()) + " :: INFO :: " + str);
						out.close();
					}
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each line gets a trailing '\r', so the stream "a\nb\n" becomes "a\rb\r"; the reader is
	 * closed before returning.
	 */
	private String printStreamToString(InputStream is) throws IOException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		StringBuffer sb = new StringBuffer();
		String line;
		while ((line = rd.readLine()) != null) {
			sb.append(line);
			sb.append('\r');
		}
		rd.close();
		return sb.toString();
	}

	/**
	 * Copies in 1024-byte chunks; read or write errors are logged as INFO instead of being thrown,
	 * and the output stream is closed in the finally block.
	 */
	private void printStreamToFile(InputStream is, String filePath) throws IOException {
		OutputStream os = null;
		try {
			os = new FileOutputStream(new File(filePath));
			int read = 0;
			byte[] bytes = new byte[1024];

			while ((read = is.read(bytes)) != -1) {
				os.write(bytes, 0, read);
			}
		} catch (IOException e) {
			printToLog("INFO", e.getMessage());
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					printToLog("INFO", e.getMessage());
				}
			}
		}

	}

	/**
	 * Walks a directory tree and hands every file whose name ends in nitro_s to the helper,
	 * importing or upgrading it according to operation; other operation values find files but send
	 * nothing.
	 */
	private File getLeapFile(LeapHelper helper, File path, boolean deployApp, boolean withData, String operation,
			String appID) {
		printToLog("DEBUG", "Getting Leap file from " + path.getAbsolutePath() + " deploy app = " + deployApp
				+ " importData = " + withData);
		// A nonexistent path has length 0 and is not a directory, so it falls through doing
		// nothing, as does an empty file.
		if (path.isDirectory() || path.length() > 0) {
			if (path.isDirectory()) {
				File childFiles[] = path.listFiles();
				for (int i = 0; i < childFiles.length; i++) {
					if (childFiles[i].isFile()) {
						if (childFiles[i].getName().endsWith("nitro_s")) {
							printToLog("INFO", "Found Leap application: " + childFiles[i].getName());
							try {
								if (operation.equals("import")) {
									helper.importApplication(childFiles[i], deployApp, withData,
											this.removePrevIds, null);
								} else if (operation.equals("upgrade")) {
									helper.upgradeApplication(childFiles[i], withData, appID);
								}
							} catch (LeapHelperException e) {
								e.printStackTrace();
							}
						}
					} else if (childFiles[i].isDirectory()) {
						printToLog("DEBUG", "Found a directory: " + childFiles[i].getName());
						// Recursion depth follows the directory nesting; the recursive result is
						// ignored.
						getLeapFile(helper, childFiles[i], deployApp, withData, operation, appID);
					}

				}
			} else {
				// A single file given directly is only logged here; main imports or upgrades
				// single nitro_s files itself.
				if (path.isFile()) {
					if (path.getName().endsWith("nitro_s")) {
						printToLog("INFO", "Found Leap application: " + path.getAbsolutePath());
					}
				}
			}
		}
		// The result is always null; callers use this method only for its side effects.
		return null;

	}

	/**
	 * Prints to standard error and exits with status 1, so a call to usage never returns.
	 */
	private static void usage() {
		System.err.println("Usage: ManageLeapApps.jar [-options]");
		System.err.println("       Note: * indicates required options.");
		System.err.println(
				"       * -o = The operation to perform. Valid values are exportOneToFS, exportListToFS, exportAllToFS, import, upgrade, migrate and delete.");
		System.err.println(
				"                exportOneToFS: Exports one appication to the file system.");
		System.err.println(
				"                exportListToFS: Exports the list of appications to the file system. Provide -listPath which points to a file that contains all the applications to export, one id per line.");
		System.err.println(
				"                exportAllToFS: Exports all applications where you are in the admin role to the file system.");
		System.err.println(
				"                import: Imports app from file system to primary server.  Can supply tags to apply to imported app.");
		System.err.println("                upgrade: Upgrades app id on primary server from file system.");
		System.err.println(
				"                migrate: Will move the specified application from the primary to the secondary server.");
		System.err.println("                exportToRTC: Not Implemented.");
		System.err.println("                importFromRTC: Not Implemented.");
		System.err.println(
				"                delete: Deletes the application by the specified UID or list of apps if -listPath is provided.");
		System.err.println("       * -ps = The primary Leap server (e.g. http://localhost:9080).");
		System.err.println("       * -u = The username to use when authenticating to Leap.");
		System.err.println(
				"       * -p = The password for the user, if not provided will be prompted to enter in console.");
		System.err.println(
				"       -ss = The secondary Leap server (e.g. http://localhost:9080). Used with the migrate operation.  Will move the specified application from the primary to the secondary server.");
		System.err.println(
				"       -ignoreSSL = Flag to bypass SSL when communicating with the primary server. If used then the commType (-ct) is required.");
		System.err.println(
				"       -ct = The communication type; SSL, TLS, SSL_TLS, TLSv1, etc.  This is only used if you ignoreSSL..");
		System.err.println("       -c = The context for the Leap API, defaults to forms-basic.");
		System.err.println(
				"       -f = The path where the files will be exported to or imported from.  This will search all sub directories. Use forward slashes in the URL.  Supports relative file paths.");
		System.err.println(
				"       -listPath = The path of the file that contains the list of app ids, the expected format is a simple text file with one application id per line. Valid for exportListToFS and migrate");
		System.err.println("       -a = The ID of the application (only used with exportOneToFS, delete and migrate).");
		System.err.println(
				"       -t = The tags to apply to the application (comma separate tags to add more than one i.e. -t \"tag1,test,sample\").  Tags should not contain spaces.");
		System.err.println("       -fik = The cookie value to use for the freedomIdentifyKey");
		System.err.println(
				"       -deploy = Indicates that you want to deploy the imported application (only used with import operation).");
		System.err.println(
				"       -data = If specified then the submission data will be included when exporting or importing.");
		System.err.println(
				"       -removePrevIds = Default is false. If specified then all the previous users will be removed when importing the application.");
		System.err.println("       -debug = If specified then additional debug messages will be logged.");
		System.err.println(
				"       -console = will ask for all the configuration information in the console rather than passing as command args.");
		System.err.println("       -usage or -help = this message");
		System.exit(1);
	}

	/**
	 * Flags that take a value consume the following argument through ++i; unrecognised arguments
	 * are skipped, and a repeated flag keeps its last value.
	 */
	private static ManageLEAPApps processArgs(String[] args) throws Exception {
		String operation = null;
		String secondaryServer = null;
		String primaryServer = null;
		String commType = null;
		String ss_commType = null;
		String appID = null;
		String user = null;
		String ss_user = null;
		String pwd = null;
		String ss_pwd = null;
		String path = null;
		String listPath = null;

		boolean deployApp = false;
		boolean withData = false;

		boolean debug = false;
		String debugDir = null;
		String tags = null;
		String freedomIdentifyKey = null;
		String context = null;
		String ss_context = null;

		boolean ignoreSSL = false;
		boolean ss_ignoreSSL = false;

		boolean useConsole = false;

		boolean removePrevIds = false;
		boolean upgrade = false;
		int pageNum = 1;

		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-o")) {
				operation = args[++i];
			} else if (args[i].equals("-ss")) {
				secondaryServer = args[++i];
			} else if (args[i].equals("-ss_user")) {
				ss_user = args[++i];
			} else if (args[i].equals("-ss_pwd")) {
				ss_pwd = args[++i];
			} else if (args[i].equals("-ss_ignoreSSL")) {
				ss_ignoreSSL = true;
			} else if (args[i].equals("-ss_ct")) {
				ss_commType = args[++i];
			} else if (args[i].equals("-ps")) {
				primaryServer = args[++i];
			} else if (args[i].equals("-u")) {
				user = args[++i];
			} else if (args[i].equals("-p")) {
				pwd = args[++i];
			} else if (args[i].equals("-f")) {
				path = args[++i];
			} else if (args[i].equals("-listPath")) {
				listPath = args[++i];
			} else if (args[i].equals("-a")) {
				appID = args[++i];
			} else if (args[i].equals("-ct")) {
				commType = args[++i];
			} else if (args[i].equals("-fik")) {
				freedomIdentifyKey = args[++i];
			} else if (args[i].equals("-data")) {
				withData = true;
			} else if (args[i].equals("-deploy")) {
				deployApp = true;
			} else if (args[i].equals("-removePrevIds")) {
				removePrevIds = true;
			} else if (args[i].equals("-debug")) {
				// The debug directory is copied from the -f value seen so far, and operation is
				// read here, so -o and -f must come before -debug.
				debug = true;
				debugDir = path;
				// If this is a forms import, the path will have the full path of
				// the nitro file.
				// So we will strip off the file name.
				if (operation.equals("import") || operation.equals("upgrade")) {
					// Example: -o import -f /exports/app.nitro_s -debug yields the debug directory
					// /exports.
					if (path.indexOf("nitro_s") != -1 && debugDir.lastIndexOf("/") != -1) {
						debugDir = debugDir.substring(0, debugDir.lastIndexOf("/"));
					}
				}
			} else if (args[i].equals("-t")) {
				tags = args[++i];
			} else if (args[i].equals("-c")) {
				context = args[++i];
			} else if (args[i].equals("-ss_c")) {
				ss_context = args[++i];
			} else if (args[i].equals("-ignoreSSL")) {
				ignoreSSL = true;
			} else if (args[i].equals("-usage")) {
				usage();
			} else if (args[i].equals("-help")) {
				usage();
			} else if (args[i].equals("-console")) {
				useConsole = true;
			} else if (args[i].equals("-pageNum")) {
				// A non-numeric value throws NumberFormatException, which leaves processArgs and
				// is printed by main's catch.
				pageNum = Integer.parseInt(args[++i]);
			}
		}

		// readPassword prompts without echoing the typed characters.
		Console console = System.console();
		if (pwd == null) {
			pwd = new String(console.readPassword("Primary Server password for " + user + ": "));
		}

		// The secondary password is asked for only when both a secondary server and a secondary
		// user were given; otherwise the constructor copies the primary password.
		if (secondaryServer != null && secondaryServer.length() > 0) {
			if (ss_user != null && ss_user.length() > 0 && ss_pwd == null) {
				ss_pwd = new String(console.readPassword("Secondary Server password:"));
			}
		}

		// Missing operation, primary server or user prints usage and exits.
		if (operation == null || primaryServer == null || user == null || ((pwd == null)
				&& (operation.equals("exportOneToFS") || operation.equals("exportAllToFS")
						|| operation.equals("import") || operation.equals("upgrade")) && path == null)) {
			usage();
		}
		if (operation.equals("exportOneToFS") || operation.equals("exportListToFS") || operation.equals("exportAllToFS")
				|| operation.equals("import") || operation.equals("upgrade") || operation.equals("delete")
				|| operation.equals("migrate")) {
			// ok
		}

		if (operation.equals("exportListToFS")) {
			if (listPath == null) {
				System.err.println("A list path must be specified using '-listPath' for this operation.");
				System.exit(1);
			}
		}

		// Importing without -deploy never carries submission data, whatever -data said.
		if (operation.equals("import")) {
			if (!deployApp) {
				withData = false;
			}
		}

		// Migration stages the exported and rewritten archive under this path, so it is required.
		if (operation.equals("migrate")) {
			if (path == null) {
				System.err.println("A path must be specified using '-f' for this operation.");
				System.exit(1);
			}
		}

		ManageLEAPApps mgr = new ManageLEAPApps(primaryServer, secondaryServer, user, pwd, ss_user, ss_pwd, path,
				withData, operation, appID, deployApp, debug, debugDir, tags, commType, ss_commType,
				freedomIdentifyKey, context, listPath, ignoreSSL, ss_ignoreSSL, useConsole, removePrevIds, pageNum);
		if (upgrade) {
			mgr.setIsUpgrade(upgrade);
		}
		// The secondary context defaults to the primary one, like the secondary credentials.
		mgr.ss_context = (ss_context == null) ? mgr.context : ss_context;
		return mgr;

	}

	/**
	 * Requires appDir to be set; the whole sequence runs only if the export produced
	 * appDir/appid.nitro_s, otherwise the method returns without touching the secondary server.
	 */
	private void performMigration(LeapHelper helper, ManageLEAPApps loadIns, String appid)
			throws LeapHelperException, IOException {
		LeapHelperResponse response = helper.exportApplication(appid, loadIns.appDir, loadIns.withData);
		File f = new File(loadIns.appDir + "/" + appid + ".nitro_s");
		if (f.exists()) {
			// The archive is unpacked into a sibling directory named after the id, for example
			// exports/app1 beside exports/app1.nitro_s.
			unzip(f.getAbsolutePath(), loadIns.appDir + "/" + appid);

			// Point the exported application at the secondary server before re-zipping it
			File fileToBeModified = new File(loadIns.appDir + "/" + appid + "/application.xml");
			String oldString = loadIns.primaryServer;
			String newString = loadIns.secondaryServer;
		    String oldContent = "";
		    BufferedReader reader = null;
		    Writer writer = null;

		    try
		    {
		        reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileToBeModified),"UTF8"));

		        String line = reader.readLine();

		        while (line != null)
		        {
		            // Reading line by line rebuilds the file with the platform line separator in
		            // place of the original line endings.
		            oldContent = oldContent + line + System.getProperty("line.separator");

		            line = reader.readLine();
		        }
		        String newContent = oldContent.replaceAll(oldString, newString);

		        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileToBeModified),"UTF8"));
		        writer.write(newContent);
		        writer.flush();
		    }
		    catch (IOException e)
		    {
		        // An archive still pointing at the primary server is not sent on.
		        throw e;
		    }
		    finally
		    {
		        try
		        {
		            if (reader != null)
		                reader.close();
		            if (writer != null)
		                writer.close();
		        }
		        catch (IOException e)
		        {
		            e.printStackTrace();
		        }
		    }

			File dirOfFiles = new File(loadIns.appDir + "/" + appid);
			// The rewritten tree overwrites the same .nitro_s file that was exported, and f still
			// refers to it when it is sent below.
			FileOutputStream fos = new FileOutputStream(loadIns.appDir + "/" + appid + ".nitro_s");
			ZipOutputStream zos = new ZipOutputStream(fos);
			try {
				// Passing the root path plus a separator makes entry names relative, so
				// .../app1/application.xml is stored as application.xml.
				getFiles(dirOfFiles, dirOfFiles.getAbsolutePath() + File.separator, zos);
			} finally {
				// The zip stream is closed first so its central directory is written before the
				// file stream underneath closes.
				zos.close();
				fos.close();
			}

			LeapHelper secondaryHelper;
			// Console mode asks for the user, SSL bypass and protocol, but the password still
			// comes from ss_pwd as resolved by processArgs.
			if (loadIns.useConsole) {
				Console console = System.console();
				String ss_user = console.readLine("Secondary Server user:");
				String ignoreSSL = console.readLine("ignoreSSL? (y/n):");
				String ss_protocol = "";
				boolean ss_igssl = false;
				if ("y".equals(ignoreSSL)) {
					ss_protocol = console.readLine("Protocol? (e.g. TLSv1.2):");
					ss_igssl = true;
				}
				secondaryHelper = new LeapHelperImpl(loadIns.secondaryServer, loadIns.ss_context, ss_igssl,
						ss_protocol, ss_user, loadIns.ss_pwd.toCharArray());
			} else {
				secondaryHelper = new LeapHelperImpl(loadIns.secondaryServer, loadIns.ss_context,
						loadIns.ss_ignoreSSL, loadIns.ss_commType, loadIns.ss_user, loadIns.ss_pwd.toCharArray());
			}
			// Upgrade if the application already exists on the secondary server, otherwise import it
			try {
				// Used as an existence probe: if the secondary server can export the id, the
				// application is upgraded in place.
				secondaryHelper.exportApplication(appid, false);
				response = secondaryHelper.upgradeApplication(f, loadIns.withData, appid);
				if (response.isResponse20x()) {
					System.out.println("Upgrade Successful - " + appid);
				} else {
					System.out.println("Upgrade Failed - " + appid);
				}
			} catch (LeapHelperException e) {
				// Reached when either the probe or the upgrade throws, importing the archive with
				// the configured deploy, data, removal and tag settings.
				response = secondaryHelper.importApplication(f, loadIns.deployApp, loadIns.withData, loadIns.removePrevIds,
						loadIns.tags);
			}
		}
	}

	/**
	 * Any exception, including failures from processArgs or the helper, is printed and main ends
	 * normally.
	 */
	public static void main(String[] args) {
		ManageLEAPApps loadIns = null;
		LeapHelper helper = null;
		LeapHelperResponse response = null;
		try {
			loadIns = processArgs(args);
			// This helper talks to the primary server for every operation; only migration creates
			// a second one.
			helper = new LeapHelperImpl(loadIns.primaryServer, loadIns.context, loadIns.ignoreSSL, loadIns.commType,
					loadIns.username, loadIns.pwd.toCharArray());
			if (loadIns.operation.equals("exportOneToFS")) {
				LeapHelperResponse lhr = helper.exportApplication(loadIns.appID, loadIns.appDir, loadIns.withData);
				// The connection check and the operation check are independent, so both errors may
				// print for one call.
				if(!lhr.isResponse20x()) {
					System.out.println("Error: Could not connect to server. ("+lhr.responseCode+": "+lhr.responseText+")");
				}
				if(!lhr.operationSuccessful){
					System.out.println("Error: Failed to export file. ("+lhr.responseCode+": "+lhr.responseText+")");
				}
			} else if (loadIns.operation.equals("exportListToFS")) {
				File listPathF = new File(loadIns.listPath);
				if (listPathF.exists()) {
					FileReader fileReader = new FileReader(loadIns.listPath);
					BufferedReader bufferedReader = new BufferedReader(fileReader);
					String appid = null;
					while ((appid = bufferedReader.readLine()) != null) {
						// Blank lines in the list file are skipped; if the list file does not
						// exist, nothing is exported.
						if (appid != null && !"".equals(appid)) {
							helper.exportApplication(appid, loadIns.appDir, loadIns.withData);
						}
					}
					bufferedReader.close();
					return;
				}
			} else if (loadIns.operation.equals("exportAllToFS")) {
				int pageNum = loadIns.pageNum;
				int pageSize = 100;
				response = helper.adminListApps(pageNum, pageSize, null, null);
				if (response.isResponse20x()) {
					// The total is read as a Long, as the JSON library returns integral numbers
					// that way.
					Long appCount = (Long) response.responseJSON.get("total");
					// Page count is rounded up: a total of 250 with 100 per page gives rem 50 and
					// ttlPgs 2 + 1 = 3.
					int rem = appCount.intValue() % pageSize;
					int ttlPgs = appCount.intValue() / pageSize;
					if(rem > 0){
						ttlPgs++;
					}
					// Starting at page 1 with 250 apps: after page 1, 100 < 250 continues; after
					// page 2, 200 < 250 continues; after page 3, 300 < 250 stops.
					do {
						loadIns.printToLog("INFO", "PROCESSING PAGE " + pageNum + " of " + ttlPgs);
						JSONArray apps = (JSONArray) response.responseJSON.get("apps");
						for (int i = 0; i < apps.size(); i++) {
							JSONObject tmpApp = (JSONObject) apps.get(i);
							LeapHelperResponse exportRes = helper.exportApplication((String) tmpApp.get("uid"), loadIns.appDir, loadIns.withData);
							if(!exportRes.isResponse20x()) {
								loadIns.printToLog("INFO", "FAILED TO EXPORT APPLICATION," + tmpApp.get("name") + "," + tmpApp.get("uid") + "," + tmpApp.get("owners") + "," + tmpApp.get("lastModified"));
							} else {
								loadIns.printToLog("INFO", "EXPORTED APPLICATION," + tmpApp.get("name") + "," + tmpApp.get("uid") + "," + tmpApp.get("owners") + "," + tmpApp.get("lastModified"));
							}
						}
						pageNum++;
						response = helper.adminListApps(pageNum, pageSize, null, null);
					} while ((pageSize * (pageNum - 1)) < appCount);
					return;
				}
			} else if (loadIns.operation.equals("import")) {
				File f = new File(loadIns.appDir);
				if (f.exists()) {
					// A path naming a nitro_s file is imported directly with tags; any other
					// existing path is walked by getLeapFile, which passes null tags.
					if (f.getName().endsWith("nitro_s")) {
						response = helper.importApplication(f, loadIns.deployApp, loadIns.withData,
								loadIns.removePrevIds, loadIns.tags);
					} else {
						loadIns.getLeapFile(helper, f, loadIns.deployApp, loadIns.withData, loadIns.operation,
								loadIns.appID);
					}
				} else {
					// Fallback resolves the path against the working directory, so relative -f
					// values work from wherever the tool is launched.
					String workingDir = System.getProperty("user.dir");
					f = new File(workingDir + "/" + loadIns.appDir);
					if (f.exists()) {
						if (f.getName().endsWith("nitro_s")) {
							response = helper.importApplication(f, loadIns.deployApp, loadIns.withData,
									loadIns.removePrevIds, loadIns.tags);
						} else {
							// appDir is updated so later uses see the resolved absolute path.
							loadIns.appDir = workingDir + "/" + loadIns.appDir;
							loadIns.getLeapFile(helper, f, loadIns.deployApp, loadIns.withData, loadIns.operation,
									loadIns.appID);
						}
					} else {
						loadIns.printToLog("INFO", "Invalid Directory: " + loadIns.appDir);
					}
				}
			} else if (loadIns.operation.equals("upgrade")) {
				File f = new File(loadIns.appDir);
				// A nitro_s file is upgraded under the -a id; an existing directory is walked,
				// upgrading each archive found with that same id.
				if (f.exists() && f.getName().endsWith("nitro_s")) {
					response = helper.upgradeApplication(f, loadIns.withData, loadIns.appID);
				} else if (f.exists()) {
					loadIns.getLeapFile(helper, f, loadIns.deployApp, loadIns.withData, loadIns.operation,
							loadIns.appID);
				} else {
					// In the working-directory fallback the path is always handed to getLeapFile,
					// whether it names a file or a directory.
					String workingDir = System.getProperty("user.dir");
					f = new File(workingDir + "/" + loadIns.appDir);
					if (f.exists()) {
						loadIns.appDir = workingDir + "/" + loadIns.appDir;
						loadIns.getLeapFile(helper, f, loadIns.deployApp, loadIns.withData, loadIns.operation,
								loadIns.appID);
					} else {
						loadIns.printToLog("INFO", "Invalid Directory: " + loadIns.appDir);
					}
				}
			} else if (loadIns.operation.equals("migrate")) {
				// With a list file every id in it is migrated and the method returns; without one,
				// the single -a id is migrated.
				if (loadIns.listPath != null && !loadIns.listPath.equals("")) {
					loadIns.printToLog("DEBUG", "MIGRATE OPERTAION...");
					File listPathF = new File(loadIns.listPath);
					if (listPathF.exists()) {
						loadIns.printToLog("DEBUG", "  Found file with app ids to migrate");
						FileReader fileReader = new FileReader(loadIns.listPath);
						BufferedReader bufferedReader = new BufferedReader(fileReader);
						String appid = null;

						while ((appid = bufferedReader.readLine()) != null) {
							if (appid != null && !"".equals(appid)) {
								loadIns.printToLog("DEBUG", "  Migrating app " + appid);
								loadIns.performMigration(helper, loadIns, appid);
								loadIns.printToLog("DEBUG", "  Success for " + appid);
							}
						}
						bufferedReader.close();
						return;
					}
				} else {
					loadIns.printToLog("DEBUG", "  Migrating app " + loadIns.appID);
					loadIns.performMigration(helper, loadIns, loadIns.appID);
					loadIns.printToLog("DEBUG", "  Success for " + loadIns.appID);
				}
			} else if (loadIns.operation.equals("exportToRTC")) {

			} else if (loadIns.operation.equals("importFromRTC")) {

			} else if (loadIns.operation.equals("delete")) {
				// Without a list file only the -a id is deleted, and nothing happens if that is
				// absent as well.
				if (loadIns.listPath == null) {
					if (loadIns.appID != null) {
						System.out.println("Deleting appid " + loadIns.appID);
						response = helper.deleteApplication(loadIns.appID);
					}
				} else {
					File listPathF = new File(loadIns.listPath);
					if (listPathF.exists()) {
						FileReader fileReader = new FileReader(loadIns.listPath);
						BufferedReader bufferedReader = new BufferedReader(fileReader);
						String appid = null;
						while ((appid = bufferedReader.readLine()) != null) {
							if (appid != null && !"".equals(appid)) {
								System.out.println("Deleting appid " + appid);
								response = helper.deleteApplication(appid);
							}
						}
						bufferedReader.close();
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every entry is checked to resolve inside destDirectory before anything is created or written
	 * for it.
	 */
	public static void unzip(String zipFilePath, String destDirectory) throws IOException {
		File destDir = new File(destDirectory);
		if (!destDir.exists()) {
			// mkdir creates only the last level, so the parent of destDirectory must already
			// exist.
			destDir.mkdir();
		}
		ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
		ZipEntry entry = zipIn.getNextEntry();
		// iterates over entries in the zip file
		while (entry != null) {
			// All parent folders of the entry are created, e.g. "forms/img" for "forms/img/a.png".
			int slashIdx = entry.getName().lastIndexOf("/");
			if (slashIdx != -1) {
				String dirName = entry.getName().substring(0, slashIdx);
				File dir = new File(destDirectory + File.separator + dirName);
				// The check comes before mkdirs so no directory is ever created outside the
				// destination.
				checkWithinDirectory(destDir, dir, entry.getName());
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}
			String filePath = destDirectory + File.separator + entry.getName();
			checkWithinDirectory(destDir, new File(filePath), entry.getName());
			if (!entry.isDirectory()) {
				// if the entry is a file, extracts it
				extractFile(zipIn, filePath);
			} else {
				// if the entry is a directory, make the directory
				File dir = new File(filePath);
				dir.mkdir();
			}
			// Closing the entry moves the stream past any unread bytes before the next entry is
			// fetched.
			zipIn.closeEntry();
			entry = zipIn.getNextEntry();
		}
		zipIn.close();
	}

	/**
	 * Compares canonical paths: with destination /tmp/x, entry ../y resolves to /tmp/y and is
	 * rejected, and /tmp/xy is rejected because the prefix includes a trailing separator.
	 */
	private static void checkWithinDirectory(File destDir, File target, String entryName) throws IOException {
		String basePath = destDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Zip entry is outside of the target directory: " + entryName);
		}
	}

	/**
	 * Extracts a zip entry (file entry)
	 */
	private static void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
		// ZipInputStream.read returns -1 at the end of the current entry, so only that entry's
		// bytes are written.
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
		byte[] bytesIn = new byte[BUFFER_SIZE];
		int read = 0;
		while ((read = zipIn.read(bytesIn)) != -1) {
			bos.write(bytesIn, 0, read);
		}
		bos.close();
	}

	/**
	 * The entry name is fileName with every occurrence of dir removed, so dir is expected to be
	 * the absolute root plus a separator.
	 */
	public static void addToZipFile(String fileName, String dir, ZipOutputStream zos)
			throws FileNotFoundException, IOException {

		File file = new File(fileName);
		FileInputStream fis = new FileInputStream(file);
		ZipEntry zipEntry = new ZipEntry(fileName.replace(dir, ""));
		zos.putNextEntry(zipEntry);

		byte[] bytes = new byte[1024];
		int length;
		// The loop ends only on -1, so a read of zero bytes just writes nothing and continues.
		while ((length = fis.read(bytes)) >= 0) {
			zos.write(bytes, 0, length);
		}

		zos.closeEntry();
		fis.close();
	}

	/**
	 * listFiles returns null for a plain file and an empty array for an empty directory, so both
	 * give false.
	 */
	public static boolean hasFiles(File f) {
		boolean result = false;
		File[] children = f.listFiles();
		if (children != null && children.length > 0) {
			result = true;
		}
		return result;
	}

	/**
	 * Recurses only into directories with children. A plain file has no listing, so hasFiles is
	 * false for it and it is added as an entry; an empty directory is skipped.
	 */
	public static void getFiles(File f, String pathToStrip, ZipOutputStream zos)
			throws FileNotFoundException, IOException {

		if (hasFiles(f)) {
			File[] children = f.listFiles();
			for (int i = 0; i < children.length; i++) {
				File sf = children[i];
				if (hasFiles(sf)) {
					getFiles(sf, pathToStrip, zos);
				} else if (sf.isFile()) {
					addToZipFile(sf.getAbsolutePath(), pathToStrip, zos);
				}
			}
		}
	}

}
