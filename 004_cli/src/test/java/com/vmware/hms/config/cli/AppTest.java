/*
 * Checks App's command-line handling end to end. Most tests start App in a child JVM through
 * runApp and read its exit code and standard output. The rest call App's parseArgs, commandMap and
 * handleError directly in this JVM. The asserted exit codes are 0 for help, 2 for a missing or
 * unknown command, and 3 when a command's own options fail to parse.
 */
package com.vmware.hms.config.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.config.cli.command.ExpressSetup;
import com.vmware.hms.config.error.InvalidCredentials;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.junit.jupiter.api.Test;

/**
 * App ends the process with System.exit, so the exit codes are checked by running App in a child
 * JVM on this test's classpath.
 */
public class AppTest {

   /**
    * Options shared by most runs, appended after "-c <command>" through args. Leaving
    * --ssopassword out of this set is what missingRequiredOptionEndsWithThree exercises.
    */
   private static final String[] COMMON = { "--lsurl", "https://127.0.0.1:7444/lookupservice/sdk",
         "--lsthumbprint", "00:11", "--ssoadmin", "admin@local", "--ssopassword", "secret", "--islocal" };

   private static final class Run {
      int exitCode;
      String stdout;
   }

   /**
    * Uses the same java binary and class path as this test, so the child loads the same App.
    * Stderr is thrown away and stdout goes to a temp file, so the child never waits on an unread
    * pipe. A run longer than 120 seconds fails instead of hanging the build.
    */
   private static Run runApp(String... args) throws Exception {
      final List<String> cmd = new ArrayList<>();
      cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
      cmd.add("-cp");
      cmd.add(System.getProperty("java.class.path"));
      cmd.add(App.class.getName());
      cmd.addAll(Arrays.asList(args));

      final ProcessBuilder pb = new ProcessBuilder(cmd);
      pb.redirectError(ProcessBuilder.Redirect.DISCARD);
      final File out = File.createTempFile("vr-config-tool", ".out");
      out.deleteOnExit();
      pb.redirectOutput(out);
      final Process p = pb.start();
      assertTrue(p.waitFor(120, TimeUnit.SECONDS), "App did not end");

      final Run run = new Run();
      run.exitCode = p.exitValue();
      run.stdout = new String(java.nio.file.Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
      return run;
   }

   /**
    * Joins two arrays in order. Nested calls build longer lines, e.g. args(args({"-c", "x"},
    * COMMON), "--rsyslog_host") ends with a bare option.
    */
   private static String[] args(String[] first, String... rest) {
      final List<String> all = new ArrayList<>(Arrays.asList(first));
      all.addAll(Arrays.asList(rest));
      return all.toArray(new String[0]);
   }

   @Test
   public void unknownCommandEndsWithTwo() throws Exception {
      // An unknown command name must end with 2 and print the list of valid commands.
      final Run run = runApp(args(new String[] { "-c", "nosuchcommand" }, COMMON));

      assertEquals(2, run.exitCode);
      assertTrue(run.stdout.contains("Where command is one of"), run.stdout);
   }

   @Test
   public void missingCommandEndsWithTwo() throws Exception {
      // COMMON alone, with no -c at all, must also end with 2.
      assertEquals(2, runApp(COMMON).exitCode);
   }

   @Test
   public void missingRequiredOptionEndsWithThree() throws Exception {
      // --ssopassword is required by every command
      final Run run = runApp("-c", "getconfig", "--lsurl", "https://127.0.0.1:7444/lookupservice/sdk",
            "--lsthumbprint", "00:11", "--ssoadmin", "admin@local", "--islocal");

      assertEquals(3, run.exitCode);
      assertTrue(run.stdout.contains("usage: getconfig"), run.stdout);
   }

   @Test
   public void optionWithoutValueEndsWithThree() throws Exception {
      // --rsyslog_host is the last word with no value after it, so parsing the command's options
      // fails and App prints that command's usage.
      final Run run = runApp(args(args(new String[] { "-c", "enablehbrsyslog" }, COMMON), "--rsyslog_host"));

      assertEquals(3, run.exitCode);
      assertTrue(run.stdout.contains("usage: enablehbrsyslog"), run.stdout);
   }

   @Test
   public void helpEndsNormally() throws Exception {
      // --help given with a command still prints the tool's overall usage and ends with 0.
      final Run run = runApp("-c", "getconfig", "--help");

      assertEquals(0, run.exitCode);
      assertTrue(run.stdout.contains("usage: vr-config-tool"), run.stdout);
   }

   @Test
   public void everyCommandIsSelectableByName() {
      final App app = new App();
      for (String name : Arrays.asList("setup", "getconfig", "unreg", "changepassword", "sshauth",
            "disablesshpassauth", "customizehmslog4j", "enablehbrsyslog", "generatesslcert",
            "generateprivatekeyandcsr", "installsslcert")) {
         // commandMap is read through package access, so this only checks that each name is a key,
         // not that the command runs.
         assertTrue(app.commandMap.containsKey(name), name);
      }
   }

   @Test
   public void commandOptionsAreParsedFromTheWholeLine() throws Exception {
      final App app = new App();
      // Parses the whole line, -c setup included, against ExpressSetup's options only. The main
      // option -c is therefore among options that ExpressSetup does not declare, yet the command's
      // values must still come through.
      final CommandLine line = app.parseArgs(new ExpressSetup().getOptions(),
            args(new String[] { "-c", "setup", "--property", "hms-sitename=site1" }, COMMON));

      assertEquals("admin@local", line.getOptionValue("ssoadmin"));
      assertTrue(line.hasOption("islocal"));
      // The -property value hms-sitename=site1 is read back as key hms-sitename with value site1.
      assertEquals("site1", line.getOptionProperties("property").getProperty("hms-sitename"));
   }

   @Test
   public void helpAloneEndsWithZero() throws Exception {
      final Run run = runApp("--help");

      assertEquals(0, run.exitCode);
      assertTrue(run.stdout.contains("Where command is one of"), run.stdout);
   }

   @Test
   public void configErrorIsPrintedFromTheMessageBundle() {
      // handleError writes to System.err, so a buffer replaces it. The finally block puts the real
      // stream back even if the call throws.
      final PrintStream oldErr = System.err;
      final ByteArrayOutputStream err = new ByteArrayOutputStream();
      System.setErr(new PrintStream(err, true));
      try {
         App.handleError(new InvalidCredentials("bad password", null, null));
      }
      finally {
         System.setErr(oldErr);
      }

      final String text = new String(err.toByteArray(), StandardCharsets.UTF_8);
      // Both the bundle's text for InvalidCredentials and a "Details:" line carrying the
      // exception's own message must appear.
      assertTrue(text.contains("Invalid SSO credentials."), text);
      assertTrue(text.contains("Details: bad password"), text);
   }
}
