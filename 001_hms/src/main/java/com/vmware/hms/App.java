/*
 * Starts the server process: main logs build information, reads the configuration file named by
 * the first argument, fills in missing JVM SSL store passwords from it, and then calls
 * initSpringService. initSpringService checks the database type, copies client timeouts and SSL
 * settings into the shared DefaultConfiguration singleton, turns on the Spring profile scale-out
 * in scale-out mode, and only then builds the Spring context.
 * The static initializer must run before anything logs, because it sets the log4j
 * configuration path and the logging parameters read from the application resource bundle. Any
 * failure during startup ends the JVM with exit status 1.
 */
package com.vmware.hms;

import com.vmware.hms.cfg.ConfigurationException;
import com.vmware.hms.cfg.HmsConfigService;
import com.vmware.hms.cfg.spring.HmsConfiguration;
import com.vmware.jvsl.persistence.impl.HibernateDbType;
import com.vmware.jvsl.util.DefaultConfiguration;
import com.vmware.jvsl.util.Slf4jUtil;
import com.vmware.jvsl.util.SpringService;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App {
    public static final String BUILD_NUMBER;
    public static final String VERSION;
    public static final String NAME;
    public static final String API_VERSION;

    private final static Boolean IS_OFFICIAL_BUILD;
    
    /**
     * Printed to standard output by getConfigFileLocation just before it throws for a missing or
     * absent configuration argument.
     */
    private final static String usage = "Usage: java -cp <class_path > -jar hms.jar <configuration_file>";
    public final static String LOG4J_CONFIG_FILE = "conf" + File.separator
            + "log4j.xml";
    private static final Logger log;
    /**
     * Configuration classes handed to SpringService when the application context is built;
     * HmsConfiguration is the only entry.
     */
    private final static Class[] SPRING_CONFIGURATION_FILES = { HmsConfiguration.class };
    
    static {
        // This should be before the logging is set up.
        if (System.getProperty("log4j.configurationFile") == null) {
            // Only set when nothing was given on the command line, so a -Dlog4j.configurationFile
            // value wins; the path is relative to the working directory.
            System.setProperty("log4j.configurationFile", "file:./" + LOG4J_CONFIG_FILE);
        }

        // Loaded from the classpath; getString throws MissingResourceException for any absent key,
        // which fails class initialization, so main never runs.
        ResourceBundle appResources = ResourceBundle.getBundle("META-INF/application");

        BUILD_NUMBER = appResources.getString("application.build");
        VERSION = appResources.getString("application.version");
        NAME = appResources.getString("application.name");
        API_VERSION = appResources.getString("application.apiversion");

        String isOfficialBuild = appResources.getString("application.isOfficialBuild");
        // Boolean.valueOf gives true only for "true" in any letter case; any other text, such as
        // "yes", gives false.
        IS_OFFICIAL_BUILD = Boolean.valueOf(isOfficialBuild);
        
        // Add name, version and build number to the parameter map.
        Slf4jUtil.putParameter("name", App.NAME);
        Slf4jUtil.putParameter("version", App.VERSION);
        Slf4jUtil.putParameter("build.number", App.BUILD_NUMBER);

        // Created only after the property and parameters above are set, so the first logger sees
        // that configuration.
        log = LoggerFactory.getLogger("hms");
    }

    /**
     * Logs the JVM's maximum heap and the maximum size of the first memory pool whose name
     * contains "Perm Gen"; if no pool matches or the lookup throws, -1 is logged.
     */
    protected final static void dumpMemoryInfo() {
        long permGenMax = -1;
        try {
            for (MemoryPoolMXBean mx : ManagementFactory.getMemoryPoolMXBeans()) {
                if (mx.getName().contains("Perm Gen")) {
                    permGenMax = mx.getUsage().getMax();
                    break;
                }
            }
        } catch (Exception e) {
            // Ignored; the PermGen size is then reported as -1.
        }
        log.info("Maximum heap size:    "
                + Runtime.getRuntime().maxMemory());
        log.info("Maximum PermGen size: " + permGenMax);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        log.info(NAME + " " + VERSION + " build-" + BUILD_NUMBER + " attempting to start...");
        dumpMemoryInfo();
        try {
            // Throws RuntimeException when the argument is absent or the file does not exist; the
            // catch below turns that into exit status 1.
            String configFileLocation = getConfigFileLocation(args);
            File cfgFile = new File(configFileLocation);

            log.info("Config file location: " + cfgFile.getCanonicalPath());

            // Later property lookups in main and initSpringService read from this service.
            HmsConfigService configService = new HmsConfigService(configFileLocation);

            // Save the configFilelocation to HmsConfigService so that the cfg
            // files can be located by it.

            configService.setProperty("config-file-location", configFileLocation);

            // If a JVM truststore is set without a password, use the HMS truststore
            // password ('hms-truststore-password').
            if (System.getProperty("javax.net.ssl.trustStore") != null && System.getProperty(
               "javax.net.ssl.trustStorePassword") == null) {
               // An explicitly supplied JVM password is never overwritten; System.setProperty
               // throws NullPointerException if the configuration has no such key, which ends
               // startup.
               System.setProperty("javax.net.ssl.trustStorePassword", configService.getProperty(
                  "hms-truststore-password"));
            }

            // If a JVM keystore is set without a password, use the HMS keystore
            // password ('hms-keystore-password').
            if (System.getProperty("javax.net.ssl.keyStore") != null && System.getProperty(
               "javax.net.ssl.keyStorePassword") == null) {
               System.setProperty("javax.net.ssl.keyStorePassword", configService.getProperty(
                  "hms-keystore-password"));
            }

            log.info("FIPS mode: " + DefaultConfiguration.getInstance().isFipsMode());

            // Runs last, so the SSL store passwords are already in place before Spring starts.
            initSpringService(configService);
        } catch (Throwable t) {
            System.err.println("\n\nHMS SERVER ERROR\n");
            t.printStackTrace(System.err);

            log.error("\n\nHMS SERVER ERROR\n", t);
            System.exit(1);

        }
    }
    
    public static SpringService initSpringService(HmsConfigService configService) throws IOException,
    ConfigurationException {

        log.info("Initializing Spring");
        String dbTypeString = configService.getProperty("javax-persistence-database");
        HibernateDbType dbType = HibernateDbType.fromValue(dbTypeString);

        // support only PGSQL
        if (dbType != HibernateDbType.PGSQL &&
            !Boolean.getBoolean("hms.unsupported.allow-ext-db")) {

            throw new IllegalStateException(
                    "external databases are not supported");
        }

        // Default timeout in millisecond for VCVLS client.
        String hmsDefaultVlsiClientTimeout = configService.getProperty("hms-default-vlsi-client-timeout");
        DefaultConfiguration.getInstance().setDefaultVlsiClientTimeout(hmsDefaultVlsiClientTimeout);
        log.info("Set default vlsi client timeout to (ms): " + hmsDefaultVlsiClientTimeout);
        // Default socket connect timeout in millisecond for VCVLS client.
        String hmsDefaultVlsiClientSocketConnectTimeout = configService.getProperty("hms-default-vlsi-client-socket-connect-timeout");
        DefaultConfiguration.getInstance().setDefaultVlsiClientSocketConnectTimeout(hmsDefaultVlsiClientSocketConnectTimeout);
        log.info("Set default vlsi client socket connect timeout to (ms): " + hmsDefaultVlsiClientSocketConnectTimeout);

        // Enabled SSL/TLS protocols.
        String sslEnabledProtocols = configService.getProperty("hms-ssl-enabled-protocols");
        // Split on commas without trimming, so "TLSv1.2,TLSv1.3" gives two entries while "TLSv1.2,
        // TLSv1.3" keeps a leading space in the second; a missing key throws NullPointerException
        // here.
        DefaultConfiguration.getInstance().setSslEnabledProtocols(sslEnabledProtocols.split(","));
        log.info("Set ssl enabled protocols to: " + sslEnabledProtocols);

        // SSL/TLS protocol.
        String sslContextProtocol = configService.getProperty("hms-ssl-context-protocol");
        DefaultConfiguration.getInstance().setSslContextProtocol(sslContextProtocol);
        log.info("Set ssl context protocol to: " + sslContextProtocol);

        // In scale-out mode the scale-out services are the beans of the Spring profile scale-out.
        if (configService.getBooleanProperty("scale-out-mode")) {
            configService.setProperty("spring.profiles.active", "scale-out");
        }

        // Built only after all DefaultConfiguration setters above have run; the whole
        // configuration property set is passed into the context.
        return new SpringService(SPRING_CONFIGURATION_FILES, configService.getProperties());
    }
    
    /**
     * Returns the trimmed first argument only if a file exists at that path; any later arguments
     * are ignored.
     */
    public static String getConfigFileLocation(String[] args) {
        String fileLocation = null;

        if (args.length > 0) {
            fileLocation = args[0].trim();

            File configFile = new File(fileLocation);
            if (!configFile.exists()) {
                System.out.println(usage);

                throw new RuntimeException("Unable to find the configuration file "
                        + configFile.getAbsolutePath());
            } else {
                return fileLocation;
            }
        } else {
            System.out.println(usage);

            throw new RuntimeException("Invalid usage, missing configuraiton file");
        }

    }
    
    /**
     * True only when the bundle's application.isOfficialBuild value was "true".
     */
    public static boolean isOfficialBuild() {
       return IS_OFFICIAL_BUILD == null ? false : IS_OFFICIAL_BUILD.booleanValue();
    }
}
