/*
 * Unregisters the appliance through one chain of vrConfig calls, in order: prepare the appliance,
 * disable Vrms, stop hbrsrvuws, set the SSO admin password, then unregister using the vc, ls and
 * ssoAdmin clients.
 */
package com.vmware.hms.config.cli.command;

public class Unregister extends CommandBase {
   @Override
   public String getName() {
      return "unreg";
   }

   @Override
   protected void run() throws Exception {
      String ssoAdminPass = cmdLine.getOptionValue("ssopassword");

      vrConfig
      .prepareAppliance(lsUri, lsThumbprint, true, true)
      .disableVrms(isCommandLocal)
      .stopHbrsrvuws(vc.getClient())
      .setSsoAdminPassword(ssoAdminPass)
      .unregister(vc.getClient(), ls.getClient(), ssoAdmin.getClient(), privateKey, token);
   }
}
