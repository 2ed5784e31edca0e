/*
 * Runs a command in the current JVM instead of remotely. It loads a utility application's static
 * main by reflection and passes the command as its arguments. For the duration of the call,
 * System.out and System.err are redirected into byte buffers, and they are restored in finally. A
 * normal return yields exit code 0 with the captured text. Any exception is treated as exit code
 * 1.
 */
package com.vmware.hms.config.vix;

import com.vmware.hms.config.CommandResult;
import com.vmware.hms.config.RemoteCommandExecutor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

public class ApplianceCommandExecutor extends RemoteCommandExecutor
{
   private static final String VA_UTIL_APP = "com.vmware.hms.apps.util.App";

   public ApplianceCommandExecutor()
   {
   }

   @Override
   public CommandResult cmd(final String stdoutFile, boolean escape, final String... command)
   {
      throw new RuntimeException("not implemented");
   }

   @Override
   public CommandResult command(final byte[] stdin, boolean escape, final Integer expectedCode, String newPassword,
                                final String... command)
   {
      int exitCode = 0;
      CommandResult result = null;
      // The original streams are saved so the finally block can restore them even when main
      // throws.
      PrintStream oldOut = System.out;
      PrintStream oldErr = System.err;
      ByteArrayOutputStream stdout = new ByteArrayOutputStream();
      ByteArrayOutputStream stderr = new ByteArrayOutputStream();

      try
      {
         Class<?> loadedClass = Class.forName(VA_UTIL_APP);
         Class<?>[] argTypes = { String[].class };
         Method main = loadedClass.getDeclaredMethod("main", argTypes);

         // Capture the in-process tool's output
         System.setOut(new PrintStream(stdout));
         System.setErr(new PrintStream(stderr));

         // The null receiver suits the static main. Wrapping command in Object[] passes the whole
         // array as the single String[] argument instead of spreading it as varargs.
         main.invoke(null, new Object[] { command });
         result = new CommandResult(command, exitCode, stdout.toString("UTF-8"),
                                                       stderr.toString("UTF-8"));
      }
      catch (Exception e)
      {
         exitCode = 1;
         result = new CommandResult(command, exitCode, new String(stdout.toByteArray(), StandardCharsets.UTF_8),
                                                       new String(stderr.toByteArray(), StandardCharsets.UTF_8));

         // With no expected code, or an expected code of 1, the method returns result, which holds
         // exit code 1 and the captured output. An expected code of 0, for example, rethrows the
         // failure as a RuntimeException.
         if ((expectedCode == null)  || (expectedCode == exitCode))
         {
            return result;
         }

         throw new RuntimeException(e);
      }
      finally
      {
         System.setOut(oldOut);
         System.setErr(oldErr);
      }

      return result;
   }
}
