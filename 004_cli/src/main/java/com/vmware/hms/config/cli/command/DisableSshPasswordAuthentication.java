/*
 * Command "disablesshpassauth": uses only the shared options and has VrConfig disable SSH password
 * authentication.
 */
package com.vmware.hms.config.cli.command;

public class DisableSshPasswordAuthentication extends CommandBase {
   @Override
   protected void run() throws Exception {
      vrConfig.disableSshPasswordAuthentication();
   }

   @Override
   public String getName() {
      return "disablesshpassauth";
   }
}
