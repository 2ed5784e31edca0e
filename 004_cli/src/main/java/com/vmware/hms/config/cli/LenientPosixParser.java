/*
 * POSIX-style command-line parser that can skip options it does not know. App parses the same
 * argument array twice, once against the main options (--command, --help) and once against the
 * chosen command's options, so each pass meets the other pass's options. Skipped options are
 * dropped and the values after them are kept as plain arguments; required options and option
 * values are still checked as usual.
 */
package com.vmware.hms.config.cli;

import java.util.ListIterator;

import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

@SuppressWarnings("deprecation")
public class LenientPosixParser extends PosixParser {
   private final boolean ignoreUnrecognizedOptions;

   /**
    * @param ignoreUnrecognizedOptions when true, options missing from the parsed Options are
    *                                  skipped instead of failing with an UnrecognizedOptionException
    */
   public LenientPosixParser(final boolean ignoreUnrecognizedOptions) {
      this.ignoreUnrecognizedOptions = ignoreUnrecognizedOptions;
   }

   @Override
   protected void processOption(final String arg, final ListIterator<String> iter) throws ParseException {
      if (ignoreUnrecognizedOptions && !getOptions().hasOption(arg)) {
         return;
      }
      super.processOption(arg, iter);
   }
}
