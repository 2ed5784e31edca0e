/*
 * Gives each test its own PostgreSQL schema with freshly created tables for the three fault
 * entities. The constructor creates the schema over plain JDBC and then builds a Hibernate entity
 * manager factory that creates the tables inside it; close shuts the factory and then drops the
 * whole schema. The persistence unit is described in code by FaultUnit, so Hibernate needs no
 * persistence.xml. Tests open entity managers from getEntityManagerFactory and should close the
 * instance, for example with try-with-resources, so that no schema is left behind.
 */
package com.vmware.hms.db;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.FaultPropertyEntity;
import com.vmware.hms.db.entities.PropertyEntity;
import com.vmware.jvsl.persistence.impl.HibernateDbType;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.persistence.EntityManagerFactory;
import javax.persistence.SharedCacheMode;
import javax.persistence.ValidationMode;
import javax.persistence.spi.ClassTransformer;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.sql.DataSource;

import org.hibernate.jpa.HibernatePersistenceProvider;

/**
 * The PostgreSQL database of the tests, named by the system properties hms.test.db.url,
 * hms.test.db.user and hms.test.db.password (tests are skipped without them). Each instance
 * works in a schema of its own, holding the tables of the fault entities, dropped by close.
 */
public final class TestDatabase implements AutoCloseable {

   private final String url = System.getProperty("hms.test.db.url");
   private final String user = System.getProperty("hms.test.db.user");
   private final String password = System.getProperty("hms.test.db.password");
   /**
    * Eight hex characters of a random UUID make the schema name differ between instances, so
    * concurrent or leftover schemas do not clash; the name holds only lowercase letters, digits
    * and underscores, so it can be put into SQL unquoted.
    */
   private final String schema = "hms_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
   private final EntityManagerFactory emf;

   /** Skips the calling test when no database is given. */
   public TestDatabase() throws Exception {
      // assumeTrue ends the test as skipped, not failed, and it runs before any connection is
      // opened, so no schema is created in that case.
      assumeTrue(url != null && user != null && password != null, "no test database given");
      try (Connection c = DriverManager.getConnection(url, user, password); Statement s = c.createStatement()) {
         // The schema must exist before the factory is built, because building the factory creates
         // the tables in it.
         s.execute("create schema " + schema);
      }
      Map<String, Object> props = new HashMap<>();
      props.put("javax.persistence.jdbc.driver", HibernateDbType.PGSQL.getJdbcDriverClassName());
      props.put("javax.persistence.jdbc.url", url);
      props.put("javax.persistence.jdbc.user", user);
      props.put("javax.persistence.jdbc.password", password);
      props.put("hibernate.dialect", HibernateDbType.PGSQL.getDialect());
      // Every table, and the DDL run by hbm2ddl create, goes into this instance's schema instead
      // of the database's default one.
      props.put("hibernate.default_schema", schema);
      // "create" drops and recreates the mapped tables when the factory is built, so each instance
      // starts with empty tables.
      props.put("hibernate.hbm2ddl.auto", "create");
      emf = new HibernatePersistenceProvider().createContainerEntityManagerFactory(new FaultUnit(), props);
   }

   /** The schema holding this instance's tables. */
   public String getSchema() {
      return schema;
   }

   public EntityManagerFactory getEntityManagerFactory() {
      return emf;
   }

   @Override
   public void close() throws Exception {
      // The factory is closed before the drop; cascade then removes the schema together with every
      // table in it.
      emf.close();
      try (Connection c = DriverManager.getConnection(url, user, password); Statement s = c.createStatement()) {
         s.execute("drop schema if exists " + schema + " cascade");
      }
   }

   /** The persistence unit of just the fault entities. */
   private static final class FaultUnit implements PersistenceUnitInfo {
      @Override public String getPersistenceUnitName() { return "hms-test"; }
      @Override public String getPersistenceProviderClassName() { return HibernatePersistenceProvider.class.getName(); }
      /**
       * Resource-local with both data sources null, so Hibernate opens its own connections from
       * the javax.persistence.jdbc settings passed by the constructor.
       */
      @Override public PersistenceUnitTransactionType getTransactionType() { return PersistenceUnitTransactionType.RESOURCE_LOCAL; }
      @Override public DataSource getJtaDataSource() { return null; }
      @Override public DataSource getNonJtaDataSource() { return null; }
      @Override public List<String> getMappingFileNames() { return Collections.emptyList(); }
      @Override public List<URL> getJarFileUrls() { return Collections.emptyList(); }
      @Override public URL getPersistenceUnitRootUrl() { return null; }
      /**
       * Only these three entity classes are mapped, and excludeUnlistedClasses keeps any other
       * annotated classes on the classpath out of the unit.
       */
      @Override public List<String> getManagedClassNames() {
         return Arrays.asList(FaultEntity.class.getName(), PropertyEntity.class.getName(), FaultPropertyEntity.class.getName());
      }
      @Override public boolean excludeUnlistedClasses() { return true; }
      @Override public SharedCacheMode getSharedCacheMode() { return SharedCacheMode.NONE; }
      @Override public ValidationMode getValidationMode() { return ValidationMode.NONE; }
      @Override public Properties getProperties() { return new Properties(); }
      @Override public String getPersistenceXMLSchemaVersion() { return "2.2"; }
      @Override public ClassLoader getClassLoader() { return TestDatabase.class.getClassLoader(); }
      /**
       * Transformers are ignored, and the temporary class loader is the normal one, so entity
       * classes are used as loaded.
       */
      @Override public void addTransformer(ClassTransformer transformer) { }
      @Override public ClassLoader getNewTempClassLoader() { return getClassLoader(); }
   }
}
