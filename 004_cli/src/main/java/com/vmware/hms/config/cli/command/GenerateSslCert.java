/*
 * Asks vrConfig to generate an SSL certificate using the ssoadmin and ssopassword option values.
 */
package com.vmware.hms.config.cli.command;

public class GenerateSslCert extends CommandBase {
   public String getName() {
      return "generatesslcert";
   }

   protected void run() throws Exception {
      vrConfig.generateSslCert(cmdLine.getOptionValue("ssoadmin"),
            cmdLine.getOptionValue("ssopassword"));

   }
}
