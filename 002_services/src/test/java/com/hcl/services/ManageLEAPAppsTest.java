/*
 * Runs the ManageLEAPApps command line against two LeapServer HTTP servers on loopback, each with
 * its own data folder in a temporary folder, and checks the files that the servers and the command
 * leave behind. run prepends the primary server's address and the admin credentials, so a test
 * that passes -ps or -p again expects the later value to win. archive builds .nitro_s zip files.
 * seed imports them through LeapHelperImpl directly, so the export, upgrade and delete tests start
 * from a known server state that does not depend on the command under test.
 */
package com.hcl.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hcl.leap.api.LeapHelper;
import com.hcl.leap.api.LeapHelperImpl;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import leapserver.LeapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs ManageLEAPApps.main against two stand-in Leap servers on free loopback ports. */
public class ManageLEAPAppsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer primary;
	private HttpServer secondary;
	private File primaryData;
	private File secondaryData;
	private File work;

	@Before
	public void setUp() throws IOException {
		primaryData = tmp.newFolder("primary");
		secondaryData = tmp.newFolder("secondary");
		work = tmp.newFolder("work");
		// Port 0 lets the system pick a free port; url reads back the one actually bound.
		primary = LeapServer.start(0, primaryData, "admin", "secret");
		secondary = LeapServer.start(0, secondaryData, "admin", "secret");
	}

	@After
	public void tearDown() {
		// A delay of 0 stops the server without waiting for exchanges still in progress.
		primary.stop(0);
		secondary.stop(0);
	}

	private static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Runs main against the primary server as admin and returns what it printed, errors included. */
	private String run(String... args) {
		List<String> all = new ArrayList<String>(Arrays.asList("-ps", url(primary), "-u", "admin", "-p", "secret"));
		all.addAll(Arrays.asList(args));
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush pushes each println into the buffer as it is written.
		System.setOut(new PrintStream(printed, true));
		// This has to follow setOut: System.out is by then the buffer's stream, so errors land in
		// the same text, interleaved in the order printed.
		System.setErr(System.out);
		try {
			ManageLEAPApps.main(all.toArray(new String[0]));
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	/**
	 * An archive dir/uid.nitro_s whose application.xml names the primary server, with a nested entry
	 * (no folder entries), an empty folder and the extra entries given.
	 */
	private File archive(File dir, String uid, String... entries) throws IOException {
		// The name uid.nitro_s matches the name the tests expect in the server data folders and in
		// the export folder.
		File file = new File(dir, uid + ".nitro_s");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("application.xml"));
			// The server attribute names the primary; the migrate test checks that the secondary's
			// copy names the secondary instead.
			zip.write(("<application uid=\"" + uid + "\" name=\"App " + uid + "\" server=\"" + url(primary) + "\"/>")
					.getBytes(StandardCharsets.UTF_8));
			List<String> names = new ArrayList<String>(Arrays.asList(entries));
			// These two entries always come first. No entries exist for forms/ or forms/img/, so
			// unpacking must create parent folders itself.
			names.add(0, "forms/img/a.png");
			names.add(1, "forms/empty/");
			for (String entry : names) {
				zip.putNextEntry(new ZipEntry(entry));
				// Each entry holds its own name as content, so archives that differ in their extra
				// entries also differ byte for byte, which the upgrade test relies on.
				zip.write(entry.getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	/** Puts applications on the primary server without going through main. */
	private void seed(String... uids) throws Exception {
		// Context forms-basic, SSL checks kept, and no SSLContext protocol, which LeapHelperImpl
		// reads only when SSL checks are off.
		LeapHelper helper = new LeapHelperImpl(url(primary), "forms-basic", false, null, "admin",
				"secret".toCharArray());
		// A new folder for each call, so archives with the same uid from an earlier seed are not
		// overwritten.
		File dir = tmp.newFolder();
		for (String uid : uids) {
			// Imported without deploy, data, id removal or tags.
			assertTrue(helper.importApplication(archive(dir, uid), false, false, false, null).isResponse20x());
		}
	}

	private File list(String... lines) throws IOException {
		File file = tmp.newFile();
		// Each line is written with a line separator, so an empty string becomes a blank line in
		// the list.
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return file;
	}

	@Test
	public void exportOneWritesTheArchive() throws Exception {
		seed("app1");
		run("-o", "exportOneToFS", "-a", "app1", "-f", work.getPath());
		assertArrayEquals(Files.readAllBytes(new File(primaryData, "app1.nitro_s").toPath()),
				Files.readAllBytes(new File(work, "app1.nitro_s").toPath()));
	}

	@Test
	public void exportOnePrintsTheErrorsForAnUnknownUidOrAWrongPassword() throws Exception {
		seed("app1");
		// For an unknown uid, both error lines are expected to carry the 404.
		String printed = run("-o", "exportOneToFS", "-a", "nope", "-f", work.getPath());
		assertTrue(printed, printed.contains("Error: Could not connect to server. (404"));
		assertTrue(printed, printed.contains("Error: Failed to export file. (404"));
		// The second -p overrides the "secret" that run put first; the 401 must leave no archive
		// in the folder.
		printed = run("-o", "exportOneToFS", "-a", "app1", "-f", work.getPath(), "-p", "wrong");
		assertTrue(printed, printed.contains("(401"));
		assertFalse(new File(work, "app1.nitro_s").exists());
	}

	@Test
	public void exportOneUsesTheCommunicationTypeToIgnoreSsl() throws Exception {
		// The primary speaks plain HTTP. An https address with -ignoreSSL reaches the SSLContext
		// lookup before any connection is made, and an unknown protocol fails that lookup with an
		// error that names it, so the output shows that -ct reached it.
		String printed = run("-o", "exportOneToFS", "-a", "app1", "-f", work.getPath(), "-ps",
				"https://127.0.0.1:" + primary.getAddress().getPort(), "-ignoreSSL", "-ct", "NoSuchProtocol");
		assertTrue(printed, printed.contains("NoSuchProtocol"));
	}

	@Test
	public void exportAllExportsEveryPageToTheFolder() throws Exception {
		// %03d gives app000 to app100. The exact count of 101 fails if paging stops early or
		// anything else is written into the folder.
		String[] uids = new String[101];
		for (int i = 0; i < uids.length; i++) {
			uids[i] = String.format("app%03d", i);
		}
		seed(uids);
		run("-o", "exportAllToFS", "-f", work.getPath());
		assertEquals(101, work.list().length);
	}

	@Test
	public void exportListExportsEachUidSkippingBlankLines() throws Exception {
		seed("app1", "app2", "app3");
		// app2 is absent from the list and the blank line must be skipped, so only two archives
		// are expected.
		run("-o", "exportListToFS", "-listPath", list("app1", "", "app3").getPath(), "-f", work.getPath());
		// TreeSets compare the names without depending on the order File.list returns.
		assertEquals(new TreeSet<String>(Arrays.asList("app1.nitro_s", "app3.nitro_s")),
				new TreeSet<String>(Arrays.asList(work.list())));
	}

	@Test
	public void importAFileWithItsTags() throws Exception {
		File file = archive(tmp.newFolder(), "app1");
		run("-o", "import", "-f", file.getPath(), "-t", "blue,green", "-deploy", "-data", "-removePrevIds");
		assertArrayEquals(Files.readAllBytes(file.toPath()),
				Files.readAllBytes(new File(primaryData, "app1.nitro_s").toPath()));
		// The tags are looked for as the comma-joined -t value in the properties file the server
		// keeps beside the archive.
		assertTrue(new String(Files.readAllBytes(new File(primaryData, "app1.properties").toPath()),
				StandardCharsets.ISO_8859_1).contains("tags=blue,green"));
	}

	@Test
	public void importAFolderWalksItAndWritesTheDebugLog() throws Exception {
		archive(work, "app1");
		File sub = new File(work, "sub");
		sub.mkdir();
		// One archive sits in a subfolder, so a walk that does not recurse misses app2.
		archive(sub, "app2");
		run("-o", "import", "-f", work.getPath(), "-debug");
		assertTrue(new File(primaryData, "app1.nitro_s").exists());
		assertTrue(new File(primaryData, "app2.nitro_s").exists());
		assertTrue(new File(work, "debug.log").exists());
	}

	@Test
	public void upgradeReplacesTheArchive() throws Exception {
		seed("app1");
		// Both newer archives keep uid app1 but differ by one extra entry, so the byte comparison
		// shows which one the server holds.
		File newer = archive(tmp.newFolder(), "app1", "forms/a.xml");
		run("-o", "upgrade", "-a", "app1", "-f", newer.getPath());
		assertArrayEquals(Files.readAllBytes(newer.toPath()),
				Files.readAllBytes(new File(primaryData, "app1.nitro_s").toPath()));
		File newest = archive(tmp.newFolder(), "app1", "forms/b.xml");
		// Here -f names a folder whose only file is the newest archive, rather than the archive
		// itself.
		run("-o", "upgrade", "-a", "app1", "-f", newest.getParentFile().getAbsolutePath());
		assertArrayEquals(Files.readAllBytes(newest.toPath()),
				Files.readAllBytes(new File(primaryData, "app1.nitro_s").toPath()));
	}

	@Test
	public void migrateImportsThenUpgradesOnTheSecondaryServer() throws Exception {
		seed("app1");
		// The application.xml of the copy on the secondary must name the secondary, while the
		// seeded one named the primary.
		run("-o", "migrate", "-a", "app1", "-ss", url(secondary), "-f", work.getPath());
		try (ZipFile zip = new ZipFile(new File(secondaryData, "app1.nitro_s"))) {
			// The \A delimiter makes the first token the whole stream.
			String xml = new Scanner(zip.getInputStream(zip.getEntry("application.xml")), "UTF-8").useDelimiter("\\A")
					.next();
			assertTrue(xml, xml.contains("server=\"" + url(secondary) + "\""));
		}
		// app1 now exists on the secondary, so this second migrate is expected to report an
		// upgrade.
		String printed = run("-o", "migrate", "-listPath", list("app1").getPath(), "-ss", url(secondary), "-f",
				work.getPath());
		assertTrue(printed, printed.contains("Upgrade Successful - app1"));
	}

	@Test
	public void migrateUsesTheSecondaryContext() throws Exception {
		seed("app1");
		// Every request under the default context on the secondary gets a 500, so the archive can
		// only arrive through the "other" context given by -ss_c.
		secondary.createContext("/forms-basic/", ex -> {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		run("-o", "migrate", "-a", "app1", "-ss", url(secondary), "-ss_c", "other", "-f", work.getPath());
		assertTrue(new File(secondaryData, "app1.nitro_s").exists());
	}

	@Test
	public void deleteByUidOrByList() throws Exception {
		seed("app1", "app2", "app3");
		// One app is deleted by uid and two by a list with a blank line; the data folder must end
		// up with no files at all.
		run("-o", "delete", "-a", "app1");
		run("-o", "delete", "-listPath", list("app2", "", "app3").getPath());
		assertEquals(0, primaryData.list().length);
	}

	@Test
	public void unzipRefusesAnEntryOutsideItsFolder() throws Exception {
		// The extra entry's path climbs one level above the folder it is unpacked into, which from
		// work/evil is work itself.
		File evil = archive(tmp.newFolder(), "evil", "../outside.txt");
		try {
			ManageLEAPApps.unzip(evil.getPath(), new File(work, "evil").getPath());
			// fail throws an AssertionError, which the catch below does not take, so the test
			// fails if unzip returns normally.
			fail("unpacked an entry outside its folder");
		} catch (IOException e) {
			assertFalse(new File(work, "outside.txt").exists());
		}
	}
}
