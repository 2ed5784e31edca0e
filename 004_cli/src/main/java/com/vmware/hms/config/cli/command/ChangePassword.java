/*
 * Command "changepassword": adds a required --newpassword option to the shared ones and passes its
 * value to the VrConfig built by CommandBase, which sets the appliance root password.
 */
package com.vmware.hms.config.cli.command;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class ChangePassword extends CommandBase {
   @Override
   public String getName() {
      return "changepassword";
   }

   @Override
   public Options getOptions() {
      final Options result = super.getOptions();

      Option option = new Option("n", "newpassword", true, "The new appliance root password");
      option.setRequired(true); result.addOption(option);

      return result;
   }

   @Override
   protected void run() throws Exception {
      final String newPassword = cmdLine.getOptionValue("newpassword");
      vrConfig.setAppliancePassword(newPassword);
   }
}
