/*
 * Runs small /bin/sh scripts through Subprocess.exec to check exit-code and output capture, stdin
 * feeding, the added environment, and failure on an unexpected exit code.
 */
package com.vmware.hms.apps.util.subprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

public class SubprocessTest {

   @Test
   public void capturesExitCodeStdoutAndStderr() throws Exception {
      // The first argument is the expected exit code, here 3, so the script's exit 3 counts as
      // success. The two nulls mean no stdin and no extra environment.
      final Subprocess.ShellResult result = Subprocess.exec(3, null, null,
            "/bin/sh", "-c", "echo out; echo err >&2; exit 3");

      assertEquals(3, result.getExitCode());
      assertEquals("out\n", result.getStdout());
      assertEquals("err\n", result.getStderr());
   }

   @Test
   public void feedsStdinAndAddsTheEnvironment() throws Exception {
      // The map adds one variable to the child's environment, and cat echoes the stdin text before
      // the script prints that value.
      final Subprocess.ShellResult result = Subprocess.exec(0, "line from stdin\n",
            Collections.singletonMap("SUBPROCESS_TEST_VALUE", "42"), "/bin/sh", "-c",
            "cat; echo \"$SUBPROCESS_TEST_VALUE\"");

      assertEquals("line from stdin\n42\n", result.getStdout());
   }

   @Test
   public void outputLargerThanAPipeBufferIsReadWhileTheChildRuns() throws Exception {
      // Each stream gets hundreds of kilobytes, more than a typical pipe buffer holds. So exec
      // must drain stdout and stderr while the child runs, or the child would block on a write.
      final Subprocess.ShellResult result = Subprocess.exec("/bin/sh", "-c",
            "head -c 300000 /dev/zero | tr '\\0' 'x'; head -c 200000 /dev/zero | tr '\\0' 'y' >&2");

      assertEquals(0, result.getExitCode());
      assertEquals(300000, result.getStdout().length());
      assertEquals(200000, result.getStderr().length());
   }

   @Test
   public void anExitCodeOtherThanTheExpectedOneFails() {
      // The short form expects exit code 0, so exit 3 surfaces as an IOException.
      assertThrows(IOException.class, () -> Subprocess.exec("/bin/sh", "-c", "exit 3"));
   }
}
