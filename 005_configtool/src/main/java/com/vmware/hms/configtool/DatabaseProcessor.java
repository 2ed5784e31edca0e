/*
 * Creates, drops and upgrades the database described by an XML configuration file, and reads a few
 * values back from it, for each supported database type. The constructor loads the configuration
 * once, and every operation reads the type, URL and credentials from those stored properties. Each
 * operation builds an anonymous JdbcRunnable: its run method opens a connection, turns off
 * auto-commit, hands a Statement to withStatement and commits or rolls back. The script runners
 * read SQL files one line per statement, and the location helpers decide which file is read from
 * the database type, the upgrade path and an optional system property.
 */
package com.vmware.hms.configtool;

import com.vmware.hms.cfg.ConfigurationException;
import com.vmware.jvsl.persistence.impl.HibernateDbType;
import com.vmware.jvsl.util.ConfigUtils;
import com.vmware.jvsl.util.ExtendedProductVersion;
import com.vmware.jvsl.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Database processor which can create, drop or upgrade HMS database based on given url string.
 *
 */
public class DatabaseProcessor {

    /**
     * Token replaced in every line of an MS SQL script with the database name taken from the JDBC
     * URL, before the line is examined further.
     */
    public static final String DB_NAME_PLACEHOLDER = "@@DATABASE_NAME@@";

    /**
     * Matched with contains, not as an exact key, so any URL segment holding this text is treated
     * as the database property.
     */
    public static final String MSSQL_DATABASE_PROPERTY_NAME = "database";

    /**
     * URL prefixes that extractDatabaseName tests with startsWith to choose how a URL is parsed; a
     * URL matching none of them is rejected.
     */
    public static final String ORACLE_START_WITH   = "jdbc:oracle:thin:@";
    public static final String SQL_START_WITH      = "jdbc:sqlserver://";
    public static final String PGSQL_START_WITH    = "jdbc:postgresql:";

    private static final String SQL_SCRIPT_CREATE_DB_FILE       = "createDb.sql";
    private static final String SQL_SCRIPT_DROP_DB_FILE         = "dropDb.sql";
    /**
     * Upgrade path names that become the {0} part of SQL_SCRIPT_UPGRADE_FILE_PATTERN; each names
     * the version range a single script moves the schema across.
     */
    private static final String SQL_UPGRADE_PATH_51XX_TO_5500   = "51xx_to_5500";
    private static final String SQL_UPGRADE_PATH_55XX_TO_5600   = "55xx_to_5600";
    private static final String SQL_UPGRADE_PATH_56XX_TO_5800   = "56xx_to_5800";
    private static final String SQL_UPGRADE_PATH_58XX_TO_6000   = "58xx_to_6000";
    private static final String SQL_UPGRADE_PATH_60xx_TO_6100   = "60xx_to_6100";
    private static final String SQL_UPGRADE_PATH_61xx_TO_6500   = "61xx_to_6500";
    private static final String SQL_UPGRADE_PATH_65xx_TO_8000   = "65xx_to_8000";
    private static final String SQL_UPGRADE_PATH_80xx_TO_8100   = "80xx_to_8100";
    private static final String SQL_UPGRADE_PATH_81xx_TO_8200   = "81xx_to_8200";
    private static final String SQL_UPGRADE_PATH_82xx_TO_8300   = "82xx_to_8300";
    private static final String SQL_UPGRADE_PATH_830x_TO_8310   = "830x_to_8310";
    private static final String SQL_UPGRADE_PATH_831x_TO_8320   = "831x_to_8320";
    private static final String SQL_UPGRADE_PATH_832x_TO_8400   = "832x_to_8400";
    private static final String SQL_UPGRADE_PATH_84xx_TO_8500   = "84xx_to_8500";
    private static final String SQL_UPGRADE_PATH_85xx_TO_8600   = "85xx_to_8600";
    private static final String SQL_UPGRADE_PATH_860x_TO_8700   = "860x_to_8700";

    /**
     * Keyed by the version an upgrade reaches, so looking up the HMS_8600_VERSION constant gives
     * "85xx_to_8600" and thus the file upgrade_85xx_to_8600.sql. A version with no entry gives
     * null.
     */
    public static final Map<ExtendedProductVersion, String> versionToSqlUpgradePath = new HashMap<>();
    static {

        versionToSqlUpgradePath.put(UpgradeProcessor.HMS_5500_VERSION, SQL_UPGRADE_PATH_51XX_TO_5500);
        versionToSqlUpgradePath.put(UpgradeProcessor.HMS_5600_VERSION, SQL_UPGRADE_PATH_55XX_TO_5600);
        versionToSqlUpgradePath.put(UpgradeProcessor.HMS_5800_VERSION, SQL_UPGRADE_PATH_56XX_TO_5800);
        versionToSqlUpgradePath.put(UpgradeProcessor.HMS_6000_VERSION, SQL_UPGRADE_PATH_58XX_TO_6000);
        versionToSqlUpgradePath.put(UpgradeProcessor.HMS_6100_VERSION, SQL_UPGRADE_PATH_60xx_TO_6100);
        versionToSqlUpgradePath.put(UpgradeProcessor.HMS_6500_VERSION, SQL_UPGRADE_PATH_61xx_TO_6500);
        versionToSqlUpgradePath.put(UpgradeProcessor.HMS_8000_VERSION, SQL_UPGRADE_PATH_65xx_TO_8000);
        versionToSqlUpgradePath.put(UpgradeProcessor.HMS_8100_VERSION, SQL_UPGRADE_PATH_80xx_TO_8100);
        versionToSqlUpgradePath.put(UpgradeProcessor.HMS_8200_VERSION, SQL_UPGRADE_PATH_81xx_TO_8200);
        versionToSqlUpgradePath.put(UpgradeProcessor.HMS_8300_VERSION, SQL_UPGRADE_PATH_82xx_TO_8300);
        versionToSqlUpgradePath.put(UpgradeProcessor.HMS_8310_VERSION, SQL_UPGRADE_PATH_830x_TO_8310);
        versionToSqlUpgradePath.put(UpgradeProcessor.HMS_8320_VERSION, SQL_UPGRADE_PATH_831x_TO_8320);
        versionToSqlUpgradePath.put(UpgradeProcessor.HMS_8400_VERSION, SQL_UPGRADE_PATH_832x_TO_8400);
        versionToSqlUpgradePath.put(UpgradeProcessor.HMS_8500_VERSION, SQL_UPGRADE_PATH_84xx_TO_8500);
        versionToSqlUpgradePath.put(UpgradeProcessor.HMS_8600_VERSION, SQL_UPGRADE_PATH_85xx_TO_8600);
        versionToSqlUpgradePath.put(UpgradeProcessor.HMS_8700_VERSION, SQL_UPGRADE_PATH_860x_TO_8700);
    }

    /**
     * MessageFormat pattern, so upgrade_{0}.sql with "60xx_to_6100" becomes
     * upgrade_60xx_to_6100.sql.
     */
    private static final String SQL_SCRIPT_UPGRADE_FILE_PATTERN = "upgrade_{0}.sql";

    /**
     * When this system property is non-blank, its value replaces the whole per-type folder, so one
     * folder serves every database type and no mssql, oracle or pgsql subfolder is appended.
     */
    public static final String SQL_SCRIPT_FOLDER_PROPERTY = "com.vmware.hms.sqlfolder";
    public static final String SQL_SCRIPTS_FOLDER = "/opt/vmware/hms/libs/sql";
    public static final String SQL_SCRIPTS_FOLDER_MSSQL = SQL_SCRIPTS_FOLDER + "/mssql";
    public static final String SQL_SCRIPTS_FOLDER_ORACLE = SQL_SCRIPTS_FOLDER + "/oracle";
    public static final String SQL_SCRIPTS_FOLDER_PGSQL = SQL_SCRIPTS_FOLDER + "/pgsql";

    /**
     * Loaded once in the constructor and read by every operation and by the inner JdbcRunnable,
     * which is why JdbcRunnable is an inner class rather than a static one.
     */
    private final Properties xmlDbProperties;

    public DatabaseProcessor(String hmsConfigFilePath)
            throws ParserConfigurationException, SAXException, IOException, ConfigurationException
            , SQLException {

        // A null path fails with ConfigurationException before any file access; a blank type found
        // later fails with IllegalStateException instead.
        if (null == hmsConfigFilePath) {
            throw new ConfigurationException("Input XML file is required.");
        }

        // Only the type is checked here; the URL, user and password are first read when a
        // connection is opened, so problems with them surface later.
        xmlDbProperties = ConfigUtils.loadPropsFromXml(hmsConfigFilePath);
        String dbTypeString = xmlDbProperties.getProperty("javax-persistence-database");
        if (StringUtil.isTrimmedEmptyOrNull(dbTypeString)) {
            throw new IllegalStateException("No database type found in configuration!!!");
        }
    }

    /**
     * Extracts database name from database URL string, depending on type of the database.
     *
     * @param jdbcUrlString database URL string.
     *
     * @return database name.
     */
    public static String extractDatabaseName(String jdbcUrlString) {
        // Returns null for a null URL; Oracle and PostgreSQL URLs give an empty string, because
        // their database is not named by a URL property.
        if (jdbcUrlString == null) {
            return null;
        }
        if (jdbcUrlString.startsWith(ORACLE_START_WITH)) {
            // Having service name, but not schema name, in ORACLE URLs.
            return "";
        } else if (jdbcUrlString.startsWith(SQL_START_WITH)) {
            // May return null when an MS SQL URL has no segment containing the database property.
            return extractDatabaseNameFromMSSQL(jdbcUrlString);
        } else if (jdbcUrlString.startsWith(PGSQL_START_WITH)) {
            return "";
        } else {
            // Any URL without one of the three known prefixes is rejected, so callers such as
            // createDatabase fail before a connection is attempted.
            throw new IllegalArgumentException("Cannot process url: " + jdbcUrlString + ", unrecognized database URL");
        }
    }

    /**
     * Splits the URL on semicolons and scans every segment; when several segments contain the
     * property name, the last one wins.
     */
    private static String extractDatabaseNameFromMSSQL(String jdbcUrlString) {
        // Microsoft SQL database URL example
        // jdbc:sqlserver://<host>:1433;database=testingdb;integratedSecurity=true
        String separator = ";";
        String[] splittedUrl = jdbcUrlString.split(separator);

        String result = null;
        for (String piece : splittedUrl) {
            // A segment with the property name but no "=" value, such as ";database", throws
            // IllegalArgumentException rather than returning null.
            if (piece.contains(MSSQL_DATABASE_PROPERTY_NAME)) {
                // database=testingdb
                String[] tuple = piece.split("=");

                // Only the text between the first and second "=" is kept, so "database=a=b" yields
                // "a".
                if (tuple.length > 1) {
                    result =  tuple[1];
                } else {
                    throw new IllegalArgumentException("No value for the database property specified in the URL " + jdbcUrlString);
                }
            }
        }

        // Null if the URL has no database property.
        return result;
    }

    // Remove database name from JDBC URL string
    // Example jdbc:sqlserver://<host>:1433;database=testingdb;integratedSecurity=true
    // Will be converted to: jdbc:sqlserver://<host>:1433;integratedSecurity=true

    public static String removeDatabaseNameFromMSSQL(String jdbcUrlString) {
        // Reuses the same parsing, so the URL is rejected when the database segment has no value.
        String dbName = extractDatabaseNameFromMSSQL(jdbcUrlString);

        // Removes only the exact text ";database=<name>". When the URL has no database property,
        // the name is null and the searched text ";database=null" is normally absent, leaving the
        // URL unchanged.
        return jdbcUrlString.replace(";" + MSSQL_DATABASE_PROPERTY_NAME + "=" + dbName, "");
    }

    /**
     * Get location for mssql create database script.
     */
    public static String getMsSqlCreateDbScriptLocation() {
        // Each location helper follows the same rule: a blank or missing system property falls
        // back to the built-in per-type folder, otherwise the property's folder is used directly.
        String sqlScriptSystemProperty = System.getProperty(SQL_SCRIPT_FOLDER_PROPERTY);
        if (StringUtil.isTrimmedEmptyOrNull(sqlScriptSystemProperty)) {
            sqlScriptSystemProperty = SQL_SCRIPTS_FOLDER_MSSQL + "/" +  SQL_SCRIPT_CREATE_DB_FILE;
        } else {
            sqlScriptSystemProperty = sqlScriptSystemProperty + "/" +  SQL_SCRIPT_CREATE_DB_FILE;
        }

        return sqlScriptSystemProperty;
    }

    /**
     * Get location for mssql drop database script.
     */
    public static String getMsSqlDropDbScriptLocation() {
        String sqlScriptSystemProperty = System.getProperty(SQL_SCRIPT_FOLDER_PROPERTY);
        if (StringUtil.isTrimmedEmptyOrNull(sqlScriptSystemProperty)) {
            sqlScriptSystemProperty = SQL_SCRIPTS_FOLDER_MSSQL + "/" + SQL_SCRIPT_DROP_DB_FILE;
        } else {
            sqlScriptSystemProperty = sqlScriptSystemProperty + "/" + SQL_SCRIPT_DROP_DB_FILE;
        }

        return sqlScriptSystemProperty;
    }

    /**
     * Get location for oracle drop database script.
     */
    public static String getOracleSqlDropDbScriptLocation() {
        String sqlScriptSystemProperty = System.getProperty(SQL_SCRIPT_FOLDER_PROPERTY);
        if (StringUtil.isTrimmedEmptyOrNull(sqlScriptSystemProperty)) {
            sqlScriptSystemProperty = SQL_SCRIPTS_FOLDER_ORACLE + "/" + SQL_SCRIPT_DROP_DB_FILE;
        } else {
            sqlScriptSystemProperty = sqlScriptSystemProperty + "/" + SQL_SCRIPT_DROP_DB_FILE;
        }

        return sqlScriptSystemProperty;
    }

    /**
     * Get location for upgrade database script.
     */
    public static String getUpgradeScriptLocation(HibernateDbType dbType, String upgradePath) {
        // Unlike the create and drop helpers, this one picks the built-in folder from dbType, so
        // one method serves all three database types.
        String sqlScriptSystemProperty = System.getProperty(SQL_SCRIPT_FOLDER_PROPERTY);
        // For upgradePath "85xx_to_8600" the file name is upgrade_85xx_to_8600.sql; a null path is
        // formatted by MessageFormat as upgrade_null.sql.
        String file = MessageFormat.format(SQL_SCRIPT_UPGRADE_FILE_PATTERN, upgradePath);

        // Example: PGSQL with no system property gives SQL_SCRIPTS_FOLDER_PGSQL +
        // "/upgrade_85xx_to_8600.sql"; with the property set to /x it gives
        // /x/upgrade_85xx_to_8600.sql whatever the type.
        if (StringUtil.isTrimmedEmptyOrNull(sqlScriptSystemProperty)) {
            String folder = null;

            switch (dbType) {
                case MS_SQL_SERVER:
                    folder = SQL_SCRIPTS_FOLDER_MSSQL;
                    break;
                case ORACLE:
                    folder = SQL_SCRIPTS_FOLDER_ORACLE;
                    break;
                case PGSQL:
                    folder = SQL_SCRIPTS_FOLDER_PGSQL;
                    break;
                default:
                    break;
            }

            // For a type other than the three handled cases, folder stays null, and string
            // concatenation produces a path starting with "null/".
            sqlScriptSystemProperty = folder + "/" + file;
        } else {
            sqlScriptSystemProperty = sqlScriptSystemProperty + "/" + file;
        }

        return sqlScriptSystemProperty;
    }

    /**
     * Execute script from source mssql script file.
     *
     * @param dbName Database name.
     * @param stmt SQL statement 
     * @param scriptFilePath Script file.
     *
     * @throws IOException if there are some problems with file.
     * @throws SQLException if some SQL error occurs.
     */
    public static void execMsSqlScript(String dbName, Statement stmt, String scriptFilePath)
            throws IOException, SQLException {

        App.LOG.debug("Executing mssql script " + scriptFilePath);

        BufferedReader reader = null;
        try {
            // Each line of the file is treated as one complete statement; statements spread over
            // several lines are not joined.
            reader = new BufferedReader(new FileReader(scriptFilePath));

            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // The placeholder is replaced before the select and comment tests, so every later
                // step sees the real database name.
                line = line.replace(DB_NAME_PLACEHOLDER, dbName);

                // A line starting with lower-case "select" is run as a query, and the first column
                // of its first row becomes the statement executed next, which lets a script build
                // SQL from data. This query runs outside the per-line try, so an SQLException from
                // it ends the script and propagates to the caller.
                if (line.startsWith("select")) {
                    ResultSet resultSet = stmt.executeQuery(line);
                    resultSet.next();
                    line = resultSet.getString(1);
                }  else if (line.startsWith("--") || StringUtil.isTrimmedEmptyOrNull(line)) {
                    continue;
                }

                // Failures of single statements are logged and skipped, so the rest of the script
                // still runs and the enclosing JdbcRunnable still commits whatever succeeded.
                try {
                    stmt.executeUpdate(line);
                    App.LOG.info("[EXECUTED] " + line);
                } catch (SQLException e) {
                    App.LOG.error("[FAILED] " + line + " : " + e.getMessage());
                }
            }

            App.LOG.debug("Script " + scriptFilePath + " executed successfully.");
        } finally {
            // The reader is closed on every path, and a failure to close is only logged so it
            // cannot hide an exception already thrown from the loop.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    App.LOG.warn("Cannot close reader for file " + scriptFilePath, e);
                }
            }
        }
    }

    /**
     * Execute script from source oracle sql script file.
     * 
     * @param stmt SQL statement
     * @param scriptFilePath Script file.
     *
     * @throws IOException if there are some problems with file.
     * @throws SQLException if some SQL error occurs.
     */
    public static void execOracleSqlScript(Statement stmt, String scriptFilePath)
            throws IOException, SQLException {

        App.LOG.debug("Executing oracle script " + scriptFilePath);

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(scriptFilePath));

            // Oracle scripts get no placeholder replacement and no select handling; every line
            // that is not skipped goes to executeUpdate.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Only lines whose first characters are "--" count as comments; a comment line
                // with leading spaces is sent to the database.
                if (line.startsWith("--") || StringUtil.isTrimmedEmptyOrNull(line)) {
                    continue;
                }
                try {
                    // As with the MS SQL runner, one failed line is logged and the loop moves on.
                    stmt.executeUpdate(line);
                    App.LOG.info("[EXECUTED] " + line);
                } catch (SQLException e) {
                    App.LOG.error("[FAILED] " + line + " : " + e.getMessage());
                }
            }
            
            App.LOG.debug("Script " + scriptFilePath + " executed successfully.");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    App.LOG.warn("Cannot close reader for file " + scriptFilePath, e);
                }
            }
        }
    }

    /**
     * Execute script from source PGSQL script file.
     *
     * @param stmt SQL statement
     * @param scriptFilePath Script file.
     *
     * @throws IOException if there are some problems with file.
     * @throws SQLException if some SQL error occurs.
     */
    public static void execPgsqlSqlScript(Statement stmt, String scriptFilePath)
            throws IOException, SQLException {

        App.LOG.debug("Executing pgsql script " + scriptFilePath);

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(scriptFilePath));

            // Unlike the MS SQL runner, comment and blank lines are skipped before the select
            // test, and select handling is case-sensitive.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Reset for every line, so only the current line decides whether executeQuery or
                // executeUpdate is used.
                boolean isStatement = true;
                if (line.startsWith("--") || StringUtil.isTrimmedEmptyOrNull(line)) {
                    continue;
                }

                // Lower-case "select" generates a statement from the first column of the first
                // row, which is then executed as an update, as in the MS SQL runner.
                if (line.startsWith("select")) {
                    ResultSet resultSet = stmt.executeQuery(line);
                    resultSet.next();
                    line = resultSet.getString(1);
                } else if (line.startsWith("SELECT")) {
                    // An upper-case "SELECT" line is itself run with executeQuery and its result
                    // is discarded, so the line runs for its effect only; a mixed-case "Select"
                    // line falls through to executeUpdate.
                    isStatement = false;
                }

                try {
                    // Either call can fail with an SQLException, which is caught below and logged
                    // so the script continues.
                    if (isStatement) {
                        stmt.executeUpdate(line);
                    } else {
                        stmt.executeQuery(line);
                    }
                    App.LOG.info("[EXECUTED] " + line);
                } catch (SQLException e) {
                    App.LOG.error("[FAILED] " + line + " : " + e.getMessage());
                }
            }

            App.LOG.debug("Script " + scriptFilePath + " executed successfully.");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    App.LOG.warn("Cannot close reader for file " + scriptFilePath, e);
                }
            }
        }
    }

    /**
     * Template for one JDBC operation: subclasses supply withStatement, and run wraps it in a
     * single transaction. Being an inner class, it reads the enclosing instance's xmlDbProperties,
     * so it can only be created from an instance of DatabaseProcessor.
     */
    public abstract class JdbcRunnable implements Runnable {
        @Override
        public void run() {
            // The URL is read outside the try so the close warning in finally can name the server.
            String jdbcUrl = getJdbcUrl();
            Connection conn = null;

            try {
                // Any failure in run, including a connection error or an
                // UnsupportedOperationException from withStatement, is logged and not rethrown, so
                // callers of run never see it.
                conn = createJdbcConnection(jdbcUrl);

                Statement stmt = conn.createStatement();
                // Auto-commit is turned off so every line a script executes belongs to one
                // transaction, committed at the end or rolled back on failure.
                conn.setAutoCommit(false);
                withStatement(stmt);
                // Reached only when withStatement returns normally; statements inside the script
                // runners whose failures were logged are not undone here.
                conn.commit();

            } catch (Exception e) {
                App.LOG.error("Cannot execute sql statement.", e);
                if (conn != null) {
                    try {
                        // Rollback is attempted only when a connection was opened; its own failure
                        // is logged so the original error stays the one reported.
                        conn.rollback();
                    } catch (Exception exc) {
                        App.LOG.error("Cannot rollback transaction.", exc);
                    } 
                }
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        App.LOG.warn("Cannot close connection to database server at " + jdbcUrl, e);
                    }
                }
            }
        }

        /**
         * Returns the first column of the first row as a string, or null when the query returns no
         * rows.
         */
        public String executeSelect(String sql) throws SQLException {
            String jdbcUrl = getJdbcUrl();
            Connection conn = null;

            String result = null;
            try {
                conn = createJdbcConnection(jdbcUrl);
                conn.setAutoCommit(false);
                Statement stmt = conn.createStatement();
                // The commit happens before the row is read, and the connection is closed in
                // finally only after the value has been read.
                ResultSet resultSet = stmt.executeQuery(sql);
                conn.commit();
                if (resultSet.next()) {
                    result = resultSet.getString(1);
                }
            } catch (SQLException e) {
                if (conn != null) {
                    try {
                        conn.rollback();
                    } catch (Exception exc) {
                        App.LOG.error("Cannot rollback transaction.", exc);
                    }
                }
                // Unlike run and executeIntSelect, a failure is rethrown after rollback, which
                // lets getLocalServerDbVersion propagate it.
                throw e;
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        App.LOG.warn("Cannot close connection to database server at " + jdbcUrl, e);
                    }
                }
            }

            return result;
        }

        /**
         * Returns null when any exception occurs, because every failure is logged and swallowed.
         */
        public Integer executeIntSelect(String sql) {
            String jdbcUrl = getJdbcUrl();
            Connection conn = null;

            Integer result = null;

            try {
                conn = createJdbcConnection(jdbcUrl);

                conn.setAutoCommit(false);
                Statement stmt = conn.createStatement();
                ResultSet resultSet = stmt.executeQuery(sql);
                conn.commit();
                if (resultSet.next()) {
                    // JDBC getInt returns 0 for an SQL NULL value, so a null column yields 0 here,
                    // while null means no rows or a failure.
                    result = resultSet.getInt(1);
                }
            } catch (Exception e) {
                App.LOG.error("Cannot execute sql statement.", e);
                if (conn != null) {
                    try {
                        conn.rollback();
                    } catch (Exception exc) {
                        App.LOG.error("Cannot rollback transaction.", exc);
                    }
                }
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        App.LOG.warn("Cannot close connection to database server at " + jdbcUrl, e);
                    }
                }
            }
            return result;
        }

        /**
         * Called by run with auto-commit already off; any exception it throws leads to a logged
         * rollback.
         */
        public abstract void withStatement(Statement stmt) throws IOException, SQLException ;

        /**
         * User and password come from the configuration on every call, so each operation opens its
         * own new connection.
         */
        private Connection createJdbcConnection(String jdbcUrl) throws SQLException {
            String username = xmlDbProperties.getProperty("hms-db-user");
            String password = xmlDbProperties.getProperty("hms-db-password");
            // The stored password is decoded from base64 before use, so the configuration must
            // hold the encoded form.
            password = StringUtil.base64DecodeWithCheck(password);
            
            Properties connProperties = new Properties();
            connProperties.setProperty("user", username);
            connProperties.setProperty("password", password);
            // This property is passed whatever the database type.
            connProperties.setProperty("oracle.jdbc.timezoneAsRegion", "false");

            // DriverManager picks the driver from the URL prefix, so the matching driver must be
            // on the class path.
            return DriverManager.getConnection(jdbcUrl, connProperties);
        }

        /**
         * Returns the URL actually used to connect, which can differ from the configured one.
         */
        private String getJdbcUrl() {
            String jdbcUrl = xmlDbProperties.getProperty("javax-persistence-jdbc-url");
            HibernateDbType dbType = HibernateDbType.fromValue(xmlDbProperties.getProperty("javax-persistence-database"));

            switch (dbType) {
                case MS_SQL_SERVER:
                    // The MS SQL connection opens without the database property, so statements
                    // that need the database name it themselves, as the "use [...]" prefixes and
                    // the script placeholder do.
                    jdbcUrl = removeDatabaseNameFromMSSQL(jdbcUrl);
                    break;
                case ORACLE:
                    // No need for any special processing. For "jdbc:oracle:thin:@//<ip>:<port>/<serviceName>:<schemaName>" type URL
                    // the URL is used as it is.
                    break;
                case PGSQL:
                    break;
                default:
                    throw new UnsupportedOperationException(dbType + " is still unsupported.");

            }
            return jdbcUrl;
        }
    }

    /**
     * The declared exceptions are never raised by run, which logs failures, so a failed create
     * goes unnoticed by the caller except in the log.
     */
    public void createDatabase() throws SQLException, IOException {
        final HibernateDbType dbType = HibernateDbType.fromValue(xmlDbProperties.getProperty("javax-persistence-database"));
        String jdbcUrl = xmlDbProperties.getProperty("javax-persistence-jdbc-url");
        // Computed before the connection opens; an unrecognized URL throws here, before run
        // starts.
        final String databaseName = extractDatabaseName(jdbcUrl);


        new JdbcRunnable() {
            @Override
            public void withStatement(Statement stmt) throws IOException, SQLException {
                // Only MS_SQL_SERVER runs a create script; ORACLE and PGSQL create nothing and
                // commit an empty transaction.
                switch (dbType) {
                    case MS_SQL_SERVER:
                        // The database name fills DB_NAME_PLACEHOLDER in the create script,
                        // because the connection itself has no database set.
                        execMsSqlScript(databaseName, stmt, getMsSqlCreateDbScriptLocation());
                        break;
                    case ORACLE:
                        // Nothing is created for "jdbc:oracle:thin:@//<ip>:<port>/<serviceName>:<schemaName>" type URL.
                        break;
                    case PGSQL:
                        break;
                    default:
                        throw new UnsupportedOperationException(dbType + " is still unsupported.");

                }
            }
        }.run();
    }

    /**
     * As with createDatabase, failures are logged inside run rather than thrown to the caller.
     */
    public void dropDatabase() throws SQLException, IOException {
        final HibernateDbType dbType = HibernateDbType.fromValue(xmlDbProperties.getProperty("javax-persistence-database"));
        String jdbcUrl = xmlDbProperties.getProperty("javax-persistence-jdbc-url");
        final String databaseName = extractDatabaseName(jdbcUrl);

        new JdbcRunnable() {
            @Override
            public void withStatement(Statement stmt) throws IOException, SQLException {
                switch (dbType) {
                    case MS_SQL_SERVER:
                        execMsSqlScript(databaseName, stmt, getMsSqlDropDbScriptLocation());
                        break;
                    case ORACLE:
                        // The Oracle drop script uses no database name, since extractDatabaseName
                        // gives an empty string for Oracle URLs.
                        execOracleSqlScript(stmt, getOracleSqlDropDbScriptLocation());
                        break;
                    // PGSQL reaches this branch; the exception is caught by run and logged, so
                    // dropDatabase returns normally.
                    default:
                        throw new UnsupportedOperationException("vPostgres is still unsupported.");
                }
            }
        }.run();
    }


    /**
     * Runs exactly one upgrade script, chosen by the target version; moving across several
     * versions needs one call per step.
     */
    public void upgradeDatabase(ExtendedProductVersion version) {
        // Null when the version has no entry, which makes the script location end in
        // upgrade_null.sql.
        final String upgradePath = versionToSqlUpgradePath.get(version);
        final HibernateDbType dbType = HibernateDbType.fromValue(xmlDbProperties.getProperty("javax-persistence-database"));
        String jdbcUrl = xmlDbProperties.getProperty("javax-persistence-jdbc-url");
        App.LOG.debug("DbType: " + dbType);

        App.LOG.debug("JdbcUrl: " + jdbcUrl);
        final String databaseName = extractDatabaseName(jdbcUrl);

        new JdbcRunnable() {
            @Override
            public void withStatement(Statement stmt) throws IOException, SQLException {
                // Resolved inside withStatement, so it is computed only after the connection has
                // been opened.
                String upgradeScriptLocation = getUpgradeScriptLocation(dbType, upgradePath);
                switch (dbType) {
                    case MS_SQL_SERVER:
                        execMsSqlScript(databaseName, stmt, upgradeScriptLocation);
                        break;
                    case ORACLE:
                        execOracleSqlScript(stmt, upgradeScriptLocation);
                        break;
                    case PGSQL:
                        // PostgreSQL upgrades use the runner that distinguishes lower- and
                        // upper-case select lines.
                        execPgsqlSqlScript(stmt, upgradeScriptLocation);
                        break;
                    default:
                        throw new UnsupportedOperationException("Unsupported db type " + dbType + ".");
                }
            }
        }.run();
    }

    /**
     * The empty withStatement exists only to satisfy the abstract method; this wrapper uses the
     * query helper, not run.
     */
    private String executeSelect(String sql) throws SQLException {
        return new JdbcRunnable() {
            @Override
            public void withStatement(Statement stmt) throws IOException, SQLException {
            }
        }.executeSelect(sql);
    }

    /**
     * Returns null rather than throwing on failure, because the inner helper swallows every
     * exception.
     */
    private Integer executeIntSelect(String sql) {
        return new JdbcRunnable() {
            @Override
            public void withStatement(Statement stmt) throws IOException, SQLException {
            }
        }.executeIntSelect(sql);
    }

    /**
     * Returns db version from ConfigEntryEntity or, if not present there,
     * from LocalServerEntity.
     * 
     * @return the version of the HMS server that is in the database.
     * @throws SQLException
     */
    public String getDbVersion() throws SQLException {
        // A null here means the key is missing or the query failed, and both cases fall back to
        // LocalServerEntity.
        String result = getConfigEntryValue("hms-db-version");
        if (result == null) {
            // Errors from this fallback query are not caught, so an SQLException reaches the
            // caller.
            result = getLocalServerDbVersion();
        }

        return result;
    }

    /**
     * Returns hms-server-uuid from ConfigEntryEntity table.
     * 
     * @return server uuid from the database.
     * @throws SQLException
     */
    public String getHmsServerUuid() throws SQLException {
        return getConfigEntryValue("hms-server-uuid");
    }

    /**
     * Failures are logged as warnings and turn into null, so callers cannot tell an error from a
     * missing key.
     */
    private String getConfigEntryValue(final String configKey) {
        final HibernateDbType dbType = HibernateDbType.fromValue(xmlDbProperties.getProperty("javax-persistence-database"));


        String result = null;

        switch (dbType) {
            case MS_SQL_SERVER:
                String jdbcUrl = xmlDbProperties.getProperty("javax-persistence-jdbc-url");
                final String databaseName = extractDatabaseName(jdbcUrl);
                try {
                    // The "use [name];" prefix switches the session to the configured database,
                    // which the connection URL no longer names.
                    result = executeSelect("use [" + databaseName + "]; select configValue from ConfigEntryEntity where configKey='" + configKey + "'");
                } catch (SQLException e) {
                    App.LOG.warn("Error while executing SQL statement: " + e.getLocalizedMessage());
                }
                break;
            case ORACLE:
                // No need for special processing for Oracle.
            case PGSQL:
                // No need for special processing for vPostgres.
            default:
                // Oracle and PGSQL fall through to this branch and query the table on the
                // connection as opened.
                try {
                    result = executeSelect("select configValue from ConfigEntryEntity where configKey='" + configKey + "'");
                } catch (SQLException e) {
                    App.LOG.warn("Error while executing SQL statement: " + e.getLocalizedMessage());
                }
                break;
        }

        return result;
    }

    /**
     * Unlike getConfigEntryValue, this lets SQLException escape, since executeSelect rethrows it.
     */
    private String getLocalServerDbVersion() throws SQLException {
        final HibernateDbType dbType = HibernateDbType.fromValue(xmlDbProperties.getProperty("javax-persistence-database"));

        String result = null;

        switch (dbType) {
            case MS_SQL_SERVER:
                String jdbcUrl = xmlDbProperties.getProperty("javax-persistence-jdbc-url");
                final String databaseName = extractDatabaseName(jdbcUrl);

                // Same "use [name];" prefix as in getConfigEntryValue, for the same reason.
                result = executeSelect("use [" + databaseName + "]; select dbVersion from LocalServerEntity");

                break;
            case ORACLE:
                // No need for special processing for Oracle.
            case PGSQL:
                // No need for special processing for vPostgres.
            default:
                // Returns the first row's dbVersion, or null when the table is empty.
                result = executeSelect("select dbVersion from LocalServerEntity");
                break;
        }

        return result;
    }

    /**
     * Returns null when the query fails or finds no rows, and 0 when trustMethod is SQL NULL,
     * because executeIntSelect swallows errors and uses getInt.
     */
    public Integer getTrustMode() throws SQLException {
        final HibernateDbType dbType = HibernateDbType.fromValue(xmlDbProperties.getProperty("javax-persistence-database"));

        Integer result = null;

        switch (dbType) {
            case MS_SQL_SERVER:
                String jdbcUrl = xmlDbProperties.getProperty("javax-persistence-jdbc-url");
                final String databaseName = extractDatabaseName(jdbcUrl);

                // The MS SQL query again names the database first, since the connection does not
                // select one.
                result = executeIntSelect("use [" + databaseName + "]; select trustMethod from LocalServerEntity");

                break;
            case ORACLE:
                // No need for special processing for Oracle.
            case PGSQL:
                // No need for special processing for vPostgres.
            default:
                // Oracle and PGSQL fall through here and read trustMethod from the first row
                // returned.
                result = executeIntSelect("select trustMethod from LocalServerEntity");
                break;
        }

        return result;
    }
}
