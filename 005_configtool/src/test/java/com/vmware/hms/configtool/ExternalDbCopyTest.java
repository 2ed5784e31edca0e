/*
 * Tests two script runners of ExternalDbCopy against a real PostgreSQL schema made fresh for each
 * test. One runner loads a shipped schema script by name from the script folder. The other runs a
 * script file given by its path. setUp creates the schema and points the script-folder system
 * property at the test's SQL folder. tearDown drops the schema and puts the property back, so
 * later tests in the same JVM see the folder they started with. Each test opens its own connection
 * from the URL that createSchema returns, then looks for tables in that schema by name.
 */
package com.vmware.hms.configtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * migrateextdb sets the target PostgreSQL database up with the shipped schema script of the
 * source's version (vr-<version>.sql) before copying; the copy itself reads from SQL Server or
 * Oracle only. Runs on a private schema of the hms.test.db.* database (skipped without it).
 */
public class ExternalDbCopyTest {

   private String schema;
   private String url;
   private String savedSqlFolder;

   @BeforeEach
   public void setUp() throws Exception {
      // Must come first: when no test database is configured the test is skipped here, before any
      // schema or property is touched.
      ConfigToolTestSupport.assumeDatabase();
      schema = ConfigToolTestSupport.newSchemaName();
      url = ConfigToolTestSupport.createSchema(schema);
      // Saved before it is overwritten, so tearDown can restore the earlier value, or clear the
      // property if it had none.
      savedSqlFolder = System.getProperty(DatabaseProcessor.SQL_SCRIPT_FOLDER_PROPERTY);
      System.setProperty(DatabaseProcessor.SQL_SCRIPT_FOLDER_PROPERTY, ConfigToolTestSupport.sqlFolder());
   }

   @AfterEach
   public void tearDown() throws Exception {
      // Null when setUp stopped at the database check; then neither a schema nor the property was
      // changed, so there is nothing to undo.
      if (schema != null) {
         ConfigToolTestSupport.dropSchema(schema);
         if (savedSqlFolder == null) {
            System.clearProperty(DatabaseProcessor.SQL_SCRIPT_FOLDER_PROPERTY);
         } else {
            System.setProperty(DatabaseProcessor.SQL_SCRIPT_FOLDER_PROPERTY, savedSqlFolder);
         }
      }
   }

   @Test
   public void schemaScriptOfTheCurrentVersionCreatesTheTables() throws Exception {
      try (Connection conn = DriverManager.getConnection(url, ConfigToolTestSupport.dbUser(),
            ConfigToolTestSupport.dbPassword())) {
         // Runs the script named after the current upgrade version, vr-<HMS_8700_VERSION>.sql,
         // from the folder that setUp set.
         new ExternalDbCopy().execPostgreSQLScript(conn, "vr-" + UpgradeProcessor.HMS_8700_VERSION + ".sql");

         // Collects every table name in this test's schema; the checks below require three entity
         // tables among them, not an exact list.
         final Set<String> tables = new HashSet<>();
         try (PreparedStatement ps = conn.prepareStatement(
               "select table_name from information_schema.tables where table_schema = ?")) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
               while (rs.next()) {
                  tables.add(rs.getString(1));
               }
            }
         }
         assertTrue(tables.contains("localserverentity"), tables.toString());
         assertTrue(tables.contains("localvcentity"), tables.toString());
         assertTrue(tables.contains("primarygroupentity"), tables.toString());
         // Getting a row back from nextval shows the script also created hibernate_sequence.
         try (PreparedStatement ps = conn.prepareStatement("select nextval('hibernate_sequence')");
               ResultSet rs = ps.executeQuery()) {
            assertTrue(rs.next());
         }
      }
   }

   @Test
   public void statementAfterACommentLineIsRun() throws Exception {
      // Deleted in the finally block even when the connection or an assertion fails.
      final Path script = Files.createTempFile("script", ".sql");
      try (Connection conn = DriverManager.getConnection(url, ConfigToolTestSupport.dbUser(),
            ConfigToolTestSupport.dbPassword())) {
         // A comment line just before the statement; the test shows that the statement after it is
         // still run.
         Files.write(script, "-- the copied table\ncreate table commented (id int);\n".getBytes(StandardCharsets.UTF_8));
         new ExternalDbCopy().execSqlScript(conn, script.toString());

         try (PreparedStatement ps = conn.prepareStatement(
               "select count(*) from information_schema.tables where table_schema = ? and table_name = 'commented'")) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
               assertTrue(rs.next());
               assertEquals(1, rs.getInt(1));
            }
         }
      } finally {
         Files.delete(script);
      }
   }
}
