/*
 * Produces a log-ready text of a command result with secrets masked. Password flags in the
 * argument array are replaced with truncated hashes by censorPasswords, and JSON password values
 * in stdout and stderr are masked by a regex. getCommandName separately extracts the value that
 * follows "--cmd".
 */
package com.vmware.hms.config.helper;

import com.vmware.hms.config.CommandResult;
import com.vmware.vim.vmomi.core.util.HashGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Util that censors password arguments of any command passed to HMS.
 */
public class PasswordUtil {

   private static final String CENSOR_PASSWORD = "CENSORED";

   /**
    * This util expects command line arguments to be in format: --cmd ${cmd} , where ${cmd} is the actual command.
    *
    * @param command
    *           Extracts command name from command.
    * @return command name in the command, or null if none is found
    */
   public static String getCommandName(String[] command) {
      // E.g. {"--cmd","register"} gives "register"; a trailing "--cmd" overruns the array, and
      // that exception, like one from a null array, is caught and null is returned.
      String commandName = null;
      try {
         for (int i = 0; i < command.length; i++) {
            if (command[i].equals("--cmd")) {
               commandName = command[++i];
               break;
            }
         }
      } catch (Exception e) {
         // do nothing
      }
      return commandName;
   }

   /**
    * Replaces the values of password arguments with truncated hashes. <br>
    * For stdoutSecured and stderr, redacts passwords from json. Detects any key value pair in any json that {@code key}
    * contains "password" and replaces it with {@code "password":"CENSORED"}.
    *
    * @param commandResult
    *           commandResult
    * @return String representation of result
    */
   public static String ommitPasswords(CommandResult commandResult) {
      final String[] commandLineArgs = commandResult.getCommand();
      String stdout = commandResult.getStdout();
      String stderr = commandResult.getStderr();

      String ssopassword = "--ssopassword";
      String keystorepass = "--keystorepass";
      String dbpassword = "--dbpassword";
      String truststorepasswd = "--truststorepasswd";
      String[] commandArgsPasswordCensored = censorPasswords(commandLineArgs, ssopassword, keystorepass, dbpassword,
                                                             truststorepasswd);

      String cmd = Arrays.toString(commandArgsPasswordCensored);

      // Matches a quoted key containing "password", its colon, and its whole value (a quoted string,
      // escapes included, or a bare token), e.g. "dbpassword":"x" becomes "dbpassword":"CENSORED",
      // whether or not a comma follows.
      stdout = stdout.replaceAll("(?m)(\"[^,]*?password.*?\")+\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\]\\s]+)",
                                 "$1:\"" + CENSOR_PASSWORD + "\"");
      stderr = stderr.replaceAll("(?m)(\"[^,]*?password.*?\")+\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\]\\s]+)",
                                 "$1:\"" + CENSOR_PASSWORD + "\"");

      return "CommandResult [command=" + cmd + ", exitCode=" + commandResult.getExitCode() + ", stdoutSecured="
             + stdout + ", stderr=" + stderr + "]";
   }

   private static String[] censorPasswords(String[] commandLineArgs, String... passwordArgNames) {
      // Works on a copy, so the caller's command array keeps the real values.
      final String[] commandArgs = commandLineArgs.clone();
      List<String> passwordNames = new ArrayList<>(Arrays.asList(passwordArgNames));
      for (int i = 0; i < commandArgs.length; i++) {
         // Each flag name is dropped from the list once hashed, so only the first occurrence of
         // each flag is hashed.
         if (passwordNames.contains(commandArgs[i])) {
            String passwordArgName = commandArgs[i];
            // A flag in last position has no value and is left as it is.
            if (i + 1 < commandArgs.length) {
               String passwordValue = commandArgs[++i];
               commandArgs[i] = HashGenerator.generateTruncated(passwordValue);
               passwordNames.remove(passwordArgName);
            }
         }
      }
      return commandArgs;
   }
}
