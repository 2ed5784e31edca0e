/*
 * Builds HmsDatabaseService instances that have not yet been started, either from explicit
 * arguments or from a ConfigService's properties. The explicit form takes the password
 * base64-encoded and decodes it with StringUtil.base64DecodeWithCheck, while the property form
 * passes hms-db-password on as read.
 */
package com.vmware.hms.configtool;

import com.vmware.hms.cfg.ConfigService;
import com.vmware.hms.db.HmsDatabaseService;
import com.vmware.jvsl.util.StringUtil;

public class DbServiceUtils {
   private final ConfigService configService;

   /**
    * configService may be null; only the no-argument factory needs it, and it throws then.
    */
   public DbServiceUtils(ConfigService configService) {
      this.configService = configService;
   }

   public HmsDatabaseService createHmsDatabaseServicePrototype(String pcUnitName, String dbType, String jdbcConnectionString, String dbUser, String encodedDbPassword) {
      String dbPassword = StringUtil.base64DecodeWithCheck(encodedDbPassword);
      return new HmsDatabaseService(pcUnitName, dbType, jdbcConnectionString, dbUser, dbPassword);
   }

   /**
    * Creates database service from the configuration service properties.
    */
   public HmsDatabaseService createHmsDatabaseServicePrototype() throws Exception {

      // Checked here rather than in the constructor, so an instance without a ConfigService can
      // still use the explicit-argument factory.
      if (null == configService) {
         throw new Exception("Configuration service must be provided");
      }

      String pcUnitName = configService.getProperty("javax-persistence-unit");
      String dbType = configService.getProperty("javax-persistence-database");
      String jdbcConnectionString = configService.getProperty("javax-persistence-jdbc-url");
      String dbUser = configService.getProperty("hms-db-user");
      String dbPassword = configService.getProperty("hms-db-password");
      return new HmsDatabaseService(pcUnitName, dbType, jdbcConnectionString, dbUser, dbPassword);
   }
}
