// Stand-in for the Leap server's member directory (IMemberManager and IUserModel): the groups and
// their users come from a properties file, one line a group: group=login,login
package leaphost;

import com.ibm.form.nitro.service.model.IGroup;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.IUserModel;
import com.ibm.form.nitro.service.model.members.IExternalGroup;
import com.ibm.form.nitro.service.model.members.IExternalMemberProperty;
import com.ibm.form.nitro.service.model.members.IExternalMemberType;
import com.ibm.form.nitro.service.model.members.IMemberManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class MemberDirectory implements IMemberManager, IUserModel {
	private final Properties groups = new Properties();

	public MemberDirectory(File file) throws IOException {
		try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
			groups.load(in);
		}
	}

	public String getSpecificPropertyId(IExternalMemberType type, IExternalMemberProperty property) {
		return property.name();
	}

	/** The directory's group of that name, whose id is its name; null when there is none. */
	public IExternalGroup getGroupByIdentifier(String identifier, Set<String> properties) {
		if (!groups.containsKey(identifier)) {
			return null;
		}
		return property -> identifier;
	}

	public IGroup getGroupByName(String orgId, String groupName, boolean withUsers) {
		String logins = groups.getProperty(groupName);
		if (logins == null) {
			return null;
		}
		List<IUser> users = new ArrayList<IUser>();
		for (String login : logins.split(",")) {
			if (!login.trim().isEmpty()) {
				users.add(user(login.trim()));
			}
		}
		return () -> users;
	}

	/** A user of this directory; the display name is the login id. */
	public static IUser user(String loginId) {
		return new IUser() {
			public String getLoginId() {
				return loginId;
			}

			public String getDisplayName() {
				return loginId;
			}
		};
	}
}
