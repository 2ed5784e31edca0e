/*
 * Outcome of one command run by a RemoteCommandExecutor: the command line as given, its exit code
 * and the text it wrote to stdout and stderr.
 */
package com.vmware.hms.config;

import java.util.Arrays;

public class CommandResult {
   protected final String[] command;
   protected final int exitCode;
   protected final String stdout;
   protected final String stderr;

   public CommandResult(String[] command, int exitCode, String stdout, String stderr) {
      this.command = command;
      this.exitCode = exitCode;
      this.stdout = stdout;
      this.stderr = stderr;
   }

   public String[] getCommand() {
      return command;
   }

   public int getExitCode() {
      return exitCode;
   }

   public String getStdout() {
      return stdout;
   }

   public String getStderr() {
      return stderr;
   }

   @Override
   public String toString() {
      return "CommandResult [command=" + Arrays.toString(command) + ", exitCode=" + exitCode + ", stdout=" + stdout
            + ", stderr=" + stderr + "]";
   }
}
