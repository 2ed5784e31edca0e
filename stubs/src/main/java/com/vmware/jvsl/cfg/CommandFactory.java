/* Stand-in for the helper library's entry to extension configuration: reads an extension
 * description file (see ExtensionXmlParser) for the register / unregister commands. */
package com.vmware.jvsl.cfg;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

public final class CommandFactory {

   private CommandFactory() {
   }

   public static ExtensionXmlParser.ExtensionData getExtensionData(String extFile) throws ConfigException {
      if (extFile == null) {
         throw new ConfigException("No extension description file given");
      }
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
         return ExtensionXmlParser.parse(factory.newDocumentBuilder().parse(new File(extFile)));
      } catch (ConfigException e) {
         throw e;
      } catch (Exception e) {
         throw new ConfigException("Cannot read extension description " + extFile, e);
      }
   }
}
