/*
 * Contract for a named tool action: its options, then running on the parsed line.
 */
package com.vmware.hms.config.cli;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public interface Command {
   String getName();

   Options getOptions();

   void run(CommandLine cmdLine) throws Exception;
}
