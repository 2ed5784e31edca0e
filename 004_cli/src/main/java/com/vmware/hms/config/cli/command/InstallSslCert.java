/*
 * Reads a signed certificate from standard input and installs it through vrConfig, using the SSO
 * admin credentials and a required host name from the command line. The result is only logged,
 * never printed.
 */
package com.vmware.hms.config.cli.command;

import com.vmware.hms.config.CommandResult;

import java.nio.charset.Charset;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallSslCert extends CommandBase {

   private static final String HOSTNAME = "name";
   private static final Logger log = LoggerFactory.getLogger(InstallSslCert.class);

   public String getName() {
      return "installsslcert";
   }

   public Options getOptions() {
      // Declared with the short name "name" and no long name, and run reads it by that short name.
      Option hostname = new Option(HOSTNAME, null, true,
            "The hms address for validating the given certificate file for VR.");
      hostname.setRequired(true);

      return super.getOptions().addOption(hostname);
   }

   protected void run() throws Exception {
      // Reads all of standard input as UTF-8 up to end of stream, so the command waits until the
      // input is closed.
      String content = IOUtils.toString(System.in, Charset.forName("UTF-8"));
      CommandResult result =
            vrConfig.installSignedCert(cmdLine.getOptionValue("ssoadmin"),
                  cmdLine.getOptionValue("ssopassword"), cmdLine.getOptionValue(HOSTNAME, ""),
                  content);
      log.info("Install ssl certificate result:" + result);
   }
}
