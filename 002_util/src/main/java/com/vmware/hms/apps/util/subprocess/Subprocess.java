/*
 * Runs an external command as a local child process, optionally with extra environment variables
 * and text fed to its standard input, and returns a ShellResult holding the exit code and the
 * standard output and error decoded as UTF-8; an exit code other than the expected one fails with
 * an IOException carrying the standard error instead. Two PumpThreads started by pump copy the
 * child's output and error streams into in-memory buffers while the caller writes stdin and waits.
 * After the wait, whether the run succeeded or threw, the child is destroyed, the buffers are closed
 * and rethrow, which waits for the pump to end, is called on each pump thread that was created.
 */
package com.vmware.hms.apps.util.subprocess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Subprocess {
   protected static final String UTF8 = "UTF-8";

   public static ShellResult exec(String... args) throws IOException, InterruptedException {
      // Shorthand for a run with no stdin and only the inherited environment that must exit with 0.
      return exec(0, null, null, args);
   }

   public static ShellResult exec(int expectedExitCode, final String stdin,
      Map<String, String> env, String... args) throws IOException, InterruptedException {
      java.io.ByteArrayOutputStream stdout = new java.io.ByteArrayOutputStream();
      java.io.ByteArrayOutputStream stderr = new java.io.ByteArrayOutputStream();
      PumpThread outThread = null;
      PumpThread errThread = null;
      Process proc = null;

      try {
         List<String> cmd = new ArrayList<String>();
         // Copying args into a new list keeps the ProcessBuilder command separate from the
         // caller's varargs array.
         cmd.addAll(Arrays.asList(args));
         ProcessBuilder builder = new ProcessBuilder(cmd);
         if (env != null)
            builder.environment().putAll(env);

         proc = builder.start();
         // Both pumps start before any stdin is written, so the child can keep producing output
         // while it reads input.
         outThread = pump(proc.getInputStream(), stdout);
         errThread = pump(proc.getErrorStream(), stderr);

         if (stdin != null) {
            proc.getOutputStream().write(stdin.getBytes(UTF8));
         }

         // Closing stdin even when nothing was written gives the child end-of-file, so a command
         // that reads its input does not wait forever.
         proc.getOutputStream().close();

         int exitCode = proc.waitFor();
         // The pumps may still be copying the last output the child wrote before it ended.
         outThread.join();
         errThread.join();
         if (exitCode != expectedExitCode) {
            throw new IOException(args[0] + " exited with " + exitCode + ":\n" + new String(stderr.toByteArray(), UTF8));
         }
         return new ShellResult(exitCode, new String(stdout.toByteArray(), UTF8),
            new String(stderr.toByteArray(), UTF8));
      } finally {
         if (proc != null) {
            proc.destroy();
         }
         stdout.close();
         stderr.close();
         // A thread is still null here only if start or an earlier step threw.
         if (outThread != null) {
            outThread.rethrow();
         }
         if (errThread != null) {
            errThread.rethrow();
         }
      }
   }

   protected static PumpThread pump(InputStream in, OutputStream out) {
      PumpThread result = new PumpThread(in, out);
      result.start();
      return result;
   }

   public static class ShellResult {
      protected final int exitCode;
      protected final String stdout;
      protected final String stderr;

      public ShellResult(int exitCode, String stdout, String stderr) {
         this.exitCode = exitCode;
         this.stdout = stdout;
         this.stderr = stderr;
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

      @Override public String toString() {
         return "ShellResult [exitCode=" + exitCode +
            ", stdout=" + stdout +
            ", stderr=" + stderr +
            "]";
      }
   }
}
