/*
 * Turns HMS configuration values into a DbSettings object describing the database connection, and
 * turns that object back into configuration keys. getDbProperties chooses the type from the JDBC
 * URL prefix. SQL Server and Oracle settings are copied from the given map, while a postgresql URL
 * switches to getEmbeddedDbProperties, which reads the instance, user and password from the
 * embedded database file instead. DbSettings reports its type, tells whether the database is
 * embedded, and exports itself with a Base64-encoded password.
 */
package com.vmware.hms.config.db;

import com.vmware.hms.config.Const.Config;
import com.vmware.hms.config.Const.Db;
import com.vmware.hms.config.Const.EmbDbConfig;
import com.vmware.hms.config.Const.Error;
import com.vmware.hms.config.error.BadEmbbededDbConfigurationError;
import com.vmware.hms.config.error.IllegalArgumentError;
import com.vmware.hms.config.error.VrConfigException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;

/**
 * Extracts needed DB configuration from the HMS configuration.
 */
public class DbConfigurer {

   public DbSettings getDbProperties(Map<String, String> props) {
      // The URL key must be present: a missing value makes startsWith throw NullPointerException
      // before any type check.
      String jdbcUrl = props.get(Config.JAVAX_PERSISTENCE_JDBC_URL);

      // get values
      String dbType = null;
      if (jdbcUrl.startsWith("jdbc:postgresql:")) {
         dbType = Db.PGSQL;
      } else if (jdbcUrl.startsWith("jdbc:sqlserver:")) {
         dbType = Db.MSSQL;
      } else if (jdbcUrl.startsWith("jdbc:oracle:")) {
         dbType = Db.ORACLE;
      } else {
         throw new IllegalArgumentError("Invalid JDBC URI: " + jdbcUrl, null, Arrays.asList(new String[]{Config.JAVAX_PERSISTENCE_JDBC_URL}));
      }

      if (!dbType.equals(Db.PGSQL)) {
         return this.getExternalDbProperties(dbType, props.get(Config.JAVAX_PERSISTENCE_JDBC_URL), props.get(Config.HMS_DB_USER),
               props.get(Config.HMS_DB_PASSWORD));
      } else {
         // For postgresql the URL, user and password in props are ignored; all of them come from
         // the embedded configuration file.
         return this.getEmbeddedDbProperties();
      }
   }

   public DbSettings getDbProperties(Properties p) {
      // Properties holds its keys and values as Object, so the double cast lets this method reuse
      // the Map version; a non-String value fails with ClassCastException when it is read.
      return this.getDbProperties((Map<String, String>) (Object) p);
   }

   /**
    * Produces db settings for an external database.
    */
   public DbSettings getExternalDbProperties(String dbType, String db, String user, String pass) {
      return new DbSettings(dbType, db, user, pass);
   }

   /**
    * Produces db settings pointing at the embedded database, read from the embedded database configuration file.
    */
   public static DbConfigurer.DbSettings getEmbeddedDbProperties() {
      Properties p = new Properties();

      try (InputStream is = new FileInputStream(Db.EMB_DB_CFG)) {
         // A missing or unreadable file becomes BadEmbbededDbConfigurationError, with the
         // IOException as its cause.
         p.load(is);
      } catch (IOException e) {
         throw new BadEmbbededDbConfigurationError("Unable to load embedded database configuration file", e);
      }

      Map<String, String> pMap = (Map<String, String>) (Object) p;

      // trim quotes if found
      Map<String, String> cMap = new HashMap<String, String>();
      for (Entry<String, String> entry : pMap.entrySet()) {
         // After whitespace is trimmed, at most one leading and one trailing quote are removed,
         // each on its own. A value of 'db1' becomes db1, and a lone quote character becomes an
         // empty string.
         String val = entry.getValue().trim();
         if (val.startsWith("'")) {
            val = val.substring(1);
         }
         if (val.endsWith("'")) {
            val = val.substring(0, val.length() - 1);
         }
         cMap.put(entry.getKey(), val);
      }

      // Only the presence of a key is checked, so an empty value passes.
      for (String req : new String[]{EmbDbConfig.EMB_DB_INSTANCE, EmbDbConfig.EMB_DB_USER, EmbDbConfig.EMB_DB_PASSWORD}) {
         if (!cMap.containsKey(req)) {
            throw new BadEmbbededDbConfigurationError("Required entry missing: " + req);
         }
      }

      // The instance value is appended directly after jdbc:postgresql:, so an instance value X
      // gives jdbc:postgresql:X.
      return new DbSettings(Db.PGSQL, "jdbc:postgresql:" + cMap.get(EmbDbConfig.EMB_DB_INSTANCE), cMap.get(EmbDbConfig.EMB_DB_USER),
            cMap.get(EmbDbConfig.EMB_DB_PASSWORD));
   }

   /**
    * Database settings for the HMS appliance, separate for embedded and external DB.
    */
   public static class DbSettings {
      protected final String dbType;
      protected final String jdbcUrl;
      protected final String user;
      protected final String password;

      public DbSettings(String dbType, String jdbcUrl, String user, String password) {
         this.dbType = dbType;
         this.jdbcUrl = jdbcUrl;
         this.user = user;
         this.password = password;
      }

      public String getDbType() {
         return dbType;
      }

      public String getJdbcUrl() {
         return jdbcUrl;
      }

      public String getUser() {
         return user;
      }

      public String getPassword() {
         return password;
      }

      public boolean isEmbeddedDb() {
         // True only for PGSQL, which getDbProperties produces only through the embedded file.
         return Db.PGSQL.equals(dbType);
      }

      public Map<String, String> toConfigXmlSettings() {
         Map<String, String> ret = new HashMap<String, String>();
         ret.put(Config.JAVAX_PERSISTENCE_DATABASE, dbType);
         ret.put(Config.JAVAX_PERSISTENCE_JDBC_URL, jdbcUrl);
         ret.put(Config.HMS_DB_USER, user);

         // export password Base64-encoded - this can't really be relied upon but
         // at least we avoid putting passwords in the clear
         String safePass;
         try {
            // Encodes the UTF-8 bytes, so abc becomes YWJj; a null password throws
            // NullPointerException. UTF-8 is always supported by the JVM, so the catch is not
            // expected to run.
            safePass = new String(Base64.encodeBase64(this.password.getBytes("UTF-8")), "UTF-8");
         } catch (UnsupportedEncodingException e) {
            throw new VrConfigException("Remote failure.", e, Error.GENERAL_FAILURE, null);
         }

         ret.put(Config.HMS_DB_PASSWORD, safePass);
         return ret;
      }
   }
}
