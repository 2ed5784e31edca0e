/*
 * Builds a command that has vrConfig create a private key and a certificate signing request from
 * subject fields and alternative names, then logs the output it returns. getOptions adds these
 * fields to the base option set, and run reads them back from the parsed cmdLine by their long
 * names, so the constants must match in both places.
 */
package com.vmware.hms.config.cli.command;

import com.vmware.hms.config.CommandResult;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class GeneratePrivateKeyAndCSR.
 */
public class GeneratePrivateKeyAndCSR extends CommandBase {
   // CSR options.
   private static final String ALT_NAMES = "alt_names";
   private static final String COUNTRY = "csr_country";
   private static final String STATE = "csr_state";
   private static final String LOCALITY = "csr_locality";
   private static final String ORGANIZATION_UNIT = "csr_organizationunit";
   private static final String ORGANIZATION = "csr_organization";
   private static final String CN = "csr_cname";

   private static final Logger log = LoggerFactory.getLogger(GeneratePrivateKeyAndCSR.class);

   @Override
   public String getName() {
      return "generateprivatekeyandcsr";
   }

   // Defines command options
   @Override
   public Options getOptions() {
      // Takes any number of values split on commas, so one argument such as "a,b" gives two
      // alternative names; getOptionValues returns null when the option is absent.
      Option alts = new Option("alts", ALT_NAMES, true, "Alternative Names for CSR");
      alts.setArgs(Option.UNLIMITED_VALUES);
      alts.setValueSeparator(',');

      Option country = new Option("cc", COUNTRY, true, "CSR Country");
      Option state = new Option("cst", STATE, true, "CSR State");
      Option locality = new Option("cl", LOCALITY, true, "CSR Locality");
      Option organizationunit = new Option("cou", ORGANIZATION_UNIT, true, "CSR Organization Unit");
      Option organization = new Option("co", ORGANIZATION, true, "CSR Organization");
      Option cn = new Option("ccn", CN, true, "CSR Canonical Name");
      // Only the common name is required; any other subject field that is not given reaches
      // vrConfig as null.
      cn.setRequired(true); // Mandatory

      return super.getOptions().addOption(alts).addOption(country).addOption(state).addOption(locality)
            .addOption(organizationunit).addOption(organization).addOption(cn);
   }

   @Override
   protected void run() throws Exception {
      // Values go in the order country, state, locality, organization unit, organization, common
      // name, then the alternative names array.
      CommandResult result = vrConfig.generatePrivateKeyAndCSR(cmdLine.getOptionValue(COUNTRY),
            cmdLine.getOptionValue(STATE), cmdLine.getOptionValue(LOCALITY),
            cmdLine.getOptionValue(ORGANIZATION_UNIT), cmdLine.getOptionValue(ORGANIZATION),
            cmdLine.getOptionValue(CN), cmdLine.getOptionValues(ALT_NAMES));
      // Only the standard output of the result is logged, at info level.
      String content = result.getStdout();
      log.info("CSR file content: " + content);
   }

}
