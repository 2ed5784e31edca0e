/*
 * Checks LenientPosixParser against two option sets that read the same argument array, the way a
 * main pass and a command pass each pick their own switches from one command line. Built with
 * true, the parser keeps the options the given set declares and skips the others instead of
 * throwing. Built with false, an undeclared option ends the parse. Either way, required options
 * and option values are still enforced.
 */
package com.vmware.hms.config.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.junit.jupiter.api.Test;

public class LenientPosixParserTest {

   private static Options mainOptions() {
      final Options options = new Options();
      final Option option = new Option("c", "command", true, "Command to execute");
      option.setRequired(true);
      options.addOption(option);
      options.addOption("h", "help", false, "Prints this help message");
      return options;
   }

   private static Options commandOptions() {
      final Options options = new Options();
      final Option option = new Option(null, "lsurl", true, "LookupService URL");
      option.setRequired(true);
      options.addOption(option);
      options.addOption(null, "islocal", false, "local");
      return options;
   }

   /**
    * Mixes the main set's -c and its value with the command set's two long options, so each pass
    * meets options that only the other set declares.
    */
   private static final String[] ARGS = { "-c", "getconfig", "--lsurl", "https://127.0.0.1/ls", "--islocal" };

   @Test
   public void mainPassSkipsTheCommandsOptions() throws Exception {
      final CommandLine line = new LenientPosixParser(true).parse(mainOptions(), ARGS);

      assertEquals("getconfig", line.getOptionValue("command"));
      assertFalse(line.hasOption("help"));
      // The skipped --lsurl is not known to take a value, so its URL is left behind as a plain
      // argument.
      assertTrue(line.getArgList().contains("https://127.0.0.1/ls"));
   }

   @Test
   public void commandPassSkipsTheMainOptions() throws Exception {
      final CommandLine line = new LenientPosixParser(true).parse(commandOptions(), ARGS);

      assertEquals("https://127.0.0.1/ls", line.getOptionValue("lsurl"));
      assertTrue(line.hasOption("islocal"));
      // The main set's -c is skipped rather than rejected, so it is absent from this pass's
      // result.
      assertFalse(line.hasOption("c"));
   }

   @Test
   public void requiredOptionsAreStillChecked() {
      // Leniency covers only undeclared options: --lsurl is required in commandOptions and is
      // missing from these arguments.
      assertThrows(MissingOptionException.class,
            () -> new LenientPosixParser(true).parse(commandOptions(), new String[] { "-c", "getconfig", "--islocal" }));
   }

   @Test
   public void missingOptionValueIsStillAnError() {
      // --lsurl comes last, so the value it declares is missing.
      assertThrows(MissingArgumentException.class,
            () -> new LenientPosixParser(true).parse(commandOptions(), new String[] { "-c", "getconfig", "--lsurl" }));
   }

   @Test
   public void strictParserRejectsUnknownOptions() {
      // With false, the first option that mainOptions does not declare, --lsurl, makes the parse
      // fail.
      assertThrows(UnrecognizedOptionException.class,
            () -> new LenientPosixParser(false).parse(mainOptions(), ARGS));
   }
}
