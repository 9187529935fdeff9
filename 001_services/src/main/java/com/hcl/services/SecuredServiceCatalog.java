/*
 * Builds the list of form service descriptions a user may see, from a catalog directory found
 * beside the first configured extension directory. loadDescriptions reads whitelist.xml there and
 * decides, for each listed service, whether the user is named directly or belongs to a named
 * group. Group membership is checked through getGroupFromVMM, which needs the member manager and
 * user model to be set first. The matching XML file paths are gathered and each is parsed through
 * a description builder. getServiceDescriptions lets the group/user check decide and then filters,
 * while getServiceDescription ignores the check and searches by id; each call rereads the
 * whitelist and service files.
 */
package com.hcl.services;

import com.hcl.services.util.PropertiesLoader;
import com.ibm.form.nitro.service.model.IGroup;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.IUserModel;
import com.ibm.form.nitro.service.model.members.IExternalGroup;
import com.ibm.form.nitro.service.model.members.IExternalMemberProperty;
import com.ibm.form.nitro.service.model.members.IExternalMemberType;
import com.ibm.form.nitro.service.model.members.IMemberManager;
import com.ibm.form.nitro.service.services.AbstractServiceCatalog;
import com.ibm.form.nitro.service.services.IServiceCatalog;
import com.ibm.form.nitro.service.services.IServiceDescription;
import com.ibm.form.nitro.service.services.IServiceDescriptionBuilder;
import com.ibm.form.nitro.service.services.IServiceDescriptionBuilderFactory;
import com.ibm.form.nitro.service.services.IServiceManager;
import com.ibm.form.nitro.service.services.ServiceException;
import com.ibm.form.platform.service.common.util.EnvUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SecuredServiceCatalog extends AbstractServiceCatalog implements IServiceCatalog
{
	/**
	 * Set through the setter and handed to loadDescriptions by both public lookups, so it must be
	 * set before either of them is called.
	 */
	private IServiceDescriptionBuilderFactory mServiceDescriptionBuilderFactory;
	private static Logger sLog = Logger.getLogger(SecuredServiceCatalog.class.getName());
	/**
	 * Read only by getGroupFromVMM, to resolve whitelist group names to external group records.
	 */
	private IMemberManager mMemberManager;
	private IUserModel mUserModel;
	public SecuredServiceCatalog()
	{
	}

	/**
	 * Returns the same id string as SecuredServiceCatalogGroup.getGroupId.
	 */
	public String getGroupId()
	{
	    return "com.ibm.form.examples.services.SecuredServiceCatalogGroup.id";
	}
	
	public void setServiceDescriptionBuilderFactory(IServiceDescriptionBuilderFactory pServiceDescriptionBuilderFactory)
	{
		this.mServiceDescriptionBuilderFactory = pServiceDescriptionBuilderFactory;
	}
	
	/**
	 * Any configuration, parse or I/O failure is logged at WARNING and yields null rather than an
	 * exception.
	 */
	private Document getDOMFromResource(InputStream is)
	{
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		Document xmlDocument = null;
		try {
			// no external entities are resolved while reading the whitelist
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = builderFactory.newDocumentBuilder();
			xmlDocument = builder.parse(is);
		} catch (ParserConfigurationException e) {
			sLog.log(Level.WARNING, "Failed to create document builder..." + e);
		} catch (SAXException e) {
			sLog.log(Level.WARNING, "Failed parse the whitelist..." + e);
		} catch (IOException e) {
			sLog.log(Level.WARNING, "IO Exception parsing the whitelist..." + e);
		}
		return xmlDocument;
	}
	/**
	 * Returns descriptions in whitelist order, with a subdirectory's files in the order listFiles
	 * gives them. Returns an empty list when the "extensions" framework property is absent. Errors
	 * finding or reading the whitelist are logged and keep the file list gathered so far, but a
	 * failure reading or parsing a service file aborts the whole load. When designTime is false
	 * the checks still run, but their outcome is overridden.
	 */
	public Collection<IServiceDescription> loadDescriptions(IServiceDescriptionBuilderFactory pServiceDescriptionBuilderFactory, IUser theUser, boolean designTime)
	{
		Collection<IServiceDescription> serviceDescriptions = new ArrayList<IServiceDescription>();

			String extensionDirs;		
			
			try
			{
				sLog.log(Level.FINEST,"Loading Custom Secured service files...");
				sLog.log(Level.FINEST,"User: " + theUser.getDisplayName() + " " + theUser.getLoginId());
				PropertiesLoader p = new PropertiesLoader();	
				Properties prop = p.getProperties();
	     	
				extensionDirs = EnvUtils.getFrameworkProperty("extensions", null);
				// Falls back to "SecuredServices" when the property is not set.
				String catalogDir = prop.getProperty("hcl.services.secureservices.catalogDirectoryName", "SecuredServices");
				File catalogFile = null;
				if (extensionDirs != null)
				{
					// the catalog lives beside the first extension directory
					StringTokenizer e = new StringTokenizer(extensionDirs, ",");
					// Example: extensions "/opt/app/ext1,/opt/app/ext2" with the default name
					// gives "/opt/app/SecuredServices"; later entries are ignored.
					String extensionDir = e.nextToken();
					File extensionFile = new File(extensionDir);
					File extensionParentFile = extensionFile.getParentFile();
					catalogFile = new File(extensionParentFile, catalogDir);
				}
				else
				{
					sLog.log(Level.WARNING, "Could not find extension directory...");
					return serviceDescriptions;
				}
				IServiceDescriptionBuilder descriptionBuilder = pServiceDescriptionBuilderFactory.newDescriptionBuilder();
				ArrayList<String> files = new ArrayList<String>();
				try
				{
					File whitelist = new File(catalogFile.getCanonicalPath()+"/whitelist.xml");
					sLog.log(Level.FINEST,"Loading config file at ..." + whitelist.getAbsolutePath());
					XPath xPath =  XPathFactory.newInstance().newXPath();

					Document whiteListDoc = getDOMFromResource(new FileInputStream(whitelist));
					String expression = "/whitelist/services/service";
					
					sLog.log(Level.FINEST,"XPath expression..." + expression);
				    // Each selected service element names a file or subdirectory and lists the
				    // groups and users allowed to see it.
				    NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(whiteListDoc, XPathConstants.NODESET);
				    if (nodeList.getLength() == 0)
				    {
				    	sLog.log(Level.FINEST,"No Nodes found from expression...");
				    }
				    else
				    {
				    	sLog.log(Level.FINEST,nodeList.getLength() + " Nodes found...");
				    }

				    for (int i=0; i < nodeList.getLength(); i++)
				    {
				    	Node node = nodeList.item(i);
				    	// Reset for each service element; the first matching group or user sets
				    	// it.
				    	boolean hasAccess = false;
				    	String serviceName =null;
				    	NodeList serviceNodes = node.getChildNodes();
				    	for (int j =0; j < serviceNodes.getLength(); j++)
				    	{
					    	
				    		Node tmpNode = serviceNodes.item(j);
				    		String nodeName = tmpNode.getNodeName();
				    		if (tmpNode.getNodeType() == Node.ELEMENT_NODE)
				    		{
				    			sLog.log(Level.FINEST,"Node name " + nodeName);
				    			if (nodeName.equals("serviceName"))
						    	{
				    				// If a service element has several serviceName children, the
				    				// last one wins.
				    				serviceName = tmpNode.getTextContent();
				    				sLog.log(Level.FINEST,"Service Name " + serviceName);
						    	}
				    			else if(nodeName.equals("groups"))
						    	{
				    				NodeList grpNodes = tmpNode.getChildNodes();
				    				
				    				// The !hasAccess guard stops group lookups once access is
				    				// granted, including by an earlier users element; the inner
				    				// break only leaves the member loop.
				    				for (int g=0;g < grpNodes.getLength() && !hasAccess;g++)
				    				{
				    					Node tmpGrpNode = grpNodes.item(g);
				    					if (tmpGrpNode.getNodeType() == Node.ELEMENT_NODE)
				    					{
				    						if (tmpGrpNode.getNodeName().equals("group"))
				    						{
				    							String groupName = tmpGrpNode.getTextContent();
				    							sLog.log(Level.FINEST,"Found group... " + groupName + "...checking for user...");
				    							if (!groupName.equals(""))
				    							{
					    			    			// A null result, meaning the member manager does not
					    			    			// know the group, just grants nothing through this
					    			    			// entry.
					    			    			IGroup vmm_group = getGroupFromVMM(groupName);
					    			    			if (vmm_group != null)
				    			    				{
				    			    					 List<IUser> usersInGrp = vmm_group.getUsersInGroup();
				    			    					 Iterator<IUser> usrIter = usersInGrp.iterator();    			    					 
				    			    					 while(usrIter.hasNext())
				    			    					 {		    			    					 
						    			    				 IUser tmpUser = usrIter.next();
						    			    				 sLog.log(Level.FINEST,"Evaluating user...LoginID="+ tmpUser.getLoginId()+", CurrUserID="+theUser.getLoginId());
						    			    				 if (tmpUser.getLoginId().equals(theUser.getLoginId()))
						    			    				 {
						    			    					 sLog.log(Level.FINEST,"User found in group... " + groupName);
						    			    					  hasAccess = true;
						    			    					  break;
						    			    				  }
						    			    			 }	
				    			    				  }
				    							}
				    						
				    						}
				    					}
				    				}
				    			}
				    			else if (nodeName.equals("users"))
				    			{
				    				NodeList usrNodes = tmpNode.getChildNodes();
				    				// This loop has no !hasAccess guard; the break ends it at the
				    				// first matching user element.
				    				for (int g=0;g < usrNodes.getLength();g++)
				    				{
				    					Node tmpUserNode = usrNodes.item(g);
				    					if(tmpUserNode.getNodeType() == Node.ELEMENT_NODE)
				    					{
				    						if (tmpUserNode.getNodeName().equals("user"))
				    						{
				    							String tmpUser = tmpUserNode.getTextContent();
				    							// getTextContent is compared as is, so whitespace
				    							// around the login id inside the element prevents a
				    							// match.
				    							if (tmpUser.equals(theUser.getLoginId()))
				    							{
				    								hasAccess = true;
				    								break;
				    							}
				    						}
				    					}
				    				}
				    			}
				    		}
				    		
				    	}
				    	if (designTime)
				    	{
				    		// at design time the group/user check decides; otherwise every listed service is available
				    	}
				    	else
				    	{
				    		hasAccess = true;
				    	}
				    	if (hasAccess)
			    		{
			    			// A name containing ".xml" anywhere is a single file relative to the
			    			// catalog directory; any other name is treated as a subdirectory.
			    			if (serviceName.contains(".xml")){
			    				sLog.log(Level.FINEST,"Adding " + serviceName + " to the user's service dialog...");
			    				files.add(serviceName);
			    			}
			    			else
			    			{
			    				sLog.log(Level.FINEST,"Found Group(" + serviceName + ")...need to get sub files at (" + catalogDir +serviceName +")");
			    			    // Example: serviceName "hr" holding hr/a.xml and hr/b.txt adds
			    			    // only "hr/a.xml"; deeper directories are not searched, and a
			    			    // missing directory adds nothing.
			    			    File subDir = new File(catalogFile+"/"+serviceName);
			    			    if(subDir .isDirectory()){
			    			    	File[] subFiles = subDir.listFiles();
			    			        for(int f=0;f<subFiles.length;f++){
			    			            File tempFile = subFiles[f];
			    			            String tempName = tempFile.getName();
			    			            if(tempName.endsWith(".xml")){
			    			                 files.add(serviceName+"/"+tempName);
			    			            }
			    			        }
			    			     }
			    			}
			    		}
				    }
				}
				catch (XPathExpressionException e)
				{
					sLog.log(Level.WARNING, "Error with the XPath expression..." + e);
				}
				catch(FileNotFoundException e)
				{
					sLog.log(Level.WARNING, "File not found..." + e);
				}
				catch (IOException e)
				{
					sLog.log(Level.WARNING, "IO Exception..." + e);				
				}
			    // Each collected path is resolved against the catalog's canonical path and parsed
			    // by the one shared builder.
			    for (int f=0;f<files.size();f++)
			    { 
				    File serviceFile = new File(catalogFile.getCanonicalPath()+"/"+files.get(f));
					sLog.log(Level.FINEST,"Loading file... " + serviceFile.getAbsolutePath() );
					FileInputStream is = new FileInputStream(serviceFile);
	
					if (is != null)
					{
						try
						{
							serviceDescriptions.add(descriptionBuilder.parse(new InputStreamReader(is)));
						}
						finally
						{
							// Closes the stream even when parsing throws, before the exception
							// propagates.
							is.close();
						}
					}
			    }
				return serviceDescriptions;		
				}
			catch (ServiceException ex)
		      {
		        // Both checked failures become unchecked, so callers get an exception rather than
		        // a partial result.
		        throw new RuntimeException(ex);
		      } catch (IOException ex) {
		        throw new RuntimeException(ex);
		      }
 	}
	
	public Collection<IServiceDescription> getServiceDescriptions(IServiceManager pManager, IOrg pOrg, IUser pUser,
			String pFilterCatalog, String pFilterStatus, String pFilterText, boolean pFilterIncludesDesc,
			Locale pFilterLocale)
	{
			// true makes the whitelist group/user checks decide which services appear.
			Collection<IServiceDescription> services =  loadDescriptions(this.mServiceDescriptionBuilderFactory, pUser, true);
			
			filterServiceDescriptions(pManager, services, pFilterStatus, pFilterText, pFilterIncludesDesc, pFilterLocale);
	    
			// Callers get a read-only view of a collection built anew on each call.
			return Collections.unmodifiableCollection(services);
		}
	
	public IServiceDescription getServiceDescription(IServiceManager pManager, IOrg pOrg, IUser pUser, String pServiceDescriptionId)
	{

		// false loads every whitelisted service regardless of the user; the first with a matching
		// id is returned, or null if none matches.
		for (IServiceDescription description : loadDescriptions(mServiceDescriptionBuilderFactory,pUser,false)) {
	    	       if (description.getId().equals(pServiceDescriptionId)) {
	    	     	  return description;
	    	       }
	    }
		return null;
	}
	
	/**
	 * Asks the member manager for the group with only its id property, then fetches that id's
	 * group from the user model so its members can be listed. Returns null when the member manager
	 * finds no such group.
	 */
	private IGroup getGroupFromVMM(String groupName)
	  {
	   sLog.log(Level.FINEST,"DEBUG - GetGroupFromVMM...group="+groupName);
	    Set<String> groupProps = new HashSet<String>();
	    String groupIdPropName = this.mMemberManager.getSpecificPropertyId(IExternalMemberType.GROUP, IExternalMemberProperty.id);
	    groupProps.add(groupIdPropName);
	    IExternalGroup extGroup = this.mMemberManager.getGroupByIdentifier(groupName, groupProps);
	    if (extGroup != null) {
	    	sLog.log(Level.FINEST,"DEBUG - GetGroupFromVMM...found group in VMM...");
	    	String loginName = extGroup.getProperty(IExternalMemberProperty.id);
	    
	    	// The id property read back from the external group, not the whitelist name, is what
	    	// the user model is queried with.
	    	return this.mUserModel.getGroupByName("1", loginName, true);
	    }
	    sLog.log(Level.FINEST,"DEBUG - GetGroupFromVMM...could not find group in VMM..."); 

	    return null;
	  }
	
	public void setMemberManager(IMemberManager pMemberManager)
	{
	    this.mMemberManager = pMemberManager;
	}

	public void setUserModel(IUserModel pUserModel)
	{
		this.mUserModel = pUserModel;
	}
}
