package com.vmware.hms.apps.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the appliance helper's App in a child JVM on this test's classpath (App and several commands
 * end the process with System.exit and write their JSON straight to System.out).
 */
final class AppRunner {

   static final class Run {
      int exitCode;
      String stdout;
      String stderr;

      @Override
      public String toString() {
         return "exit " + exitCode + "\nstdout:\n" + stdout + "\nstderr:\n" + stderr;
      }
   }

   private AppRunner() {
   }

   /** A configuration file with the settings App.run reads before it picks the command. */
   static Path writeConfig(Path dir) throws IOException {
      final Path config = dir.resolve("hms-configuration.xml");
      Files.write(config, ("<config>\n"
            + "   <hms-default-vlsi-client-timeout>30000</hms-default-vlsi-client-timeout>\n"
            + "   <hms-default-vlsi-client-socket-connect-timeout>10000</hms-default-vlsi-client-socket-connect-timeout>\n"
            + "   <hms-ssl-enabled-protocols>TLSv1.2,TLSv1.3</hms-ssl-enabled-protocols>\n"
            + "</config>\n").getBytes(StandardCharsets.UTF_8));
      return config;
   }

   /**
    * Runs "App args..." with the working directory dir; jvmOptions (-Dname=value) go before the
    * main class.
    */
   static Run run(Path dir, List<String> jvmOptions, String... args) throws Exception {
      return runMain(App.class, dir, jvmOptions, args);
   }

   /** Runs the main of mainClass (e.g. CreateSolutionUser) as run does App's. */
   static Run runMain(Class<?> mainClass, Path dir, List<String> jvmOptions, String... args) throws Exception {
      final List<String> cmd = new ArrayList<>();
      cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
      cmd.addAll(jvmOptions);
      cmd.add("-cp");
      cmd.add(System.getProperty("java.class.path"));
      cmd.add(mainClass.getName());
      cmd.addAll(Arrays.asList(args));

      final ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile());
      final File out = dir.resolve("app.out").toFile();
      final File err = dir.resolve("app.err").toFile();
      pb.redirectOutput(out);
      pb.redirectError(err);
      final Process p = pb.start();
      assertTrue(p.waitFor(120, TimeUnit.SECONDS), "App did not end");

      final Run run = new Run();
      run.exitCode = p.exitValue();
      run.stdout = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
      run.stderr = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
      return run;
   }
}
