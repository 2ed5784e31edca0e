/* Stand-in for the persistence library's user-managed Hibernate provider: builds a JPA entity
 * manager factory for a persistence unit of META-INF/persistence.xml with the given database kind,
 * JDBC URL and credentials (pooled by c3p0), and exports the unit's schema as DDL. Properties set
 * before afterPropertiesSet (e.g. hibernate.hbm2ddl.auto) go to Hibernate; an empty value removes
 * the key. */
package com.vmware.jvsl.persistence.impl;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.hibernate.boot.spi.MetadataImplementor;
import org.hibernate.jpa.boot.internal.EntityManagerFactoryBuilderImpl;
import org.hibernate.jpa.boot.internal.ParsedPersistenceXmlDescriptor;
import org.hibernate.jpa.boot.internal.PersistenceXmlParser;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.schema.TargetType;

public class Hibernate {

   private final String pcUnitName;
   private final Map<String, String> properties = new LinkedHashMap<>();
   private EntityManagerFactory emf;

   public Hibernate(String pcUnitName, String dbType, String jdbcConnectionString, String dbUser, String dbPassword) {
      this.pcUnitName = pcUnitName;
      final HibernateDbType type = HibernateDbType.fromValue(dbType);
      properties.put("javax.persistence.jdbc.driver", type.getJdbcDriverClassName());
      properties.put("javax.persistence.jdbc.url", jdbcConnectionString);
      if (dbUser != null) {
         properties.put("javax.persistence.jdbc.user", dbUser);
      }
      if (dbPassword != null) {
         properties.put("javax.persistence.jdbc.password", dbPassword);
      }
      properties.put("hibernate.dialect", type.getDialect());
      if (type.getMockJdbcUrl().equals(jdbcConnectionString)) {
         // nothing to connect to: no pool, no metadata lookup at start
         properties.put("hibernate.temp.use_jdbc_metadata_defaults", "false");
      } else {
         properties.put("hibernate.c3p0.min_size", "1");
         properties.put("hibernate.c3p0.max_size", "10");
         properties.put("hibernate.c3p0.timeout", "1200");
      }
   }

   public synchronized void setProperty(String key, String value) {
      if (value == null || value.isEmpty()) {
         properties.remove(key);
      } else {
         properties.put(key, value);
      }
   }

   public synchronized String getProperty(String key) {
      return properties.get(key);
   }

   public synchronized void afterPropertiesSet() {
      if (emf == null) {
         emf = Persistence.createEntityManagerFactory(pcUnitName, new HashMap<>(properties));
      }
   }

   public synchronized void destroy() {
      if (emf != null) {
         try {
            emf.close();
         } finally {
            emf = null;
         }
      }
   }

   private synchronized EntityManagerFactory factory() {
      if (emf == null) {
         throw new IllegalStateException("Persistence unit " + pcUnitName + " is not started");
      }
      return emf;
   }

   public EntityManager createEntityManager() {
      return factory().createEntityManager();
   }

   public EntityManager createEntityManager(Map m) {
      return factory().createEntityManager(m);
   }

   /**
    * Writes the DDL of the unit: to outputFile when script is set (replacing the file), to the
    * database when export is set. justDrop writes only the drop statements, justCreate only the
    * create statements, neither both (drop first).
    */
   public void exportSchema(String outputFile, String delimiter, boolean format, boolean script,
         boolean export, boolean justDrop, boolean justCreate) {
      final Map<String, Object> settings = new HashMap<>();
      synchronized (this) {
         settings.putAll(properties);
      }
      settings.remove("hibernate.hbm2ddl.auto");
      if (!export) {
         // no connection is needed to render the statements for a given dialect
         settings.put("hibernate.temp.use_jdbc_metadata_defaults", "false");
      }
      ParsedPersistenceXmlDescriptor unit = null;
      final List<ParsedPersistenceXmlDescriptor> units = PersistenceXmlParser.locatePersistenceUnits(settings);
      for (ParsedPersistenceXmlDescriptor u : units) {
         if (u.getName().equals(pcUnitName)) {
            unit = u;
         }
      }
      if (unit == null) {
         throw new IllegalArgumentException("No persistence unit named " + pcUnitName);
      }
      // getMetadata() stays null until the protected metadata() has built it.
      final var builder = new EntityManagerFactoryBuilderImpl(unit, settings) {
         MetadataImplementor buildMetadata() {
            return metadata();
         }
      };
      try {
         final MetadataImplementor metadata = builder.buildMetadata();
         final EnumSet<TargetType> targets = EnumSet.noneOf(TargetType.class);
         if (script) {
            targets.add(TargetType.SCRIPT);
            final File f = new File(outputFile);
            if (f.exists() && !f.delete()) {
               throw new IllegalStateException("Cannot replace " + outputFile);
            }
         }
         if (export) {
            targets.add(TargetType.DATABASE);
         }
         if (targets.isEmpty()) {
            return;
         }
         final SchemaExport.Action action = justDrop ? SchemaExport.Action.DROP
               : justCreate ? SchemaExport.Action.CREATE : SchemaExport.Action.BOTH;
         final SchemaExport exporter = new SchemaExport();
         if (script) {
            exporter.setOutputFile(outputFile);
         }
         exporter.setDelimiter(delimiter).setFormat(format).setHaltOnError(true);
         exporter.execute(targets, action, metadata);
      } finally {
         builder.cancel();
      }
   }
}
