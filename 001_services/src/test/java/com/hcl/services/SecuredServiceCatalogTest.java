/*
 * Checks the secured service catalog extension as HostRunner loads it, with a MemberDirectory read
 * from a members properties file, by asking which service ids each login is given. setUp points
 * the JVM-wide "extensions" property at leap/extensions before building the catalog, so tests that
 * later repoint it do not leak into the next test. The group-name test changes the default locale,
 * and tearDown puts it back. ids lists descriptions with every filter null or false, so a result
 * depends only on the user.
 */
package com.hcl.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.form.nitro.service.services.IServiceCatalog;
import com.ibm.form.nitro.service.services.IServiceCatalogGroup;
import com.ibm.form.nitro.service.services.IServiceDescription;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.ServiceLoader;
import java.util.Set;

import leaphost.HostRunner;
import leaphost.MemberDirectory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the catalog as the stand-in host loads it, on the sample folder leap/. */
public class SecuredServiceCatalogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Captured when JUnit creates the instance for each test, so tearDown restores the locale that
	 * was in force before that test.
	 */
	private final Locale locale = Locale.getDefault();
	private IServiceCatalog catalog;

	@Before
	public void setUp() throws Exception {
		// System properties are shared by the whole JVM; resetting it here undoes the empty
		// folders set by the last two tests.
		System.setProperty("extensions", "leap/extensions");
		// Relative to the working directory, so the tests expect to run from the module folder.
		catalog = HostRunner.catalog(new MemberDirectory(new File("../stubs/leap-host/members.properties")));
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	/**
	 * A set, so neither the order nor duplicates of the returned descriptions affect the
	 * assertions.
	 */
	private Set<String> ids(IServiceCatalog c, String login) {
		Set<String> ids = new HashSet<String>();
		for (IServiceDescription d : c.getServiceDescriptions(null, null, MemberDirectory.user(login), null, null,
				null, false, Locale.ENGLISH)) {
			ids.add(d.getId());
		}
		return ids;
	}

	private static Set<String> set(String... ids) {
		return new HashSet<String>(Arrays.asList(ids));
	}

	@Test
	public void designTimeListsTheServicesOfTheUsersGroupsAndOfTheUsersList() {
		assertEquals(set("weather", "budget", "invoices"), ids(catalog, "carol"));
		assertEquals(set("payroll"), ids(catalog, "bob"));
	}

	@Test
	public void userInNoGroupOrInAGroupUnknownToTheDirectorySeesNothing() throws Exception {
		// dave is in no group of the sample directory.
		assertTrue(ids(catalog, "dave").isEmpty());
		// This directory's only group is finance, holding carol, so any group the catalog lists
		// for alice is unknown to it.
		File members = tmp.newFile("members.properties");
		Files.write(members.toPath(), "finance=carol\n".getBytes(StandardCharsets.UTF_8));
		assertTrue(ids(HostRunner.catalog(new MemberDirectory(members)), "alice").isEmpty());
	}

	@Test
	public void runTimeFindsEveryListedServiceByIdAndNullForAnUnknownOne() {
		// The lookup by id ignores the user: dave lists nothing above, yet each listed id is still
		// found for him.
		for (String id : set("weather", "payroll", "budget", "invoices")) {
			assertEquals(id, catalog.getServiceDescription(null, null, MemberDirectory.user("dave"), id).getId());
		}
		assertNull(catalog.getServiceDescription(null, null, MemberDirectory.user("carol"), "nope"));
	}

	@Test
	public void groupNameIsTheRequestLanguagesElseTheFirstElseTheDefault() throws Exception {
		// The first group implementation registered with ServiceLoader; the same instance answers
		// all three times, so the name is worked out again at each call.
		IServiceCatalogGroup group = ServiceLoader.load(IServiceCatalogGroup.class).iterator().next();
		Locale.setDefault(Locale.GERMAN);
		assertEquals("Gesicherte Dienste", group.getGroupName());
		// With no French name, the expected answer is the first name.
		Locale.setDefault(Locale.FRENCH);
		assertEquals("Secured Services", group.getGroupName());
		// An empty extensions folder holds no whitelist, which leaves only the built-in default
		// name.
		System.setProperty("extensions", tmp.newFolder("extensions").getPath());
		assertEquals("Default Group Name", group.getGroupName());
	}

	@Test
	public void catalogFolderDefaultsToSecuredServicesWithoutTheProperty() throws Exception {
		System.setProperty("extensions", tmp.newFolder("extensions").getPath());
		// whitelist.xml goes in a SecuredServices folder beside the extensions folder, not inside
		// it.
		File whitelist = new File(tmp.newFolder("SecuredServices"), "whitelist.xml");
		Files.write(whitelist.toPath(), "<whitelist><groupName>Plain</groupName></whitelist>".getBytes("UTF-8"));
		assertEquals("Plain", new SecuredServiceCatalogGroup().getGroupName());
	}
}
