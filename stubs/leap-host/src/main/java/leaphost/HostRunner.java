// Stand-in for the Leap server's part in running the catalog extension: finds the registered group and
// catalog, hands the catalog the host's services and calls them for one user.
package leaphost;

import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.services.IServiceCatalog;
import com.ibm.form.nitro.service.services.IServiceCatalogGroup;
import com.ibm.form.nitro.service.services.IServiceDescription;
import com.ibm.form.nitro.service.services.IServiceDescriptionBuilderFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.ServiceLoader;

public class HostRunner {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: java -Dextensions=DIR leaphost.HostRunner MEMBERS_FILE LOGIN_ID [SERVICE_ID]");
			System.exit(1);
		}
		IServiceCatalogGroup group = ServiceLoader.load(IServiceCatalogGroup.class).iterator().next();
		System.out.println("Group: " + group.getGroupId() + " - " + group.getGroupName());
		IServiceCatalog catalog = catalog(new MemberDirectory(new File(args[0])));
		IUser user = MemberDirectory.user(args[1]);
		for (IServiceDescription d : catalog.getServiceDescriptions(null, null, user, null, null, null, false,
				Locale.getDefault())) {
			System.out.println("Service: " + d.getId() + " - " + d.getName());
		}
		if (args.length > 2) {
			IServiceDescription d = catalog.getServiceDescription(null, null, user, args[2]);
			System.out.println("Found " + args[2] + ": " + (d == null ? "none" : d.getName()));
		}
	}

	/** The registered catalog, given the host's services through its one-argument setters. */
	public static IServiceCatalog catalog(MemberDirectory directory) throws Exception {
		IServiceDescriptionBuilderFactory factory = ServiceDescriptionBuilder::new;
		Object[] services = { factory, directory };
		IServiceCatalog catalog = ServiceLoader.load(IServiceCatalog.class).iterator().next();
		for (Method m : catalog.getClass().getMethods()) {
			for (Object service : services) {
				if (m.getName().startsWith("set") && m.getParameterCount() == 1
						&& m.getParameterTypes()[0].isInstance(service)) {
					m.invoke(catalog, service);
				}
			}
		}
		return catalog;
	}
}
