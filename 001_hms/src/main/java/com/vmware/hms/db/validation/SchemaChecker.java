/*
 * Checks at start-up (stage 2) that the database schema holds what the mapped entities need: for
 * every entity Hibernate knows, its table and each of its mapped columns must exist. The schema is
 * created by the configuration tool, so the server only validates it; init fails with
 * IllegalStateException naming every missing table and column. It opens its own JDBC connection
 * with the server's credentials and closes it again.
 */
package com.vmware.hms.db.validation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.persistence.metamodel.Metamodel;

import org.hibernate.metamodel.spi.MetamodelImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.vmware.jvsl.persistence.impl.HibernateDbType;

public class SchemaChecker {

   private static final Logger log = LoggerFactory.getLogger(SchemaChecker.class);

   private final String jdbcUrl;
   private final String user;
   private final String password;
   private final String dbType;
   private final Metamodel metamodel;

   public SchemaChecker(String jdbcUrl, String user, String password, String dbType, Metamodel metamodel) {
      this.jdbcUrl = jdbcUrl;
      this.user = user;
      this.password = password;
      this.dbType = dbType;
      this.metamodel = metamodel;
   }

   public void init() throws SQLException, ClassNotFoundException {
      Class.forName(HibernateDbType.fromValue(dbType).getJdbcDriverClassName());
      final Map<String, Set<String>> expected = expectedTables();
      final List<String> missing = new ArrayList<>();
      try (Connection connection = DriverManager.getConnection(jdbcUrl, user, password)) {
         final DatabaseMetaData meta = connection.getMetaData();
         for (Map.Entry<String, Set<String>> table : expected.entrySet()) {
            final Set<String> present = columnsOf(meta, table.getKey());
            if (present.isEmpty()) {
               missing.add("table " + table.getKey());
               continue;
            }
            for (String column : table.getValue()) {
               if (!present.contains(column)) {
                  missing.add("column " + table.getKey() + "." + column);
               }
            }
         }
      }
      if (!missing.isEmpty()) {
         throw new IllegalStateException("Database schema does not match the server's entities, missing: " + missing);
      }
      log.info("Database schema validated: {} tables", expected.size());
   }

   /**
    * Table name to column names (lower case, unquoted) over every entity persister that maps to a
    * table; entities of one hierarchy sharing a table add their columns to the same entry.
    */
   Map<String, Set<String>> expectedTables() {
      final Map<String, Set<String>> tables = new TreeMap<>();
      final MetamodelImplementor impl = (MetamodelImplementor) metamodel;
      for (EntityPersister persister : impl.entityPersisters().values()) {
         if (!(persister instanceof AbstractEntityPersister)) {
            continue;
         }
         final AbstractEntityPersister aep = (AbstractEntityPersister) persister;
         final String table = normalize(aep.getTableName());
         if (table.startsWith("(")) {
            // the root of a table-per-class hierarchy reads the union of its subclasses' tables,
            // which are checked one by one
            continue;
         }
         final Set<String> columns = tables.computeIfAbsent(table, t -> new LinkedHashSet<>());
         for (String id : aep.getIdentifierColumnNames()) {
            columns.add(normalize(id));
         }
         final String[] names = aep.getPropertyNames();
         for (int i = 0; i < names.length; i++) {
            // properties of subclasses or joined tables live in their own table
            if (!table.equals(normalize(aep.getPropertyTableName(names[i])))) {
               continue;
            }
            for (String column : aep.getPropertyColumnNames(i)) {
               if (column != null) {
                  columns.add(normalize(column));
               }
            }
         }
      }
      return tables;
   }

   private static Set<String> columnsOf(DatabaseMetaData meta, String table) throws SQLException {
      final Set<String> columns = new LinkedHashSet<>();
      String schema = null;
      String name = table;
      final int dot = table.lastIndexOf('.');
      if (dot >= 0) {
         schema = table.substring(0, dot);
         name = table.substring(dot + 1);
      }
      for (boolean upper : new boolean[] { false, true }) {
         final String candidate = upper ? name.toUpperCase(Locale.ROOT) : name;
         final String candidateSchema = upper && schema != null ? schema.toUpperCase(Locale.ROOT) : schema;
         try (ResultSet rs = meta.getColumns(null, candidateSchema, candidate, null)) {
            while (rs.next()) {
               columns.add(normalize(rs.getString("COLUMN_NAME")));
            }
         }
         if (!columns.isEmpty()) {
            break;
         }
      }
      return columns;
   }

   private static String normalize(String name) {
      if (name == null) {
         return null;
      }
      String n = name.trim();
      if (n.length() > 1 && (n.charAt(0) == '"' || n.charAt(0) == '`')) {
         n = n.substring(1, n.length() - 1);
      }
      return n.toLowerCase(Locale.ROOT);
   }
}
