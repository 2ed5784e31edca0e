/*
 * Runs App's main in a child JVM for the command line's error paths and for commands that need no
 * database, checking the exit code and the printed text. Tests that take a configuration file
 * write it fresh with config() in the test's temporary folder. Exit codes are compared through
 * assertExit, which shows the child's output when a code differs.
 */
package com.vmware.hms.configtool;

import static com.vmware.hms.configtool.ConfigToolTestSupport.assertExit;
import static com.vmware.hms.configtool.ConfigToolTestSupport.runApp;
import static com.vmware.hms.configtool.ConfigToolTestSupport.writeConfig;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.configtool.ConfigToolTestSupport.Run;
import com.vmware.jvsl.persistence.impl.HibernateDbType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tool's command line and the commands that need no database, each run as a user runs it
 * (App's main in its own JVM); exit codes: 2 no configuration file, 3 no command switch,
 * 4 command failed, 5 unknown command, 7 illegal argument.
 */
public class AppTest {

   @TempDir
   Path dir;

   /**
    * A configuration file whose JDBC URL names port 1 of the loopback address, with login hms/hms
    * and writeConfig's other defaults.
    */
   private Path config() throws Exception {
      return writeConfig(dir, "jdbc:postgresql://127.0.0.1:1/none", "hms", "hms");
   }

   @Test
   public void helpPrintsTheUsage() throws Exception {
      // -help succeeds with no -configfile at all.
      final Run run = runApp(dir, "-help");
      assertExit(0, run);
      assertTrue(run.stdout.contains("hms-configtool -cmd <COMMAND>"), run.stdout);
      assertTrue(run.stdout.contains("-localvcuuid"), run.stdout);
   }

   @Test
   public void helpCommandPrintsTheUsage() throws Exception {
      final Run run = runApp(dir, "-cmd", "help", "-configfile", config().toString());
      assertExit(0, run);
      assertTrue(run.stdout.contains("hms-configtool -cmd <COMMAND>"), run.stdout);
   }

   @Test
   public void unknownCommandEndsWithCode5() throws Exception {
      // An unrecognized -cmd value ends with code 5 and the usage text.
      final Run run = runApp(dir, "-cmd", "frobnicate", "-configfile", config().toString());
      assertExit(5, run);
      assertTrue(run.stdout.contains("usage: hms-configtool"), run.stdout);
   }

   @Test
   public void noCommandSwitchEndsWithCode3() throws Exception {
      // -configfile is given but -cmd is not.
      assertExit(3, runApp(dir, "-configfile", config().toString()));
   }

   @Test
   public void missingConfigurationFileEndsWithCode2() throws Exception {
      // absent.xml is never created in the temporary folder.
      assertExit(2, runApp(dir, "-cmd", "list", "-configfile", dir.resolve("absent.xml").toString()));
   }

   @Test
   public void configWithoutLocalVcUuidEndsWithCode7() throws Exception {
      // config requires -localvcuuid; without it the tool ends with code 7 and asks for the UUID.
      final Run run = runApp(dir, "-cmd", "config", "-configfile", config().toString());
      assertExit(7, run);
      assertTrue(run.stdout.contains("Enter a valid UUID for the local VC"), run.stdout);
   }

   @Test
   public void propertyWithoutValueEndsWithCode7() throws Exception {
      // A -property with no "=value" part is rejected, and the message quotes the key.
      final Run run = runApp(dir, "-cmd", "reconfig", "-configfile", config().toString(), "-property", "hms-port");
      assertExit(7, run);
      assertTrue(run.stdout.contains("Illegal argument. Invalid property: hms-port"), run.stdout);
   }

   @Test
   public void listPrintsTheSettings() throws Exception {
      final Run run = runApp(dir, "-cmd", "list", "-configfile", config().toString());
      assertExit(0, run);
      // The values are writeConfig's defaults (site-a, 8443), printed as "key = value".
      assertTrue(run.stdout.contains("hms-sitename = site-a"), run.stdout);
      assertTrue(run.stdout.contains("hms-localvc-port = 8443"), run.stdout);
   }

   @Test
   public void schemaExportAllWritesThePostgresqlDdl() throws Exception {
      final Path out = dir.resolve("ddl");
      // No -configfile is passed; schemaexportall writes its DDL into the -outputdir folder.
      final Run run = runApp(dir, "-cmd", "schemaexportall", "-outputdir", out.toString());
      assertExit(0, run);
      // The file is named hms_schema_ plus the PGSQL type's text plus .sql.
      final String ddl = new String(Files.readAllBytes(out.resolve("hms_schema_" + HibernateDbType.PGSQL + ".sql")),
            StandardCharsets.UTF_8).toLowerCase();
      assertTrue(ddl.contains("create table localserverentity"), ddl);
      assertTrue(ddl.contains("create table localvcentity"), ddl);
   }

   @Test
   public void migrateExtDbWithoutEmbeddedDbSettingsEndsWithCode4AndKeepsTheFile() throws Exception {
      // the installed appliance stand-in's embedded database settings are set aside meanwhile
      final Path embedded = Paths.get("/opt/vmware/hms/conf/embedded_db.cfg");
      // The file is moved to a sibling and moved back in finally only when it existed at the
      // start, so the folder is left as it was found.
      final Path aside = embedded.resolveSibling("embedded_db.cfg.aside");
      final boolean installed = Files.exists(embedded);
      if (installed) {
         Files.move(embedded, aside);
      }
      try {
         final Path config = config();
         // Saved to show that the failed migration did not rewrite the configuration file.
         final byte[] before = Files.readAllBytes(config);

         final Run run = runApp(dir, "-cmd", "migrateextdb", "-configfile", config.toString());

         // Without the embedded database settings, migrateextdb fails with code 4.
         assertExit(4, run);
         assertTrue(run.stdout.contains("Unable to configure HMS"), run.stdout);
         assertArrayEquals(before, Files.readAllBytes(config));
      } finally {
         if (installed) {
            Files.move(aside, embedded);
         }
      }
   }
}
