/*
 * Holds string constants: mostly the property names that ConfigService-style lookups take, plus a
 * few literal values and defaults kept alongside them. As interface fields they are implicitly
 * public, static and final, and an implementing class can use them unqualified. Because each is a
 * compile-time constant, code that reads them embeds the string, so changing one means recompiling
 * its users as well.
 */
package com.vmware.hms.cfg;

/**
 * A constant's name does not always follow its key string, so search by the string when tracing a
 * setting: HMS_VM_MOID is "vm-mo-id", HMS_LS_URI ends in "url", and VC_ADMINMAIL carries the
 * hms-localvc prefix. HMS_KEYSTORE_ALIAS, EMBEDDED_HBR_ADDRESS, EMBEDDED_HBR_URI and the
 * persistence-unit and datastore-category defaults are values in their own right, not keys, so
 * they should not be passed to a property lookup.
 */
public interface ConfigConstants {

   /** Defines the used persistence unit name.*/
   public static final String JAVAX_PERSISTENCE_UNIT = "javax-persistence-unit";
   /** Defines the used database for javax JPA persistence unit.*/
   public static final String JAVAX_PERSISTENCE_DATABASE = "javax-persistence-database";
   /** Defines the jdbc url for the used database for javax JPA persistence unit.*/
   public static final String JAVAX_PERSISTENCE_JDBC_URL = "javax-persistence-jdbc-url";

   /**
    * The name of the user used to authenticate with the database
    */
   public static final String HMS_DB_USER = "hms-db-user";

   /**
    * The password used to authenticate with the database
    */
   public static final String HMS_DB_PASSWORD = "hms-db-password";

   /**
    * The expected schema version for the database
    */
   public static final String HMS_DB_VERSION = "hms-db-version";

   /**
    * Only the key is defined here; the type, range and default of the connection limit are left to
    * whatever code reads it.
    */
   public static final String HMS_DB_MAXCONNECTIONS = "hms-db-max-connections";

   /**
    * Embedded HMS server address.
    */
   public static final String HMS_ADDRESS = "hms-address";

   /**
    * Embedded HMS server port.
    */
   public static final String HMS_PORT = "hms-port";

   /**
    * Embedded HMS server uuid.
    */
   public static final String HMS_SERVER_UUID = "hms-server-uuid";

   /**
    * Embedded HMS server sitename.
    */
   public static final String HMS_SITENAME = "hms-sitename";

   /**
    * Embedded HMS trust mode.
    */
   public static final String HMS_TRUST_MODE = "hms-trust-mode";

   /**
    * If read with ConfigService.getBooleanProperty, only the text true in any letter case enables
    * it; an absent key or any other text, such as yes or 1, reads as false.
    */
   public static final String HMS_USESSL = "hms-usessl";

   /**
    * The size of the threadpool that the task dispatcher uses to schedule tasks.
    */
   public static final String HMS_MAIN_SCHEDULED_THREADPOOL_SIZE = "hms-main-scheduled-threadpool-size";

   /**
    * The maximum number of jobs that can sit on the task dispatchers queue before new jobs are rejected by the
    * service.
    */
   public static final String HMS_JOBS_MAIN_QUEUE_SIZE = "hms-jobs-main-queue-size";

   /**
    * The size of the threadpool that the task dispatcher uses to schedule its internal worker threads.
    */
   public static final String HMS_JOBS_SCHEDULED_THREADPOOL_SIZE = "hms-jobs-scheduled-threadpool-size";

   /**
    * The size of the threadpool that the pcManager poller uses
    */
   public static final String HMS_PCM_PCPOLLER_THREADPOOL_SIZE = "hms-pcm-pcPoller-threadpool-size";

   /**
    * The number of threads the vsi synchronizer uses to notify changes
    */
   public static final String HMS_SYNCHRONIZER_THREADPOOL_SIZE = "hms-synchronizer-threadpool-size";

   /**
    * The number of threads that are the incoming vLSI event handlers.
    */
   public static final String HMS_INCOMING_EVENTHANDLER_THREADPOOL_SIZE = "hms-incoming-eventhandler-threadpool-size";

   /**
    * The default timeout used by the vLSI client when communicating with vLSI
    */
   public static final String HMS_DEFAULT_VLSI_CLIENT_TIMEOUT = "hms-default-vlsi-client-timeout";

   /**
    * The default timeout used by the vLSI client when creating a socket connecting to vLSI
    */
   public static final String HMS_DEFAULT_VLSI_CLIENT_SOCKET_CONNECT_TIMEOUT = "hms-default-vlsi-client-socket-connect-timeout";

   /**
    * The key of the HMS extension.
    */
   public static final String HMS_EXTENSION_KEY = "hms-extension-key";

   /**
    * The HMS solution user name.
    */
   public static final String HMS_SOLUTION_USERNAME = "hms-solution-username";

   /**
    * LocalVC address
    */
   public static final String HMS_LOCALVC_ADDRESS = "hms-localvc-address";

   /**
    * LocalVC port
    */
   public static final String HMS_LOCALVC_PORT = "hms-localvc-port";

   /**
    * LocalVC lookup service thumbprint
    */
   public static final String HMS_LS_THUMBPRINT = "hms-ls-thumbprint";

   /**
    * LocalVC lookup service URI
    */
   public static final String HMS_LS_URI = "hms-ls-url";

   /**
    * LocalVC thumbprint
    */
   public static final String HMS_LOCALVC_THUMBPRINT = "hms-localvc-thumbprint";

   /**
    * JMS broker URL
    */
   public static final String HMS_JMS_BROKERURL = "hms-jms-brokerurl";

   /**
    * Follows the same boolean reading as HMS_USESSL, so leaving the key unset gives false rather
    * than an error.
    */
   public static final String HMS_JOBMONITOR_ENABLED = "hms-jobmonitor-enabled";

   /**
    * HMS job monitor delay.
    */
   public static final String HMS_JOBMONITOR_DELAY = "hms-jobmonitor-delay";

   /**
    * HMS VM MANAGED OBJECT ID.
    */
   public static final String HMS_VM_MOID = "vm-mo-id";

   /**
    * VC_ADMIN mail
    */
   public static final String VC_ADMINMAIL = "hms-localvc-adminmail";

   /**
    * HMS Server SSL enabled protocols
    */
   public static final String HMS_SSL_ENABLED_PROTOCOLS = "hms-ssl-enabled-protocols";

   /**
    * HMS Server SSL context protocol SSL,TLS etc...
    */
   public static final String HMS_SSL_CONTEXT_PROTOCOL = "hms-ssl-context-protocol";

   /**
    * HMS Server SSL keystore_password
    */
   public static final String HMS_KEYSTORE_PASSWORD = "hms-keystore-password";
   
   /*
    * SA_FILE_NAME
    */
   public static final String HMS_SA_FILE = "hms-sa-file";
   /**
    * Like the other lifetime and timeout keys here, it fixes no unit; the reader of the value
    * decides what its number means.
    */
   public static final String HMS_SA_TOKEN_LIFETIME = "hms-sa-token-lifetime";

   /**
    * HMS Server SSL keystore alias
    */
   public static final String HMS_KEYSTORE_ALIAS = "jetty";

   /**
    * Defines the used database from the HMS persistence properties.
    */
   public static final String SPRING_DATABASE_PROPERTY = "spring-database";

   /**
    * True if HBR is embedded in HMS
    */
   public static final String EMBEDDED_HBR = "hms-embedded-hbr";

   /**
    * The address to use for communication to the embedded HBR.
    * TODO: can we configure this just once, globally?
    */
   public static final String EMBEDDED_HBR_ADDRESS = "127.0.0.1";

   /**
    * The URI to use for communication to the embedded HBR.
    * TODO: can we configure this just once, globally?
    */
   public static final String EMBEDDED_HBR_URI = "https://" + EMBEDDED_HBR_ADDRESS + ":8123";

   // default persistence units
   public static final String HIBERNATE_PERSISTENCE_UNIT = "hibernate";
   /**
    * Defined as an alias of HIBERNATE_PERSISTENCE_UNIT, so both always hold the same text;
    * changing the hibernate name changes the default along with it.
    */
   public static final String DEFAULT_PERSISTENCE_UNIT = HIBERNATE_PERSISTENCE_UNIT;

   /**
    * The tag category whose tag values can be used to disable the usage of datastores.
    * The default category is StorageVendor.
    */
   public static final String VR_DISABLE_DATASTORE_CATEGORY = "vr-disable-datastore-category";
   /**
    * The category value meant to pair with VR_DISABLE_DATASTORE_CATEGORY, not a key to look up.
    */
   public static final String DEFAULT_VR_DISABLE_DATASTORE_CATEGORY = "StorageVendor";

   /**
    * The tag values from the same category whose datastores are disabled.
    */
   public static final String VR_DISABLE_DATASTORE_TAGS = "vr-disable-datastore-tags";

}
