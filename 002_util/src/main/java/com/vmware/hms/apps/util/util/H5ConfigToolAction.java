/*
 * Holds fixed install paths for the DR H5 client and config tool, reads the server UUID from the
 * HMS configuration XML, and pulls the host out of a URL, for subclasses to share.
 */
package com.vmware.hms.apps.util.util;

import com.vmware.hms.apps.util.App;
import com.vmware.jvsl.util.ConfigUtils;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class H5ConfigToolAction extends App {

   protected static final String H5_DIR = "/opt/vmware/dr-client/lib";
   protected static final String H5_CONFIG_TOOL_EXECUTABLE =
           "/opt/vmware/dr-client/webapps/dr/WEB-INF/lib/h5-config-tool.jar";

   protected static String getServerUuid() {
      return ConfigUtils
              .loadPropsFromXml("/opt/vmware/hms/conf/hms-configuration.xml")
              .getProperty("hms-server-uuid");
   }

   /**
    * Only the host part is kept, so the scheme, port and path are dropped and no name resolution
    * happens; a string with no known protocol throws MalformedURLException.
    */
   protected static String getIpAddress(String urlString) throws MalformedURLException {
      return new URL(urlString).getHost();
   }
}
