/*
 * The server's configuration, read from the XML file named by its path. The file holds one <config>
 * root element whose child elements are the settings: the element name is the key and its trimmed
 * text the value (<hms-db-user>hms</hms-db-user>). Only direct children of <config> count. A
 * missing, unreadable or malformed file fails with ConfigurationException. The database password
 * is stored base64-encoded (the configuration tools write it so) and is read back decoded; a value
 * that is no base64 encoding is taken as it is. Values set afterwards stay in memory as given; the
 * file is not rewritten.
 */
package com.vmware.hms.cfg;

import com.vmware.jvsl.util.StringUtil;

import java.io.File;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HmsConfigService extends ConfigService {

   static final String ROOT_ELEMENT = "config";

   static final String DB_PASSWORD = "hms-db-password";

   public HmsConfigService(final String configFilePath) throws ConfigurationException {
      super(load(configFilePath));
   }

   private static Properties load(final String configFilePath) throws ConfigurationException {
      if (configFilePath == null) {
         throw new ConfigurationException("No configuration file given.");
      }
      final File file = new File(configFilePath);
      if (!file.isFile()) {
         throw new ConfigurationException("Configuration file not found: " + file.getAbsolutePath());
      }
      final Document doc;
      try {
         final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         factory.setXIncludeAware(false);
         factory.setExpandEntityReferences(false);
         final DocumentBuilder builder = factory.newDocumentBuilder();
         doc = builder.parse(file);
      } catch (Exception e) {
         throw new ConfigurationException("Unable to read configuration file " + file.getAbsolutePath(), e);
      }
      final Element root = doc.getDocumentElement();
      if (!ROOT_ELEMENT.equals(root.getNodeName())) {
         throw new ConfigurationException("Configuration file " + file.getAbsolutePath()
               + " has root <" + root.getNodeName() + ">, expected <" + ROOT_ELEMENT + ">");
      }
      final Properties properties = new Properties();
      final NodeList children = root.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         final Node child = children.item(i);
         if (child.getNodeType() == Node.ELEMENT_NODE) {
            properties.setProperty(child.getNodeName(), child.getTextContent().trim());
         }
      }
      final String dbPassword = properties.getProperty(DB_PASSWORD);
      if (dbPassword != null) {
         properties.setProperty(DB_PASSWORD, StringUtil.base64DecodeWithCheck(dbPassword));
      }
      return properties;
   }
}
