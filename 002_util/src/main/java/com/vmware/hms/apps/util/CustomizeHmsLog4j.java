/*
 * Configures log4j for the "hms" component by giving the base class two candidate config paths,
 * both relative to the working directory.
 */
package com.vmware.hms.apps.util;

import java.io.File;

public class CustomizeHmsLog4j extends BaseCustomizeLog4j {
   public static final String LOG4J_FILE = "conf" + File.separator
         + "log4j.xml";

   private static final String[] LOG4J_DEFAULT_PATHNAMES = {"./" + App.LOG4J_CONFIG_FILE,
         "./" + LOG4J_FILE};

   public CustomizeHmsLog4j() {
      super("hms", LOG4J_DEFAULT_PATHNAMES);
   }
}
