/* Stand-in for the helper library's external command runner: runs a command (no shell), collects
 * its standard output and error (as text or into streams) and returns its exit code. */
package com.vmware.jvsl.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class ShellCommand {

   /** What a command run gave: exit code, output, and the failure to run it, if any. */
   public static class Result {
      public int exitCode = -1;
      public StringBuilder stdout;
      public StringBuilder stderr;
      public Throwable error;

      /** True when the command ran and exited with 0 or one of the additional codes. */
      public boolean isSuccessfullyFinished(int... additionalSuccessExitCodes) {
         if (error != null) {
            return false;
         }
         if (exitCode == 0) {
            return true;
         }
         if (additionalSuccessExitCodes != null) {
            for (int code : additionalSuccessExitCodes) {
               if (code == exitCode) {
                  return true;
               }
            }
         }
         return false;
      }
   }

   private ShellCommand() {
   }

   /** Runs command, appending its output and error text (UTF-8); returns the exit code. */
   public static int execute(String[] command, StringBuilder stdout, StringBuilder stderr) throws IOException {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final ByteArrayOutputStream err = new ByteArrayOutputStream();
      final int code = execute(command, out, err);
      if (stdout != null) {
         stdout.append(new String(out.toByteArray(), StandardCharsets.UTF_8));
      }
      if (stderr != null) {
         stderr.append(new String(err.toByteArray(), StandardCharsets.UTF_8));
      }
      return code;
   }

   /** Runs command, copying its output and error bytes to the streams; returns the exit code. */
   public static int execute(String[] command, OutputStream stdout, OutputStream stderr) throws IOException {
      final Process process = new ProcessBuilder(command).start();
      process.getOutputStream().close();
      final Thread errPump = new Thread(() -> pump(process.getErrorStream(), stderr), "shell-stderr");
      errPump.start();
      pump(process.getInputStream(), stdout);
      try {
         errPump.join();
         return process.waitFor();
      } catch (InterruptedException e) {
         process.destroy();
         Thread.currentThread().interrupt();
         throw new IOException("Interrupted while running " + command[0], e);
      }
   }

   private static void pump(InputStream in, OutputStream out) {
      final byte[] buf = new byte[8192];
      try (InputStream input = in) {
         int n;
         while ((n = input.read(buf)) > 0) {
            if (out != null) {
               synchronized (out) {
                  out.write(buf, 0, n);
               }
            }
         }
      } catch (IOException e) {
         // the process ended or its stream closed; what was read is kept
      }
   }
}
