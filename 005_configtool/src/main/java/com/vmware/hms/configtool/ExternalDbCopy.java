/*
 * Copies every table of an HMS database on SQL Server or Oracle into a PostgreSQL database, one
 * page of rows at a time. The run builds one Hibernate session per side. It reads the schema
 * version from the source and runs the matching PostgreSQL script on the target. It then takes the
 * table, column, key and foreign-key lists from the target's JDBC metadata. Foreign keys are
 * dropped so tables can be filled in any order, and restored after the copy. Finally
 * hibernate_sequence is restarted above the largest copied id. externalDbType, tableNames and
 * foreignKeyConstraints are instance state set early in this sequence and read by later steps.
 */
package com.vmware.hms.configtool;

import com.vmware.hms.cfg.HmsConfigService;
import com.vmware.hms.db.HmsDatabaseService;
import com.vmware.jvsl.persistence.impl.HibernateDbType;
import com.vmware.jvsl.util.StringUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.sql.TIMESTAMP;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class takes a compatible HMS database containing data and one blank Pgsql database.
 * It will copy the HMS database tables and their data into the Pgsql database so that other HMS features
 * expecting a Pgsql database can connect to and use the data from the external database machine.
 */
public class ExternalDbCopy {

   final static Logger log = LoggerFactory.getLogger(ExternalDbCopy.class);
   /**
    * Rows fetched and inserted per page; OracleSelectQuery also puts it into its FIRST_ROWS hint
    * and rejects larger pages.
    */
   protected static final int MAX_PAGE_SIZE = 1000;
   protected static final String HIBERNATE_SHOW_SQL = "hibernate.show_sql";
   protected static final String CONFIG_FILE_LOCATION = "config-file-location";
   /**
    * Target URL used by the three-argument run overload.
    */
   static final String DEFAULT_EMBEDDED_POSTGRESQL_JDBC_URL = "jdbc:postgresql:vrmsdb";

   /**
    * Tables whose single primary key column is checked by fixHibernateSequence; names are
    * lowercased before metadata lookups.
    */
   private String[] tablesUsingSequences = {
      "ChangeRecordEntity",
      "ConfigFileImageEntity",
      "DiskEntity",
      "DiskImageEntity",
      "FaultEntity",
      "FaultPropertyEntity",
      "GroupImageEntity",
      "HbrDiskEntity",
      "HbrDrmDiskEntity",
      "HbrTagEntity",
      "HmsTaskResultEntity",
      "IncomingEventLogEntity",
      "IssueEntity",
      "LocalServerEntity",
      "LocalVcEntity",
      "OutgoingEventLogEntity",
      "PendingChangeRecordEntity",
      "PrivilegeEntity",
      "PropertyEntity",
      "SupportBundleInfoHbrEntity",
      "UserEntity",
      "VmImageEntity",
      "VmomiServerEntity"
   };
   /**
    * Set by createExternalHmsDbService from the config file; it picks the select-query dialect and
    * the Oracle value conversions in copyRow.
    */
   protected HibernateDbType externalDbType;
   /**
    * Filled from the target database after the schema script runs, so only tables the script
    * created are copied.
    */
   protected List<String> tableNames;
   /**
    * Captured before the drop so the same list can be re-created afterwards.
    */
   protected List<ForeignKey> foreignKeyConstraints;
   /**
    * Running sum of rows copied across all tables, logged at the end of run.
    */
   int totalRows = 0;

   /**
    * Uses the default embedded PostgreSQL jdbc url.
    */
   void run(String hmsConfigFile, String targetUser, String targetPass) throws Exception {
      // Delegates to the four-argument run with the embedded PostgreSQL URL as the target.
      run(hmsConfigFile, DEFAULT_EMBEDDED_POSTGRESQL_JDBC_URL, targetUser, targetPass);
   }

   /**
    * @param hmsConfigFile   is, vrms.cfg hms configuration file
    * @param targetJdbcUrl   is, javax-persistence-jdbc-url i.e. jdbc:postgresql://db.example:5432/VRMSDB
    * @param targetUser      is, hms-db-user
    * @param targetPass      is, hms-db-password
    * @throws Exception
    */
   protected void run(String hmsConfigFile, String targetJdbcUrl, String targetUser, String targetPass)
         throws Exception {
      // Held outside the try so the finally block can close whichever sessions were opened even if
      // a later step throws.
      Session srcSession = null;
      Session dstSession = null;
      try {
         // Must run before copyDatabase because it sets externalDbType, which copyTable and
         // copyRow read.
         HmsDatabaseService srcDb = createExternalHmsDbService(hmsConfigFile);
         srcSession = srcDb.createEntityManager().unwrap(Session.class);
         log.info("\nsrcDb initialized\n");

         // The target keeps the same config file but overrides the URL, database type, user and
         // password.
         HmsDatabaseService dstDb = createEmbeddedDbService(hmsConfigFile, targetJdbcUrl, targetUser, targetPass);
         dstSession = dstDb.createEntityManager().unwrap(Session.class);
         log.info("\ndstDb initialized\n");

         long time = System.currentTimeMillis();
         copyDatabase(srcSession, dstSession);
         time = System.currentTimeMillis() - time;
         log.info("total rows copied: " + totalRows + " in " + time + " ms");

      } finally {
         if (srcSession != null) {
            srcSession.close();
         }
         if (dstSession != null) {
            dstSession.close();
         }
      }
   }

   HmsDatabaseService createExternalHmsDbService(String hmsConfigFilePath) throws Exception {
      HmsConfigService configService = new HmsConfigService(hmsConfigFilePath);
      configService.setProperty(CONFIG_FILE_LOCATION, hmsConfigFilePath);
      configService.setProperty(HIBERNATE_SHOW_SQL, "true");

      String dbTypeString = configService.getProperty("javax-persistence-database");
      // The source database type comes only from the config file's javax-persistence-database
      // property.
      externalDbType = HibernateDbType.fromValue(dbTypeString);

      HmsDatabaseService db = new DbServiceUtils(configService).createHmsDatabaseServicePrototype();
      db.setProperty("hibernate.hbm2ddl.auto", "");
      db.afterPropertiesSet();

      return db;
   }

   static HmsDatabaseService createEmbeddedDbService(String hmsConfigFilePath, String jbcUrl,
         String embdbUser, String embdbPass) throws Exception {
      HmsConfigService configService = new HmsConfigService(hmsConfigFilePath);
      configService.setProperty(CONFIG_FILE_LOCATION, hmsConfigFilePath);
      // Target settings are written into the config service before the prototype is built, so the
      // service connects to the given PostgreSQL URL.
      configService.setProperty("javax-persistence-jdbc-url", jbcUrl);
      configService.setProperty("javax-persistence-database", HibernateDbType.PGSQL.toString());
      configService.setProperty(HIBERNATE_SHOW_SQL, "true");
      configService.setProperty("hms-db-user", embdbUser);
      configService.setProperty("hms-db-password", embdbPass);

      HmsDatabaseService db = new DbServiceUtils(configService).createHmsDatabaseServicePrototype();
      db.setProperty("hibernate.hbm2ddl.auto", "");
      db.afterPropertiesSet();

      return db;
   }


   private void copyDatabase(Session srcSession, Session dstSession) throws SQLException {
      // Source and target must share a schema version; it is read from the source and picks the
      // PostgreSQL script to run.
      String schemaVer = getDatabaseSchemaVersion(srcSession);
      log.info("External DB schema version: [" + schemaVer + "]");
      setupDatabaseSchema(schemaVer, dstSession);

      // Table and foreign-key lists are taken from the target after the script runs, because only
      // the target's names and column types drive the copy.
      tableNames= getTableNames(dstSession);
      foreignKeyConstraints = getAllForeignKeyConstraints(dstSession);

      // With the constraints dropped, tables can be filled in metadata order without regard to
      // references between them.
      dropForeignKeyConstraints(dstSession);
      copyAllTables(srcSession, dstSession);
      restoreForeignKeyConstraints(dstSession);

      // Runs after the data is in place so the sequence restart is based on the copied ids.
      fixHibernateSequence(dstSession);
   }

   private void copyAllTables(Session srcSession, Session dstSession) throws SQLException {
      for (String tableName : tableNames) {

         // Each table is copied in full before the next one starts; copyTable returns that table's
         // row count.
         totalRows += copyTable(tableName, srcSession, dstSession);

      }
      log.info("total rows copied: " + totalRows);
   }

   /**
    * Common select, insert methods
    */
   private int copyTable(String tableName, Session srcSession, Session dstSession) throws SQLException {
      log.info("copy table " + tableName + " ...");

      // Column list comes from the target, and both the SELECT and the INSERT are built from it,
      // so column i matches on both sides.
      List<ColumnMetaData> pgColumnMetaData = getColumnMetaData(tableName, dstSession);
      // Primary key columns, in key order, become the ORDER BY that keeps paging stable.
      Iterator<String> primaryKeys = getPrimaryKeys(tableName, dstSession).iterator();

      SelectQuery selectQuery = createSelectQuery(pgColumnMetaData, tableName, primaryKeys, externalDbType);

      log.info("selectQuery:\n" + selectQuery);

      int offset = 0;
      int maxSize = MAX_PAGE_SIZE;

      // AtomicInteger lets the doWork lambda hand back the page's row count.
      AtomicInteger rows = new AtomicInteger(0);

      // Pages are read until one comes back short. Example: 2500 rows gives pages of 1000, 1000
      // and 500, so offset ends at 2500. Exactly 2000 rows gives a third, empty page before the
      // loop stops.
      do {
         try (ResultSet rs = selectRows(srcSession, selectQuery, offset, maxSize)) {

            dstSession.doWork(conn -> {
               int count = copyRows(rs, conn, tableName, pgColumnMetaData);
               rows.set(count);
            });

         }
         // The offset advances by the rows actually copied, which for a full page equals maxSize.
         offset += rows.get();
      } while (rows.get() >= maxSize);   // stop when number of rows returned is < maxSize

      // Closes the statement SelectQuery keeps open for its last page.
      selectQuery.close();

      log.info("copy table " + tableName + " ...OK (" + offset + " row(s))");

      // After the loop the offset equals the table's total row count.
      return offset;
   }

   /**
    * Copy one ResultSet ot another
    *
    * @return actual number of rows copied.
    */
   private int copyRows(ResultSet source, Connection destinaton, String tableName,
         List<ColumnMetaData> pgColumnMetaData) throws SQLException {

      int count = 0;

      String insertQuery = createInsertQuery(pgColumnMetaData, tableName);

      log.info("copy rows...");
      long time = System.currentTimeMillis();

      // Autocommit is off so the page's whole batch goes in as one transaction, committed below.
      destinaton.setAutoCommit(false);
      try (PreparedStatement insert = destinaton.prepareStatement(insertQuery)) {

         // Each source row is added to the batch; nothing is sent until executeBatch.
         while (source.next()) {
            copyRow(source, destinaton, insert, pgColumnMetaData);
            count++;
         }
         insert.executeBatch();

      }
      time = System.currentTimeMillis() - time;
      log.info("copy rows...OK (" + count + " rows in " + time + " ms)");

      // Commit happens once per page, so a failure mid-table leaves earlier pages committed.
      destinaton.commit();

      return count;
   }

   private void copyRow(ResultSet source, Connection destinaton, PreparedStatement insert,
         List<ColumnMetaData> pgColumnMetaData) throws SQLException {

      // Read a row from result set and put to insert statement
      for (int i = 1; i <= pgColumnMetaData.size(); i++) {
         // Position i is shared by the SELECT result columns, this metadata list and the INSERT
         // placeholders, since all three come from the same list.
         ColumnMetaData colMeta = pgColumnMetaData.get(i - 1);
         // PostgreSQL text columns are moved as CLOBs instead of generic objects.
         if (colMeta.typeName.equals("text")) {

            insert.setClob(i, source.getClob(i));

         } else {

            Object obj = source.getObject(i);

            // Oracle's driver returns its own TIMESTAMP type and NUMBER values as BigDecimal, so
            // these are converted to types the PostgreSQL driver accepts.
            if (externalDbType == HibernateDbType.ORACLE) {
               if (obj instanceof TIMESTAMP) {
                  // oracle.sql.TIMESTAMP becomes a java.sql.Timestamp.
                  obj = ((TIMESTAMP) obj).timestampValue();
               } else if (obj instanceof BigDecimal) {
                  // A numeric value whose target column is BIT is re-read as a boolean, because
                  // the target expects a boolean.
                  if (colMeta.type == Types.BIT) {
                     obj = source.getBoolean(i);
                  }
               }
            }

            insert.setObject(i, obj);
         }
      }
      log.trace("insert:\n" + insert);

      // Rows collect in the batch until copyRows calls executeBatch at the end of the page.
      insert.addBatch();
   }

   List<String> getTableNames(Session session) {
      List<String> tableNames = new ArrayList<>();

      session.doWork(conn -> {
         DatabaseMetaData databaseMetaData = conn.getMetaData();
         String[] types = {"TABLE"};
         // Lists every object of type TABLE visible on the connection, with no catalog or schema
         // filter.
         try (ResultSet resultSet = databaseMetaData.getTables(null, null, null, types)) {

         log.info("\ntables:");

         while (resultSet.next()) {
            String tableName = resultSet.getString("TABLE_NAME");
            log.info(tableName);
            tableNames.add(tableName);
         }
         }

         log.info("\n");
      });

      return tableNames;
   }

   private static String createInsertQuery(List<ColumnMetaData> columns, String tableName) {
      StringBuilder sb = new StringBuilder();
      // Example: columns id and name on table t give "INSERT INTO t (id,name) VALUES (?,?)".
      sb.append("INSERT INTO ").append(tableName);
      sb.append(" (");
      columns.forEach(cn -> sb.append(cn.name).append(","));
      // Removes the trailing comma after the last column name; the same trim follows the
      // placeholder loop.
      sb.setLength(sb.length() - 1);
      sb.append(") VALUES (");

      for (int i = 0; i < columns.size(); i++) {
         sb.append("?").append(",");
      }
      sb.setLength(sb.length() - 1);

      sb.append(")");

      return sb.toString();
   }

   ResultSet selectRows(Session session, SelectQuery selectQuery, int offset, int maxSize) {
      // AtomicReference carries the ResultSet out of the lambda. The ResultSet stays usable after
      // doWork returns because the SelectQuery still holds its statement.
      AtomicReference<ResultSet> rsRef = new AtomicReference<>();
      session.doWork(conn -> {
         try {
            log.info("select offset=" + offset + "; maxSize=" + maxSize + ":\n" + selectQuery.toString());
            ResultSet rs = selectQuery.executeQuery(conn, offset, maxSize);
            rsRef.set(rs);
         } catch (Exception e) {
            // Checked exceptions cannot leave the lambda, so they are rethrown unchecked.
            throw new RuntimeException(e);
         }
      });

      return rsRef.get();
   }

   /**
    * Column name, database type name and java.sql.Types code as reported by the target's metadata.
    */
   static class ColumnMetaData {
      String name;
      String typeName;
      int type;

      public ColumnMetaData(String name, String typeName, int type) {
         this.name = name;
         this.typeName = typeName;
         this.type = type;
      }

      @Override
      public String toString() {
         return "ColumnMetaData{" +
               "name='" + name + '\'' +
               ", typeName='" + typeName + '\'' +
               ", type=" + type +
               '}';
      }
   }

   List<ColumnMetaData> getColumnMetaData(String tableName, Session session) {

      List<ColumnMetaData> cols = new ArrayList<>();

      session.doWork(conn -> {
         DatabaseMetaData dbMetaData = conn.getMetaData();
         // PostgreSQL keeps unquoted identifiers in lower case, so the name is lowercased for the
         // metadata lookup.
         try (ResultSet columns = dbMetaData.getColumns(null, null, tableName.toLowerCase(), null)) {

         while (columns.next()) {

            String columnName = columns.getString("COLUMN_NAME");
            // java.sql.Types int code, instead of 'data type name'
            int type = columns.getInt("DATA_TYPE");
            String typeName = columns.getString("TYPE_NAME");

            cols.add(new ColumnMetaData(columnName, typeName, type));
            log.info(tableName + ": " + cols.get(cols.size() - 1));
         }
         }
      });

      return cols;
   }

   Collection<String> getPrimaryKeys(String tableName, Session session) {
      // TreeMap keyed by KEY_SEQ returns composite key columns in key order, whatever order the
      // metadata rows arrive in.
      Map<Integer, String> cols = new TreeMap<>();

      session.doWork(conn -> {
         DatabaseMetaData dbMetaData = conn.getMetaData();
         try (ResultSet pks = dbMetaData.getPrimaryKeys(null, null, tableName.toLowerCase())) {

         while (pks.next()) {

            String columnName = pks.getString("COLUMN_NAME");
            int keySeq = pks.getInt("KEY_SEQ");
            String pkName = pks.getString("PK_NAME");

            log.info(tableName + ".PK." + keySeq + ": " + columnName + "/" + pkName);
            cols.put(keySeq, columnName);
         }
         }
      });

      return cols.values();
   }

   private void fixHibernateSequence(Session session) {
      // Builds one query that takes the largest id over all tables listed in tablesUsingSequences,
      // joined by UNION.
      StringBuilder sb = new StringBuilder("select max(id) from  \n(\n");

      boolean first = true;
      for (String tableName : tablesUsingSequences) {
         // Each listed table must have exactly one primary key column; a second one throws
         // IllegalStateException.
         Iterator<String> primaryKeys = getPrimaryKeys(tableName, session).iterator();
         String pk = primaryKeys.next();
         if (primaryKeys.hasNext()) {
            throw new IllegalStateException("expected single primary key for " + tableName);
         }

         if (!first) {
            sb.append("union\n");
         }
         // coalesce turns an empty table's null max into 0, so every branch yields a number.
         sb.append("select coalesce(max(" + pk + "), 0) as id from " + tableName + "\n");
         first = false;
      }
      sb.append(") ids;");

      final String maxIdQuery = sb.toString();
      log.info("maxIdQuery:\n" + maxIdQuery);

      session.doWork(conn -> {
         long maxId;
         try (Statement stmt = conn.createStatement();
               ResultSet rs = stmt.executeQuery(maxIdQuery);) {

            rs.next();
            maxId = rs.getLong(1);
            log.info("maxId: " + maxId);

            // The restart value is the largest id plus 1000. Example: max id 4200 restarts the
            // sequence at 5200.
            maxId += 1000;
         }

         try (Statement stmt = conn.createStatement();) {

            String updateSequenceQuery = "alter sequence hibernate_sequence restart with " + maxId;
            stmt.execute(updateSequenceQuery);

            log.info("fixing the sequence: \n" + updateSequenceQuery);
            // Committed here so the restart is kept before the check below.
            conn.commit();

         } catch (SQLException e) {
            log.error("Exception occurred while fixing \"hibernate_sequence\".", e);
            conn.rollback();
            throw e;
         }

         // Reads one nextval only to log the value the sequence now hands out.
         try (Statement stmt = conn.createStatement();
               ResultSet rs = stmt.executeQuery("SELECT nextval('hibernate_sequence')");) {

            rs.next();
            long nextId = rs.getLong(1);
            log.info("nextId: \n" + nextId);
         }
      });
   }

   /**
    * One foreign-key row from metadata, able to render the matching add or drop ALTER TABLE
    * statement.
    */
   static class ForeignKey {
      String fkTable, fkName, fkColumnName, pkTableName;

      ForeignKey(String fkTable, String fkName, String fkColumnName, String pkTableName) {
         this.fkTable = fkTable;
         this.fkName = fkName;
         this.fkColumnName = fkColumnName;
         this.pkTableName = pkTableName;
      }

      String createStatement() {
         return String.format("alter table %s add constraint %s foreign key (%s) references %s;",
               fkTable, fkName, fkColumnName, pkTableName);
      }

      String dropStatement() {
         return String.format("alter table %s drop constraint %s;",
               fkTable, fkName);
      }
   }

   private List<ForeignKey> getAllForeignKeyConstraints(Session session) {
      List<ForeignKey> list = new ArrayList<>();

      session.doWork(conn -> {
         DatabaseMetaData dbMetaData = conn.getMetaData();

         for (String table : tableNames) {
            // Imported keys are the foreign keys declared on this table; each metadata row becomes
            // one ForeignKey.
            try (ResultSet ik = dbMetaData.getImportedKeys(null, null, table)) {

            while (ik.next()) {
               String fkTable = ik.getString("FKTABLE_NAME");
               String fkName = ik.getString("FK_NAME");
               String fkColumnName = ik.getString("FKCOLUMN_NAME");
               String pkTableName = ik.getString("PKTABLE_NAME");

               list.add(new ForeignKey(fkTable, fkName, fkColumnName, pkTableName));
            }
            }
         }
      });
      return list;
   }

   private void dropForeignKeyConstraints(Session session) {
      processForeignKeyConstraints(session, ForeignKey::dropStatement, "Drop foreign key contraints");
   }

   private void restoreForeignKeyConstraints(Session session) {
      processForeignKeyConstraints(session, ForeignKey::createStatement, "Restore foreign key contraints");
   }

   /**
    * Runs the statement produced by mapper for every captured constraint in one transaction. A
    * failed statement is logged and skipped, so the remaining constraints are still processed.
    */
   private void processForeignKeyConstraints(Session session, Function<ForeignKey, String> mapper, String logMsg) {
      log.info(logMsg + "...");

      session.doWork(conn -> {
         try (Statement stmt = conn.createStatement()) {

         conn.setAutoCommit(false);
         for (ForeignKey foreignKeyConstraint : foreignKeyConstraints) {

            String statement = mapper.apply(foreignKeyConstraint);
            Savepoint savepoint = conn.setSavepoint();

            try {
               stmt.executeUpdate(statement);
               conn.releaseSavepoint(savepoint);

               log.info("[EXECUTED] " + statement);
            } catch (SQLException e) {
               conn.rollback(savepoint);
               log.error("[FAILED] " + statement + " : " + e.getMessage());
            }
         }
         // One commit covers all drops or all restores.
         conn.commit();
         }
      });

      log.info(logMsg + "...OK");
   }


   protected SelectQuery createSelectQuery(
         List<ColumnMetaData> columnNames, String tableName, Iterator<String> primaryKeys,
         HibernateDbType dbType) {

      // Only SQL Server and Oracle sources have a paging query; any other type throws.
      switch (dbType) {
         case MS_SQL_SERVER:
            return new MSSQLSelectQuery(columnNames, tableName, primaryKeys);

         case ORACLE:
            return new OracleSelectQuery(columnNames, tableName, primaryKeys);

         default:
            throw new IllegalStateException(dbType + " is not supported");
      }
   }

   /**
    * Holds the query text and the prepared statement for the current page; executeQuery replaces
    * the statement on each call, and close releases the last one.
    */
   static abstract class SelectQuery {

      PreparedStatement select = null;
      String query;

      public abstract ResultSet executeQuery(Connection conn, int offset, int maxSize) throws SQLException;

      /**
       * Paging by row number needs a fixed order, so a table with no primary key is ordered by all
       * its columns instead.
       */
      Iterator<String> orderByColumns(List<ColumnMetaData> columnNames, String tableName,
                                      Iterator<String> primaryKeys) {
         // no primary keys -> sort by all columns
         if (!primaryKeys.hasNext()) {
            log.info("table " + tableName + " has no primary keys -> using order by all columns");
            primaryKeys = columnNames.stream().map(cmd -> cmd.name).collect(Collectors.toList()).iterator();
         }
         return primaryKeys;
      }

      void close() throws SQLException {
         if (select != null) {
            select.close();
            select = null;
         }
      }

      @Override
      public String toString() {
         return query;
      }
   }

   static class MSSQLSelectQuery extends SelectQuery {

      public MSSQLSelectQuery(List<ColumnMetaData> columnNames, String tableName, Iterator<String> primaryKeys) {
         query = buildQuery(columnNames, tableName, primaryKeys);
      }

      @Override
      public ResultSet executeQuery(Connection conn, int offset, int maxSize) throws SQLException {
         // The previous page's statement is closed first, which also closes the ResultSet it
         // returned.
         if (select != null) {
            select.close();
         }

         select = conn.prepareStatement(query);
         // Row numbers start at 1. Example: offset 1000 with maxSize 1000 selects rows 1001 to
         // 2000.
         int minRow = offset + 1;
         int maxRow = offset + maxSize;
         select.setInt(1, minRow);
         select.setInt(2, maxRow);
         return select.executeQuery();
      }

      /**
       * select <col_names> from
       * ( SELECT <col_names> ROW_NUMBER() OVER (ORDER BY <theprimarykeyfield> ) AS RowNum
       * FROM <yourtable> ) MyResults
       * WHERE RowNum BETWEEN ? AND ? //e.g. 1 100.
       */
      private String buildQuery(List<ColumnMetaData> columnNames, String tableName, Iterator<String> primaryKeys) {

         Iterator<String> orderByColumns = orderByColumns(columnNames, tableName, primaryKeys);

         StringBuilder sb = new StringBuilder();
         // ROW_NUMBER is computed in a common table expression and filtered by the outer SELECT,
         // so RowNum does not appear in the result columns.
         sb.append("WITH MyResults AS\n(\n    SELECT ");
         // The trailing comma left by this loop separates the last column from ROW_NUMBER.
         columnNames.forEach(cmd -> sb.append(cmd.name).append(","));
         sb.append(" ROW_NUMBER() OVER (ORDER BY ");
         orderByColumns.forEachRemaining(pk -> sb.append(pk).append(","));
         sb.setLength(sb.length() - 1);
         sb.append(") AS RowNum\n");
         sb.append("    FROM " + tableName + "\n");
         sb.append(")\n\n");

         sb.append("SELECT ");
         columnNames.forEach(cmd -> sb.append(cmd.name).append(","));
         sb.setLength(sb.length() - 1);

         sb.append(" FROM MyResults\n WHERE RowNum BETWEEN ? AND ?");

         return sb.toString();
      }
   }

   static class OracleSelectQuery extends SelectQuery {
      /**
       * Page size baked into the FIRST_ROWS hint when the query text is built.
       */
      int firstRows = MAX_PAGE_SIZE;

      public OracleSelectQuery(List<ColumnMetaData> columnNames, String tableName, Iterator<String> primaryKeys) {
         query = buildQuery(columnNames, tableName, primaryKeys, firstRows);
      }

      @Override
      public ResultSet executeQuery(Connection conn, int offset, int maxSize) throws SQLException {
         // The hint and query are fixed at construction, so pages larger than firstRows are
         // refused.
         if (maxSize > firstRows) {
            throw new IllegalArgumentException();
         }
         if (select != null) {
            select.close();
         }
         select = conn.prepareStatement(query);
         int minRow = offset + 1;
         int maxRow = offset + maxSize;
         // The placeholders run upper bound first: ROWNUM <= maxRow, then rnum >= minRow. Example:
         // offset 0 and maxSize 1000 bind 1000 and 1.
         select.setInt(1, maxRow);
         select.setInt(2, minRow);
         return select.executeQuery();
      }

      /*
select col1, col2, col3, col4
from (
         select /*+ FIRST_ROWS(n) * /
                a.col1, a.col2, a.col3, a.col4, rownum rnum
         from (
                  select col1, col2, col3, col4
                  from table1
                  order by col5
              ) a
         where rownum <= ?
)
where rnum  >= ?
      */
      private String buildQuery(List<ColumnMetaData> columnNames, String tableName, Iterator<String> primaryKeys,
                                int firstRows) {
         Iterator<String> orderByColumns = orderByColumns(columnNames, tableName, primaryKeys);

         StringBuilder sb = new StringBuilder();
         sb.append("select ");
         columnNames.forEach(cmd -> sb.append(cmd.name).append(","));
         sb.setLength(sb.length() - 1);
         sb.append(" from ( select /*+ FIRST_ROWS(" + firstRows + ") */ \n");
         // The middle select adds ROWNUM as rnum; the outer select lists only the real columns, so
         // rnum is not in the result.
         columnNames.forEach(cmd -> sb.append("a." + cmd.name).append(","));
         sb.append("ROWNUM rnum \n");
         sb.append("      from (select ");

         columnNames.forEach(cmd -> sb.append(cmd.name).append(","));
         sb.setLength(sb.length() - 1);
         sb.append(" FROM ").append(tableName);
         sb.append(" ORDER BY ");
         orderByColumns.forEachRemaining(column -> sb.append(column).append(","));
         sb.setLength(sb.length() - 1);
         sb.append(") a \n");
         sb.append("      where ROWNUM <= ? ) \n");
         sb.append("where rnum  >= ?");

         return sb.toString();
      }
   }

   String getDatabaseSchemaVersion(Session session) {
      AtomicReference<String> ref = new AtomicReference<>();
      session.doWork(conn -> {
         // todo: get this from Hibernate runtime instead
         try (Statement stmt = conn.createStatement();
         // The version is read from the first row of LocalServerEntity on the source; an empty
         // table throws.
               ResultSet rs = stmt.executeQuery("SELECT dbVersion FROM LocalServerEntity")) {
         if (rs.next()) {
            String schemaVer = rs.getString(1);
            ref.set(schemaVer);
         } else {
            throw new RuntimeException("Unable to determine external DB schema version");
         }
         }
      });

      return ref.get();
   }

   void setupDatabaseSchema(String schemaVer, Session session) {
      log.info("Setup schema [" + schemaVer + "]...");

      // Example: schema version 8.1 runs the script vr-8.1.sql.
      session.doWork(conn -> execPostgreSQLScript(conn, "vr-" + schemaVer + ".sql"));

      log.info("Setup schema [" + schemaVer + "]...OK");
   }

   void execPostgreSQLScript(Connection conn, String scriptFile) {
      try {
         // The system property com.vmware.hms.sqlfolder overrides the script directory; blank or
         // unset uses the built-in default path.
         String dir = System.getProperty("com.vmware.hms.sqlfolder");
         if (StringUtil.isTrimmedEmptyOrNull(dir)) {
            dir = "/opt/vmware/hms/libs/sql/pgsql";
         }
         scriptFile = dir + "/" + scriptFile;

         execSqlScript(conn, scriptFile);

      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   void execSqlScript(Connection conn, String scriptFile) throws IOException, SQLException {
      try (Statement stmt = conn.createStatement()) {

      // Autocommit is on so each statement commits by itself and one failure does not undo the
      // others.
      conn.setAutoCommit(true);

      String content = new String(Files.readAllBytes(Paths.get(scriptFile)));
      // The script is cut into statements at every semicolon.
      String[] statements = content.split(";");

      for (String line : statements) {

         line = line.replaceAll("(?m)^\\s*--.*$", "").trim();

         // Comment lines are removed from each piece and blank pieces are skipped; failures
         // are logged and the next statement still runs.
         if (!line.startsWith("--") && !StringUtil.isTrimmedEmptyOrNull(line)) {
            try {
               stmt.executeUpdate(line);

               log.info("[EXECUTED] " + line);
            } catch (SQLException e) {
               log.error("[FAILED] " + line + " : " + e.getMessage());
            }
         }
      }
      }
   }

}
