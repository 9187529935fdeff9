/*
 * Supplies the display name of the secured service catalog group by reading whitelist.xml from the
 * same catalog directory that SecuredServiceCatalog uses. getGroupName picks the groupName element
 * whose lang attribute matches the request's language. When none matches, it falls back to the
 * first groupName element.
 */
package com.hcl.services;

import com.hcl.services.util.PropertiesLoader;
import com.ibm.form.nitro.service.services.IServiceCatalogGroup;
import com.ibm.form.platform.service.common.util.EnvUtils;
import com.ibm.form.platform.service.framework.i18n.LocaleUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SecuredServiceCatalogGroup implements IServiceCatalogGroup
{
	/**
	 * Uses SecuredServiceCatalog's name, so both classes log through one logger.
	 */
	private static Logger sLog = Logger.getLogger(SecuredServiceCatalog.class.getName());
	public String getGroupId()
	{
		// The same id string as SecuredServiceCatalog.getGroupId.
		return "com.ibm.form.examples.services.SecuredServiceCatalogGroup.id";
	}
	/**
	 * Returns "Default Group Name" when the "extensions" framework property is absent. If reading
	 * or evaluating the whitelist fails, the warning is logged and groupName keeps the last value
	 * it held.
	 */
	public String getGroupName()
	{
		String extensionDirs = EnvUtils.getFrameworkProperty("extensions", null);
		PropertiesLoader p = new PropertiesLoader();
		Properties prop = p.getProperties();
		
		String catalogDir = prop.getProperty("hcl.services.secureservices.catalogDirectoryName", "SecuredServices");		
		File catalogFile = null;
		String groupName = "Default Group Name";
		if (extensionDirs != null)
		{
			// the catalog lives beside the first extension directory
			StringTokenizer e = new StringTokenizer(extensionDirs, ",");
			if (e.hasMoreElements())
			{
				String extensionDir = e.nextToken();
				File extensionFile = new File(extensionDir);
				File extensionParentFile = extensionFile.getParentFile();
				catalogFile = new File(extensionParentFile, catalogDir);
			}
		}
		else
		{
			return groupName;
		}
		try
		{
			File whitelist = new File(catalogFile.getCanonicalPath()+"/whitelist.xml");
			sLog.log(Level.FINEST,"Loading config file at ..." + whitelist.getAbsolutePath());
			XPath xPath =  XPathFactory.newInstance().newXPath();
			final Locale requestLocale = LocaleUtils.getRequestLocale();
			Document whiteListDoc = getDOMFromResource(new FileInputStream(whitelist));
			sLog.log(Level.FINEST,"Current locale is ..." + requestLocale.getLanguage());
		   // the request language is bound as a variable, not pasted into the expression
		   xPath.setXPathVariableResolver(new XPathVariableResolver()
		   {
			   public Object resolveVariable(QName variableName)
			   {
				   // Every variable name resolves to the language, which covers the expression's
				   // single variable $lang.
				   return requestLocale.getLanguage();
			   }
		   });
		   // Example: a request locale of fr_CA gives language "fr", which selects groupName
		   // elements with lang="fr".
		   String expression = "/whitelist/groupName[@lang=$lang]";
		   sLog.log(Level.FINEST,"expression result..." + expression);
		   sLog.log(Level.FINEST,"evaluating expression.../whitelist/groupName[@lang='"+requestLocale.getLanguage()+"']");
			 
		   // The string value of a node-set is the text of its first node, or "" when nothing
		   // matches.
		   groupName = xPath.compile(expression).evaluate(whiteListDoc);
		  
		   // An element that matches but is empty also gives "", and that case falls back too.
		   if (groupName.equals(""))
		   {
			  sLog.log(Level.FINEST,"no element with lang defined so defaulting to blank...");
			  expression = "/whitelist/groupName";
			  // Without a predicate this takes the first groupName in document order, whatever its
			  // lang.
			  groupName = xPath.compile(expression).evaluate(whiteListDoc);
			   
		   }
		   
		}
		catch (XPathExpressionException e)
		{
			sLog.log(Level.WARNING, "IOException..." +e);	
		}
		catch (IOException e)
		{
			sLog.log(Level.WARNING, "IOException..." +e);			
		}	
		return groupName;
	}
	
	/**
	 * Parses the whitelist stream into a DOM, logging any failure and returning null instead of
	 * throwing.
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
}
