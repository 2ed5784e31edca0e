/*
 * Runs SchemaChecker against real PostgreSQL schemas and the JPA metamodel that produced them. The
 * first two tests use a TestDatabase schema: one expects the check to pass, and the other drops a
 * column over plain JDBC and expects the check to name it. The third builds the schema from the
 * server's own HmsDatabaseService in a randomly named schema, runs the check against it, and
 * always drops the schema at the end.
 */
package com.vmware.hms.db.validation;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.vmware.hms.db.HmsDatabaseService;
import com.vmware.hms.db.TestDatabase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;

/** The start-up schema check accepts the schema Hibernate made and names what is missing. Needs the test database. */
class SchemaCheckerDbTest {

   /**
    * Read from system properties; each is null when not given, and the third test is skipped in
    * that case.
    */
   private static final String URL = System.getProperty("hms.test.db.url");
   private static final String USER = System.getProperty("hms.test.db.user");
   private static final String PASSWORD = System.getProperty("hms.test.db.password");

   /**
    * The checker receives the connection settings, the "pgsql" database type and the metamodel of
    * the TestDatabase's factory to compare against.
    */
   private static SchemaChecker checker(TestDatabase db) {
      return new SchemaChecker(URL, USER, PASSWORD, "pgsql", db.getEntityManagerFactory().getMetamodel());
   }

   @Test
   void schemaMadeFromTheEntitiesPasses() throws Exception {
      try (TestDatabase db = new TestDatabase()) {
         checker(db).init();
      }
   }

   @Test
   void missingColumnIsReported() throws Exception {
      try (TestDatabase db = new TestDatabase()) {
         try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement()) {
            // The column is dropped behind the metamodel's back, so the entity still expects it
            // while the table lacks it.
            s.execute("alter table " + db.getSchema() + ".propertyentity drop column value");
         }
         IllegalStateException e = assertThrows(IllegalStateException.class, () -> checker(db).init());
         // The failure names the missing column as table.column; the message is also passed as the
         // assertion message, so it shows if the check fails.
         assertTrue(e.getMessage().contains("propertyentity.value"), e.getMessage());
      }
   }

   /** The server's persistence unit (every stored entity) makes a schema that the check accepts. */
   @Test
   void schemaOfTheServersPersistenceUnitPasses() throws Exception {
      assumeTrue(URL != null && USER != null && PASSWORD != null, "no test database given");
      // A unique schema per run: a UUID without dashes cut to 8 characters, e.g. 1b4e28ba-2fa1-...
      // gives hms_unit_1b4e28ba.
      String schema = "hms_unit_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
      try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement()) {
         s.execute("create schema " + schema);
      }
      HmsDatabaseService db = new HmsDatabaseService("hibernate", "pgsql", URL, USER, PASSWORD);
      try {
         // Both properties are set before afterPropertiesSet, following the Spring order of
         // setters before initialisation, so Hibernate creates the tables in the new schema.
         db.setProperty(HmsDatabaseService.HIB_SCHEMA_SYNC, HmsDatabaseService.HIB_SCHEMA_SYNC_CREATE);
         db.setProperty("hibernate.default_schema", schema);
         db.afterPropertiesSet();
         EntityManager em = db.createEntityManager();
         try {
            new SchemaChecker(URL, USER, PASSWORD, "pgsql", em.getMetamodel()).init();
         } finally {
            em.close();
         }
      } finally {
         // In the finally block, so the service is shut down and the schema dropped even when the
         // check throws; "if exists" and cascade also remove all tables in it.
         db.destroy();
         try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement()) {
            s.execute("drop schema if exists " + schema + " cascade");
         }
      }
   }
}
