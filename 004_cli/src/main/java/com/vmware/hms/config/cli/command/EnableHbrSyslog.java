/*
 * Command "enablehbrsyslog": adds a required rsyslog host and an optional port to the shared
 * options and passes both to VrConfig.enableHbrSyslog. It has no facility option, which sets it
 * apart from the BaseCustomizeLog4j commands that use the same option names.
 */
package com.vmware.hms.config.cli.command;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class EnableHbrSyslog extends CommandBase {

   private static final String RSYSLOG_REMOTE_HOST = "rsyslog_host";
   private static final String RSYSLOG_REMOTE_PORT = "rsyslog_port";
   private static final String DEFAULT_PORT = "514";

   @Override
   public String getName() {
      return "enablehbrsyslog";
   }

   @Override
   public Options getOptions() {
      final Option remoteHostOption = new Option("rh", RSYSLOG_REMOTE_HOST, true, "Remote host for rsyslog.");
      remoteHostOption.setRequired(true);

      final Option remotePortOption = new Option("rp", RSYSLOG_REMOTE_PORT, true, "Remote port for rsyslog - default "
            + DEFAULT_PORT + ".");
      remotePortOption.setRequired(false);

      return super.getOptions().addOption(remoteHostOption).addOption(remotePortOption);
   }

   @Override
   protected void run() throws Exception {
      final String remoteHost = cmdLine.getOptionValue(RSYSLOG_REMOTE_HOST);
      // An omitted port becomes 514.
      final String remotePort = cmdLine.getOptionValue(RSYSLOG_REMOTE_PORT, DEFAULT_PORT);
      vrConfig.enableHbrSyslog(remoteHost, remotePort);
   }
}
