// Stand-in for the Leap server's service description builder: reads a service description XML file,
// <serviceDescription> with <id>, <name> and <description>.
package leaphost;

import com.ibm.form.nitro.service.services.IServiceDescription;
import com.ibm.form.nitro.service.services.IServiceDescriptionBuilder;
import com.ibm.form.nitro.service.services.ServiceException;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServiceDescriptionBuilder implements IServiceDescriptionBuilder {
	public IServiceDescription parse(Reader reader) throws ServiceException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader));
		} catch (Exception e) {
			throw new ServiceException("Cannot read the service description", e);
		}
		String id = text(doc, "id");
		String name = text(doc, "name");
		String description = text(doc, "description");
		return new IServiceDescription() {
			public String getId() {
				return id;
			}

			public String getName() {
				return name;
			}

			public String getDescription() {
				return description;
			}
		};
	}

	private static String text(Document doc, String tag) {
		NodeList nodes = doc.getDocumentElement().getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
