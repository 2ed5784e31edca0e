/*
 * Reports whether the build is a local development one, using the application resource bundle, and
 * removes the standard-output log appender through Slf4jUtil.
 */
package com.vmware.hms.util;

import com.vmware.jvsl.util.Slf4jUtil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LogConfiguration {
   private static final String STDOUT_APPENDER_NAME = "STDOUT";

   public static boolean isLocalDevBuild() {
      ResourceBundle appResources;
      try {
         appResources = ResourceBundle.getBundle("META-INF/application");
      } catch (MissingResourceException e) {
         return true;
      }
      return "SNAPSHOT".equals(appResources.getString("application.build"));
   }

   public static void removeStdOutLogAppender() {
      Slf4jUtil.removeStdoutAppender("STDOUT");
   }
}
