/*
 * Runs the tool's database commands in a child JVM, each test on a fresh PostgreSQL schema that
 * setUp creates and tearDown drops, so no tables or rows carry over between tests. setUp first
 * skips the test when the database properties are absent. It then builds the schema, a URL bound
 * to it, a key store and a configuration file that points at that URL. tool runs a command against
 * that file, and row and tableCount read the schema back over JDBC to check what the command left.
 * Most tests start from a successful config run.
 */
package com.vmware.hms.configtool;

import static com.vmware.hms.configtool.ConfigToolTestSupport.assertExit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.configtool.ConfigToolTestSupport.Run;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vmware.jvsl.util.ConfigUtils;

/**
 * The database commands, run as a user runs them, on a private schema of the PostgreSQL database
 * named by hms.test.db.url / hms.test.db.user / hms.test.db.password (skipped without them).
 */
public class AppDbTest {

   /**
    * The local VC's UUID passed to config; the tests expect it back as LocalVcEntity's uuid.
    */
   private static final String VC_UUID = "7c6d2e38-6ad4-4f43-9d5b-0a3c5e1f2b11";

   @TempDir
   Path dir;

   /**
    * Stays null when assumeDatabase skips the test, so tearDown then drops nothing; DROP SCHEMA IF
    * EXISTS covers a name whose creation failed.
    */
   private String schema;
   private String url;
   private Path keystore;
   private Path config;

   @BeforeEach
   public void setUp() throws Exception {
      ConfigToolTestSupport.assumeDatabase();
      schema = ConfigToolTestSupport.newSchemaName();
      // The returned URL carries currentSchema, so tables the tool creates, and the queries of
      // connect(), land in this schema.
      url = ConfigToolTestSupport.createSchema(schema);
      keystore = ConfigToolTestSupport.createKeystore(dir);
      // The configuration points the tool at the schema's URL with the test database's login.
      config = ConfigToolTestSupport.writeConfig(dir, url, ConfigToolTestSupport.dbUser(),
            ConfigToolTestSupport.dbPassword());
   }

   @AfterEach
   public void tearDown() throws Exception {
      if (schema != null) {
         ConfigToolTestSupport.dropSchema(schema);
      }
   }

   /**
    * Appends -configfile last, so every command reads and rewrites this test's file. The key store
    * property gives the tool the certificate whose thumbprint config stores. The script folder
    * property points at the PostgreSQL scripts on the test classpath.
    */
   private Run tool(String... args) throws Exception {
      final Map<String, String> props = new LinkedHashMap<>();
      props.put("javax.net.ssl.keyStore", keystore.toString());
      props.put(DatabaseProcessor.SQL_SCRIPT_FOLDER_PROPERTY, ConfigToolTestSupport.sqlFolder());
      final List<String> all = new ArrayList<>(Arrays.asList(args));
      all.add("-configfile");
      all.add(config.toString());
      return ConfigToolTestSupport.runApp(dir, props, all.toArray(new String[0]));
   }

   private Run configure() throws Exception {
      return tool("-cmd", "config", "-localvcuuid", VC_UUID, "-property", "hms-sitename=site-b");
   }

   private Properties settings() throws Exception {
      return ConfigUtils.loadPropsFromXml(config.toString());
   }

   private Connection connect() throws SQLException {
      return DriverManager.getConnection(url, ConfigToolTestSupport.dbUser(), ConfigToolTestSupport.dbPassword());
   }

   /** The first row's values of the given columns, or null without rows. */
   private List<String> row(String sql) throws SQLException {
      try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
         // An empty result gives null rather than an empty list.
         if (!rs.next()) {
            return null;
         }
         final List<String> values = new ArrayList<>();
         // JDBC columns count from 1, and getString returns every column as text, so a port
         // compares as "8123".
         for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            values.add(rs.getString(i));
         }
         return values;
      }
   }

   private int tableCount() throws SQLException {
      // Counts the tables of this test's schema alone, not of the whole database.
      try (Connection c = connect();
            PreparedStatement ps = c.prepareStatement(
                  "select count(*) from information_schema.tables where table_schema = ?")) {
         ps.setString(1, schema);
         try (ResultSet rs = ps.executeQuery()) {
            // count(*) always yields exactly one row, so the result of next() is not checked.
            rs.next();
            return rs.getInt(1);
         }
      }
   }

   @Test
   public void configCreatesTheSchemaAndTheLocalSiteAndWritesTheSettings() throws Exception {
      assertExit(0, configure());

      final Properties written = settings();
      final String siteUuid = written.getProperty("hms-server-uuid");
      // UUID.fromString throws on text that is not a UUID, so this checks that config filled in
      // hms-server-uuid, which writeConfig leaves empty.
      UUID.fromString(siteUuid);
      assertEquals("site-b", written.getProperty("hms-sitename"));

      // Address and port come from the file's hms-address and hms-port, the thumbprint is the
      // SHA-256 thumbprint of the key store's "jetty" certificate, and dbVersion is the version
      // config records.
      assertEquals(Arrays.asList(siteUuid, "site-b", "127.0.0.1", "8123", "8.7.0.0",
            ConfigToolTestSupport.keystoreThumbprint(keystore)),
            row("select uuid, siteName, address, port, dbVersion, thumbprint from LocalServerEntity"));
      // The VC row takes the -localvcuuid value and the file's hms-localvc settings; its site name
      // follows the -property override.
      assertEquals(Arrays.asList(VC_UUID, "site-b", "127.0.0.1", "8443", ConfigToolTestSupport.VC_THUMBPRINT),
            row("select uuid, siteName, address, port, thumbprint from LocalVcEntity"));
   }

   @Test
   public void configOnAConfiguredDatabaseEndsWithCode6() throws Exception {
      assertExit(0, configure());
      // Kept to show that the refused second run leaves the site row untouched.
      final String siteUuid = settings().getProperty("hms-server-uuid");

      final Run again = configure();

      assertExit(6, again);
      assertTrue(again.stdout.contains("Refusing to overwrite existing schema"), again.stdout);
      assertEquals(siteUuid, row("select uuid from LocalServerEntity").get(0));
   }

   @Test
   public void reconfigRefreshesTheRowsAndRestoresTheStoredSiteUuid() throws Exception {
      assertExit(0, configure());
      final String siteUuid = settings().getProperty("hms-server-uuid");

      // A random hms-server-uuid is passed alongside the real changes; the test expects reconfig
      // to keep the UUID already stored rather than take this one.
      final Run run = tool("-cmd", "reconfig", "-property", "hms-server-uuid=" + UUID.randomUUID(),
            "-property", "hms-localvc-address=127.0.0.2", "-property", "hms-port=8124");

      assertExit(0, run);
      assertEquals(siteUuid, settings().getProperty("hms-server-uuid"));
      assertEquals("127.0.0.2", settings().getProperty("hms-localvc-address"));
      // The hms-port override, 8124, reaches the server row while its uuid stays the original.
      assertEquals(Arrays.asList(siteUuid, "8124"), row("select uuid, port from LocalServerEntity"));
      assertEquals(Arrays.asList(VC_UUID, "127.0.0.2"), row("select uuid, address from LocalVcEntity"));
   }

   @Test
   public void reconfigWithoutSchemaEndsWithCode4() throws Exception {
      // No config run comes first, so the schema has no tables when reconfig starts.
      final Run run = tool("-cmd", "reconfig");
      assertExit(4, run);
      assertTrue(run.stdout.contains("Unable to configure HMS"), run.stdout);
      // The failed command must leave no tables behind.
      assertEquals(0, tableCount());
   }

   @Test
   public void schemaExportWritesTheDdlOfTheConfiguredDatabase() throws Exception {
      final Path out = dir.resolve("schema.sql");
      // Only -outputfile is given, and the DDL must still describe the configured database's
      // tables.
      assertExit(0, tool("-cmd", "schemaexport", "-outputfile", out.toString()));

      final String ddl = new String(Files.readAllBytes(out), StandardCharsets.UTF_8).toLowerCase();
      assertTrue(ddl.contains("create table localserverentity"), ddl);
      // Exporting writes DDL text only; no table appears in the schema.
      assertEquals(0, tableCount());
   }

   @Test
   public void schemaExportWithoutOutputFileWritesSchemaSqlInTheWorkingDirectory() throws Exception {
      assertExit(0, tool("-cmd", "schemaexport"));
      // runApp starts the child JVM in dir, so the default schema.sql lands there.
      assertTrue(Files.readAllBytes(dir.resolve("schema.sql")).length > 0);
   }

   @Test
   public void createLeavesThePostgresqlDatabaseAsItIs() throws Exception {
      assertExit(0, tool("-cmd", "create"));
      // create ends with code 0 yet builds no tables on PostgreSQL.
      assertEquals(0, tableCount());
   }

   @Test
   public void cleanDoesNotDropAPostgresqlDatabase() throws Exception {
      assertExit(0, configure());
      final int tables = tableCount();

      assertExit(0, tool("-cmd", "clean"));

      // An equal table count and an unchanged dbVersion show that clean left the configured schema
      // as it was.
      assertEquals(tables, tableCount());
      assertEquals("8.7.0.0", row("select dbVersion from LocalServerEntity").get(0));
   }

   @Test
   public void upgradeFromAnEarlierReleaseRunsTheUpgradeScripts() throws Exception {
      assertExit(0, configure());
      try (Connection c = connect();
            PreparedStatement ps = c.prepareStatement("update LocalServerEntity set dbVersion = ?")) {
         // Rolls the stored version back to an earlier release, so upgrade has scripts to run.
         ps.setString(1, "8.6.0.0");
         ps.executeUpdate();
      }
      // the tool reads the previously installed package's name-version-build from this file
      final Path rpmInfo = Paths.get("/tmp/hmsrpminfo");
      // The shared file's old content is saved, then restored in finally, or the file is deleted
      // if it was absent, even when upgrade fails.
      final byte[] saved = Files.exists(rpmInfo) ? Files.readAllBytes(rpmInfo) : null;
      Files.write(rpmInfo, "vr-8.6.0.0-12345".getBytes(StandardCharsets.UTF_8));
      try {
         assertExit(0, tool("-cmd", "upgrade"));
      } finally {
         if (saved != null) {
            Files.write(rpmInfo, saved);
         } else {
            Files.delete(rpmInfo);
         }
      }

      // The upgrade scripts bring dbVersion to the current 8.7.0.0.
      assertEquals("8.7.0.0", row("select dbVersion from LocalServerEntity").get(0));
   }

   @Test
   public void upgradeOfANewInstallChangesNothing() throws Exception {
      assertExit(0, configure());
      final byte[] before = Files.readAllBytes(config);
      final Path rpmInfo = Paths.get("/tmp/hmsrpminfo");
      final byte[] saved = Files.exists(rpmInfo) ? Files.readAllBytes(rpmInfo) : null;
      // "none" names no earlier package; the test expects upgrade to treat the install as new.
      Files.write(rpmInfo, "none".getBytes(StandardCharsets.UTF_8));
      try {
         assertExit(0, tool("-cmd", "upgrade"));
      } finally {
         if (saved != null) {
            Files.write(rpmInfo, saved);
         } else {
            Files.delete(rpmInfo);
         }
      }
      // The configuration file must read the same after upgrade as before it.
      assertEquals(new String(before, StandardCharsets.UTF_8), new String(Files.readAllBytes(config), StandardCharsets.UTF_8));
   }
}
