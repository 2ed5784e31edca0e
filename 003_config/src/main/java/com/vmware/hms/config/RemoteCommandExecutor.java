/*
 * Defines how shell commands are run and how their arguments are escaped. Subclasses implement the
 * two abstract runners, and command(String...) and cmd(String, String...) fill in defaults and
 * forward to them. The static escape methods build one shell string from an argument array, for
 * exec variants that pass through a shell.
 */
package com.vmware.hms.config;

import org.apache.commons.lang.StringUtils;

/**
 * Executes shell commands, locally or on a remote appliance.
 */
public abstract class RemoteCommandExecutor {
   /**
    * Escapes a single argument for the shell.
    */
   static public String escape(String s) {
      // Wraps the argument in single quotes and turns each embedded quote into '\'' (close,
      // escaped quote, reopen), so it's becomes 'it'\''s'. A null argument throws
      // NullPointerException.
      return "'" + s.replace("'", "'\\''") + "'";
   }

   /**
    * Escapes an array of command args so that they can be passed to shell-based exec() variants.
    */
   static public String escape(String[] commandArgs) {
      // The shell operators |, && and || are passed through unescaped
      String[] escaped = new String[commandArgs.length];
      for (int i = 0; i < commandArgs.length; ++i) {
         // Example: {ls, a b, |, wc} gives 'ls' 'a b' | 'wc'. An empty array gives an empty
         // string.
         escaped[i] = ("|".equals(commandArgs[i]) || "&&".equals(commandArgs[i]) || "||".equals(commandArgs[i]))
               ? commandArgs[i]
               : escape(commandArgs[i]);
      }

      return StringUtils.join(escaped, ' ');
   }

   /**
    * Runs a command without input, expecting success with exit code 0.
    */
   public CommandResult command(String... command) {
      // Passes null for stdin and for the new password, so nothing is fed in and no other
      // password is tried.
      return command(null, true, 0, null, command);
   }

   /**
    * Runs a command, expecting success.
    */
   public CommandResult cmd(String stdoutFile, String... cmd) {
      return cmd(stdoutFile, true, cmd);
   }

   /**
    * Runs a command.
    *
    * @param stdoutFile     Location at which standard output will be redirected.
    * @param escape         Whether each argument is escaped before the whole command is.
    *
    * @return CommandResult
    */
   public abstract CommandResult cmd(String stdoutFile, boolean escape, String... cmd);

   /**
    * Runs a command with desired input and optional output file.
    *
    * @param stdin          Standard command input.
    * @param escape         Whether each argument is escaped before the whole command is.
    * @param expectedExit   Expected exit code for success.
    * @param newPassword    Password to log in with when the current one is refused.
    */
   public abstract CommandResult command(byte[] stdin, boolean escape, Integer expectedExit, String newPassword, String... cmd);
}
