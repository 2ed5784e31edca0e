/*
 * Sets the appliance root user's SSH authorized key through vrConfig, taking it from the required
 * sshkey option.
 */
package com.vmware.hms.config.cli.command;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class SshAuth extends CommandBase {
   private static final String OP_SSH_KEY = "sshkey";
   
   @Override
   protected void run() throws Exception {
      String key = cmdLine.getOptionValue(OP_SSH_KEY);
      vrConfig.setRootSshAuthorizedKey(key);
   }

   @SuppressWarnings("static-access")
   public Options getOptions() {

      // Short name "k" and long name "sshkey"; run looks the value up by the long name.
      Option option =
            new Option("k", OP_SSH_KEY, true, "The new appliance root user ssh key");
      option.setRequired(true);
      return super.getOptions().addOption(option);

   }

   @Override
   public String getName() {
      return "sshauth";
   }
}
