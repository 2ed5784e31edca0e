/*
 * Holds constants shared by the configuration code: absolute file paths, XML setting keys,
 * database type labels, embedded-database property keys, endpoint identifiers, group names and
 * error message ids. Nothing here has state or behavior. Other classes use these values as keys or
 * labels. For example, DbConfigurer reads JAVAX_PERSISTENCE_JDBC_URL from a settings map and
 * records PGSQL, MSSQL or ORACLE as the database type, and each error class passes one Error id to
 * VrConfigException.
 */
package com.vmware.hms.config;

/**
 * Namespace for various constants, not to be confused with state constants.
 */
public class Const {
   /**
    * This tag is emitted to stdout in front of the JSON-encoded result object.
    */
   public static final String BEGIN_JSON_TAG = "VR_CONFIG_RESPONSE_JSON_BEGIN";

   /**
    * Configuration locations and XML attribute names.
    */
   public static class Config {
      /**
       * Absolute path; HMS_CONFIG_FILE_NAME below holds the same file name without its directory.
       */
      public static final String DEFAULT_CONFIG_LOCATION = "/opt/vmware/hms/conf/hms-configuration.xml";

      public static final String HMS_CONFIG_FILE_NAME = "hms-configuration.xml";

      // for XML config
      public static final String HMS_LOCALVC_ADDRESS = "hms-localvc-address";
      public static final String HMS_LOCALVC_PORT = "hms-localvc-port";
      public static final String HMS_LOCALVC_THUMBPRINT = "hms-localvc-thumbprint";
      public static final String HMS_LOCALVC_EMAIL = "hms-localvc-adminmail";
      public static final String HMS_LS_URL = "hms-ls-url";
      public static final String HMS_LS_THUMBPRINT = "hms-ls-thumbprint";
      public static final String HMS_SSO_ADMIN = "hms-sso-admin";
      public static final String HMS_SOLUTION_USERNAME = "hms-solution-username";
      public static final String HMS_SOLUTION_DESCRIPTION = "hms-solution-description";
      public static final String HMS_SERVER_UUID = "hms-server-uuid";
      public static final String HMS_ADDRESS = "hms-address";
      public static final String HMS_PORT = "hms-port";
      public static final String HMS_SITENAME = "hms-sitename";
      public static final String HMS_KEYSTORE_PASSWORD = "hms-keystore-password";

      public static final String VM_MO_ID = "vm-mo-id";

      /**
       * DbSettings.toConfigXmlSettings writes the database type under this key. DbConfigurer reads
       * the JDBC URL from the next key, and the URL's prefix decides the type.
       */
      public static final String JAVAX_PERSISTENCE_DATABASE = "javax-persistence-database";
      public static final String JAVAX_PERSISTENCE_JDBC_URL = "javax-persistence-jdbc-url";

      /**
       * DbConfigurer reads these only for non-postgresql URLs; toConfigXmlSettings writes the
       * password back Base64-encoded under HMS_DB_PASSWORD.
       */
      public static final String HMS_DB_USER = "hms-db-user";
      public static final String HMS_DB_PASSWORD = "hms-db-password";


      // Property name whose value represents the HMS extension/solution trust mode with VC.
      public static final String HMS_TRUST_MODE = "hms-trust-mode";

      public static final String NGC_PLUGIN_URL_PATH = "/plugin/ngcplugin.zip";
      public static final String HMS_SA_FILE = "hms-sa-file";
   }

   /**
    * vCenter extension file locations.
    */
   public static class Extension {
      public static final String EXTENSION_LOCATION = "/opt/vmware/hms/conf/extension.xml";
      public static final String EXTENSION_TEMPLATE_LOCATION = "/opt/vmware/hms/conf/extension-template.xml";
   }

   /**
    * Type labels returned by DbSettings.getDbType. PGSQL marks the embedded database and
    * isEmbeddedDb compares it with equals, so the exact string matters.
    */
   public static class Db {
      /**
       * Properties file loaded by getEmbeddedDbProperties; that method strips single quotes around
       * its values.
       */
      public static final String EMB_DB_CFG = "/opt/vmware/hms/conf/embedded_db.cfg";
      public static final String EMB_DB_DIR = "/opt/vmware/vpostgres/current";

      public static final String PGSQL = "pgsql";
      public static final String MSSQL = "SQLServer";
      public static final String ORACLE = "Oracle";
   }

   /**
    * Keys looked up in the EMB_DB_CFG file. The first three must be present or loading fails;
    * EMB_DB_INSTALL_DIR is not checked there.
    */
   public static class EmbDbConfig {
      public static final String EMB_DB_TOOL = "/opt/vmware/hms/bin/embedded-db.sh";
      public static final String EMB_DB_INSTANCE = "EMB_DB_INSTANCE";
      public static final String EMB_DB_USER = "EMB_DB_USER";
      public static final String EMB_DB_PASSWORD = "EMB_DB_PASSWORD";
      public static final String EMB_DB_INSTALL_DIR = "EMB_DB_INSTALL_DIR";
   }
   /**
    * HMS endpoints registered with the Lookup Service.
    */
   public static class LS {
      public static final int HEALTH_STATUS_PORT = 5480;
      public static final String HEALTH_STATUS_PATH = "/configureserver/health/hms";

      /**
       * Product and endpoint identifiers, grouped by protocol: HMS_ENDPOINT_* go with vmomi and
       * HEALTH_STATUS_* go with rest.
       */
      public static final String CIS_PRODUCT = "com.vmware.cis";
      public static final String HMS_PRODUCT_TYPE = "com.vmware.vr.vrms";
      public static final String HMS_ENDPOINT_PROTOCOL = "vmomi";
      public static final String HMS_ENDPOINT_TYPE = "com.vmware.vim.hms";

      public static final String HEALTH_STATUS_ENDPOINT_PROTOCOL = "rest";
      public static final String HEALTH_STATUS_ENDPOINT_TYPE = "com.vmware.hms.health";
   }

   /**
    * Constants associated with SSO_GROUP creation.
    */
   public static class SSO {

      /** Description for the HMS Admin Group. */
      public static final String HMS_ADMIN_GROUP_DESCRIPTION = "Members of this group are HMS Admin Users";

      /** Description for the HMS Remote User Group. */
      public static final String HMS_REMOTE_GROUP_DESCRIPTION = "Members of this group are HMS Remote Users";

      /** Name of the HMS Admin Group. */
      public static final String HMS_ADMIN_GROUP = "HmsAdministrators";

      /** Name of the HMS Remote User Group. */
      public static final String HMS_REMOTE_USER_GROUP = "HmsRemoteUsers";
   }

   /**
    * Message ids for HMS errors as reported by vrconfig.
    */
   public static class Error {

      /**
       * Every id below is PREFIX followed by a fixed suffix, so changing PREFIX changes all of
       * them; each error class passes exactly one of them to VrConfigException.
       */
      public static final String PREFIX = "com.vmware.vr.config.";
      /**
       * VrConfigException.handleException and DbSettings.toConfigXmlSettings use this id for
       * failures with no more specific id.
       */
      public static final String GENERAL_FAILURE = PREFIX + "general_failure";
      public static final String REMOTE_COMMAND_FAILURE = PREFIX + "remote_command_failure";
      public static final String ILLEGAL_ARGUMENTS = PREFIX + "illegal_arguments";
      public static final String BAD_EXTENSION = PREFIX + "bad_or_missing_vc_extension";
      public static final String BAD_EMBDB_CONFIGURATION = PREFIX + "bad_or_missing_emdb_configuration";
      public static final String LOCK_FAILURE = PREFIX + "lock_failure";
      public static final String ALREADY_LOCKED = PREFIX + "already_locked";
      public static final String BAD_TOKEN = PREFIX + "bad_token";
      public static final String EXT_CONFIG_FAILURE = PREFIX + "ext_config_failure";
      public static final String LS_REG_FAILURE = PREFIX + "lookupsvc_reg_failure";
      public static final String LS_UNREG_FAILURE = PREFIX + "lookupsvc_unreg_failure";
      public static final String VC_PERMISSIONS_FAILURE = PREFIX + "vc_permissions_failure";
      public static final String UNABLE_TO_CREATE_USER = PREFIX + "unable_to_create_user";
      public static final String UNABLE_TO_DELETE_USER = PREFIX + "unable_to_delete_user";
      public static final String UNABLE_TO_UPDATE_USER = PREFIX + "unable_to_update_user";
      public static final String UNABLE_TO_VALIDATE_CERTIFICATE = PREFIX + "unable_to_validate_certificate";
      public static final String INVALID_CREDENTIALS = PREFIX + "invalid_credentials";
   }

}
