/*
 * Command-line entry point that hands a subcommand to one of the App subclasses listed in
 * COMMANDS. In FIPS mode, main first swaps .jks keystore and truststore arguments for the JVM's
 * SSL store properties, then calls run. run reads the cmd and config arguments, loads the
 * configuration file and pushes client timeouts and TLS protocols into the shared
 * DefaultConfiguration singleton. It then picks the command whose lowercased simple class name
 * equals the lowercased cmd and gives it the full argument array. Each subclass overrides run with
 * its own parsing, so this dispatch never recurses.
 */
package com.vmware.hms.apps.util;

import com.vmware.hms.cfg.ConfigurationException;
import com.vmware.hms.cfg.HmsConfigService;
import com.vmware.hms.util.LogConfiguration;
import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.DefaultConfiguration;
import com.vmware.jvsl.util.KeyStoreUtil;
import com.vmware.jvsl.util.StringUtil;

import java.io.File;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App {
    public static final String LOG4J_CONFIG_FILE = "conf" + File.separator + "config-log4j.xml";

    static {
        // This block sits before the log field, and static initializers run in textual order, so
        // the log4j configuration property is set before LoggerFactory creates the first logger.
        initLog4j();
    }

    protected static final String VIM_VMODLPKG = "com.vmware.vim.binding.vim";

    protected static final Logger log = LoggerFactory.getLogger(App.class);

    protected String configFileLocation = "/opt/vmware/hms/conf/hms-configuration.xml";

    public App() {
    }

    public void run(String args[]) throws Exception {
        ArgParser argParser = new ArgParser(args, App.REQUIRED_ARGS);

        String cmd = argParser.getArg("cmd");
        cmd = cmd.toLowerCase(Locale.ENGLISH);

        // Only this dispatcher instance's location changes; the command instances in COMMANDS keep
        // the field default.
        this.configFileLocation = argParser.getArg("config", "/opt/vmware/hms/conf/hms-configuration.xml");

        HmsConfigService config = getConfigService();
        DefaultConfiguration.getInstance()
                            .setDefaultVlsiClientTimeout(
                                    config.getProperty("hms-default-vlsi-client-timeout"));
        DefaultConfiguration.getInstance()
                            .setDefaultVlsiClientSocketConnectTimeout(config.getProperty(
                                    "hms-default-vlsi-client-socket-connect-timeout"));
        // The property is a comma-separated list, so "TLSv1.2,TLSv1.3" becomes a two-element
        // array; values are not trimmed, so a space after a comma stays in the entry.
        DefaultConfiguration.getInstance()
                            .setSslEnabledProtocols(
                                    config.getProperty("hms-ssl-enabled-protocols").split(","));

        for (App command : COMMANDS) {
            // For example, com.vmware.hms.apps.util.CheckVersion becomes checkversion, which
            // matches cmd "CheckVersion" in any letter case.
            String clsName = command.getClass().getName().toLowerCase(Locale.ENGLISH);
            if (clsName.contains(".")) {
                clsName = clsName.substring(clsName.lastIndexOf(".") + 1);
            }

            if (clsName.equals(cmd)) {
                log.info("Start command: " + cmd);
                command.run(args);
                return;
            }
        }
        log.error("Unknown command: " + cmd);
        // An unmatched cmd ends the JVM with status 1 instead of throwing.
        System.exit(1);
    }

    /**
     * Reads configFileLocation at call time and wraps the checked ConfigurationException so
     * callers need not declare it.
     */
    protected HmsConfigService getConfigService() {
        try {
            return new HmsConfigService(configFileLocation);
        } catch (ConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    protected static final String[] REQUIRED_ARGS = new String[] { "cmd" };
    /**
     * These are built during App's own static initialization, so every command is constructed once
     * when App first loads; a command must be listed here to be reachable from run.
     */
    protected static final App COMMANDS[] = new App[] { new GetSiteName(), new CheckVersion(), new VcCertSummary(),
            new LookupServiceCertSummary(), new CheckHmsCert(), new DropPasswd(), new GenerateSupportBundle(),
            new ListSupportBundles(), new DeleteSupportBundle(), new WaitHms(), new ExistingServiceRegistration(),
            new RemoveServiceRegistration(), new GetCertificate(), new DumpLS(), new LookupServiceCheck(),
            new ApplianceConfigurationTest(), new VrcPrepare(), new VrcCommit(), new VrcRelease(),
            new CustomizeHmsLog4j(), new EnableHbrSyslog() };

    protected static void initLog4j() {
        // An explicit log4j.configurationFile property always wins; the conf file is looked up
        // relative to the working directory.
        if (System.getProperty("log4j.configurationFile") == null && new File(LOG4J_CONFIG_FILE).exists()) {
            System.setProperty("log4j.configurationFile", new StringBuilder().append("file:./")
                                                                             .append(LOG4J_CONFIG_FILE)
                                                                             .toString());
        }
        if (!LogConfiguration.isLocalDevBuild()) {
            LogConfiguration.removeStdOutLogAppender();
        }
    }

    public static void main(final String[] args) {
        KeyStoreUtil.setKeystoreSystemPropsFromEnv();
        boolean isFipsMode = DefaultConfiguration.getInstance().isFipsMode();
        log.info("FIPS mode: " + isFipsMode);
        if (isFipsMode) {
            checkAndReplaceFipsKeystores(args);
        }
        ExceptionHandlerRunnable.withExceptionHandler(new ExceptionHandlerRunnable() {
            @Override
            public void run() throws Exception {
                new App().run(args);
            }
        });
    }

    /**
     * Changes args in place, so run later sees the substituted paths. Any argument containing
     * "keystore", including names like "keystorepass", is checked against the argument after it.
     * For example, "-keystore a.jks" becomes the javax.net.ssl.keyStore value when that property
     * is set. An argument containing both words goes only through the keystore branch. Arguments
     * without ".jks", or with the property unset, stay as they are.
     */
    private static void checkAndReplaceFipsKeystores(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].contains("keystore")) {
                if (i + 1 < args.length && args[i + 1].contains(".jks")
                        && !StringUtil.isEmptyOrNull(System.getProperty("javax.net.ssl.keyStore"))) {
                    log.warn("In FIPS mode using keystore: " + System.getProperty("javax.net.ssl.keyStore")
                            + " instead of " + args[i + 1]);
                    args[i + 1] = System.getProperty("javax.net.ssl.keyStore");
                }
            } else if (args[i].contains("truststore")) {
                if (i + 1 < args.length && args[i + 1].contains(".jks")
                        && !StringUtil.isEmptyOrNull(System.getProperty("javax.net.ssl.trustStore"))) {
                    log.warn("In FIPS mode using truststore: " + System.getProperty("javax.net.ssl.trustStore")
                            + " instead of " + args[i + 1]);
                    args[i + 1] = System.getProperty("javax.net.ssl.trustStore");
                }
            }
        }
    }
}
