/*
 * Command "customizehmslog4j": passes the rsyslog host, port and facility from its base class to
 * VrConfig.
 */
package com.vmware.hms.config.cli.command;

public class CustomizeHmsLog4j extends BaseCustomizeLog4j {

   @Override
   public String getName() {
      return "customizehmslog4j";
   }

   @Override
   protected void runCommand() {
      vrConfig.customizeHmsLog4j(remoteHost, remotePort, facility);
   }
}
