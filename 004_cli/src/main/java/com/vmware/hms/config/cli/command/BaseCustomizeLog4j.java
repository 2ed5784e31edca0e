/*
 * Common base for the rsyslog log-forwarding commands. It adds a required remote host, a required
 * facility and an optional port to the shared options, then copies their values into fields before
 * calling runCommand. An omitted port falls back to 514, so runCommand always gets a port value.
 */
package com.vmware.hms.config.cli.command;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public abstract class BaseCustomizeLog4j extends CommandBase {

   protected static final String RSYSLOG_REMOTE_HOST = "rsyslog_host";
   protected static final String RSYSLOG_REMOTE_PORT = "rsyslog_port";
   protected static final String FACILITY_LEVEL = "facility";
   protected static final String DEFAULT_PORT = "514";

   protected String remoteHost;
   protected String remotePort;
   protected String facility;

   @Override
   public Options getOptions() {
      final Option remoteHostOption = new Option("rh", RSYSLOG_REMOTE_HOST, true, "Remote host for rsyslog.");
      remoteHostOption.setRequired(true);

      final Option remotePortOption = new Option("rp", RSYSLOG_REMOTE_PORT, true, "Remote port for rsyslog - default "
            + DEFAULT_PORT + ".");
      remotePortOption.setRequired(false);

      final Option facilityOption = new Option("fac", FACILITY_LEVEL, true, "Facility level.");
      facilityOption.setRequired(true);

      return super.getOptions().addOption(remoteHostOption).addOption(remotePortOption).addOption(facilityOption);
   }

   protected void initVariables() {
      remoteHost = cmdLine.getOptionValue(RSYSLOG_REMOTE_HOST);
      // cmdLine has been stored by CommandBase before run() is reached, so these reads see the
      // parsed line.
      remotePort = cmdLine.getOptionValue(RSYSLOG_REMOTE_PORT, DEFAULT_PORT);
      facility = cmdLine.getOptionValue(FACILITY_LEVEL);
   }

   @Override
   protected void run() throws Exception {
      // initVariables must come first, because runCommand reads the fields it fills.
      initVariables();
      runCommand();
   }

   protected abstract void runCommand();

}
