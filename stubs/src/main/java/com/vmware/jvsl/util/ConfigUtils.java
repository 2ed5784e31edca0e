/* Stand-in for the helper library's configuration reader: loads the settings of a <config> XML
 * file (each child element of the root is a key, its trimmed text the value) into Properties. */
package com.vmware.jvsl.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class ConfigUtils {

   private ConfigUtils() {
   }

   /** All settings of the file; a file that cannot be read or parsed is IllegalArgumentException. */
   public static Properties loadPropsFromXml(String xmlFile) {
      try {
         return loadPropsFromXml(xmlFile, null, null);
      } catch (IOException | SAXException | ParserConfigurationException e) {
         throw new IllegalArgumentException("Cannot read configuration " + xmlFile + ": " + e.getMessage(), e);
      }
   }

   /**
    * @param keys when not null, only these keys are read
    * @param defaults values for keys the file does not hold (may be null)
    */
   public static Properties loadPropsFromXml(String xmlFile, String[] keys, Properties defaults)
         throws IOException, SAXException, ParserConfigurationException {
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setXIncludeAware(false);
      factory.setExpandEntityReferences(false);
      final Document doc = factory.newDocumentBuilder().parse(new File(xmlFile));
      final Set<String> wanted = keys == null ? null : new HashSet<>(Arrays.asList(keys));
      final Properties result = defaults == null ? new Properties() : new Properties(defaults);
      final NodeList children = doc.getDocumentElement().getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         final Node child = children.item(i);
         if (child.getNodeType() != Node.ELEMENT_NODE) {
            continue;
         }
         if (wanted == null || wanted.contains(child.getNodeName())) {
            result.setProperty(child.getNodeName(), child.getTextContent().trim());
         }
      }
      return result;
   }
}
