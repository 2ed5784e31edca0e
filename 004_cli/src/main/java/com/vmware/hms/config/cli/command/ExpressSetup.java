/*
 * Command "setup": runs once CommandBase has opened the connections. It prepares the appliance and
 * runs express setup with the management address, SSO admin credentials, extra properties, VM id,
 * the three client handles and the token. Afterwards it restarts VRMS unless --norestart is given.
 */
package com.vmware.hms.config.cli.command;

import java.util.Map;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class ExpressSetup extends CommandBase {
   @Override
   public String getName() {
      return "setup";
   }

   @Override
   public Options getOptions() {
      final Options result = super.getOptions();

      // Each -o takes two values split on '=', so -o key=value becomes one entry of the option
      // properties; repeating -o adds more entries.
      Option option = new Option("o", "Additional configuration settings");
      option.setLongOpt("property");
      option.setArgName("property=value");
      option.setArgs(2);
      option.setValueSeparator('=');
      result.addOption(option);

      return result;
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   protected Map<String, String> getExtraProperties() {
      // Gives an empty map when no -o was supplied.
      return (Map<String, String>) (Map) cmdLine.getOptionProperties("property");
   }

   @Override
   protected void run() throws Exception {
      final String mgmtAddress = cmdLine.getOptionValue("address", (String) null);
      final String ssoAdminPass = cmdLine.getOptionValue("ssopassword");
      final String ssoAdminUsername = cmdLine.getOptionValue("ssoadmin");
      try {
         vrConfig
         .prepareAppliance(lsUri, lsThumbprint, true, false)
         .setManagementAddress(mgmtAddress)
         .setSsoAdminPassword(ssoAdminPass)
         .setSsoAdminUsername(ssoAdminUsername)
         .setExtraProperties(getExtraProperties())
         .expressSetup(vmId.getValue(), vc.getClient(), ls.getClient(), ssoAdmin.getClient(), privateKey, token);
      }
      finally {
         // The configuration lock is released even when setup throws, and always before any
         // restart.
         vrConfig.releaseConfigLock();
      }

      if (!cmdLine.hasOption("norestart")) {
         // --islocal selects the restart on the appliance itself; otherwise the remote restart is
         // used.
         if (cmdLine.hasOption("islocal")) {
            vrConfig.restartVrmsLocally();
         }
         else {
            vrConfig.restartVrms();
         }
      }
   }
}
