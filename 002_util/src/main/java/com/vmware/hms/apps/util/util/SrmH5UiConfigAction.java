/*
 * Configures the DR H5 client from command-line arguments. It writes lookup-service, keystore,
 * host and server-UUID values into h5dr.properties, then registers the client with SSO by running
 * the H5 config tool jar as a child process. The dr-client service is then restarted with
 * systemctl, whether or not the earlier steps succeeded. A child process that exits non-zero has
 * its stderr logged and thrown as a RuntimeException.
 */
package com.vmware.hms.apps.util.util;

import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.util.ArgParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SrmH5UiConfigAction extends H5ConfigToolAction {
   private static final Logger  log = LoggerFactory.getLogger(SrmH5UiConfigAction.class);
   private static final String H5PROP_FILE_LOCATION = H5_DIR + "/h5dr.properties";
   private static final String KEYSTORE_PATH = H5_DIR + "/hms-keystore.jks";
   public static final String DR_CLIENT_SERVICE_NAME = "dr-client";
   /**
    * appport and ssoport are read too but are optional, so they are left out of this list.
    */
   private static final String[] REQUIRED_ARGS = {
         "ls",
         "lsthumbprint",
         "keystorepass",
         "keystorealias",
         "ssousername",
         "ssopassword",
         "apphost",
   };

   private static void updateSRMProp(String[] args, String filePath) {
      try {
         ArgParser argParser = new ArgParser(args, REQUIRED_ARGS);
         // The existing properties file is loaded first, so keys not set below keep their current
         // values.
         PropertiesConfiguration config = new PropertiesConfiguration(filePath);
         String vrGuid = getServerUuid();
         String ksAlias = argParser.getArg("keystorealias");
         String ksPass = argParser.getArg("keystorepass");
         String lsThumbprint = argParser.getArg("lsthumbprint");
         // Only the host of the ls URL is stored, and the same host is later passed to the config
         // tool as the SSO host.
         String lsAddress = getIpAddress(argParser.getArg("ls"));
         String appHost = argParser.getArg("apphost");
         String appPort = argParser.getArg("appport");
         String ssoPort = argParser.getArg("ssoport");

         config.setProperty("lsppHost", lsAddress);
         config.setProperty("lsppThumbprint", lsThumbprint);
         // Only the file name is stored here, while the config tool gets the full KEYSTORE_PATH
         // under H5_DIR.
         config.setProperty("keyStoreName", "hms-keystore.jks");
         config.setProperty("certAlias", ksAlias);
         config.setProperty("keyStorePass", ksPass);
         config.setProperty("appHost", appHost);
         config.setProperty("serverGuid", vrGuid);
         // When appport is absent, any appPort value already in the file is left as it is.
         if (appPort != null) {
            config.setProperty("appPort", appPort);
         }
         config.save();
         // Registration runs only after the save, and the tool is pointed at the same properties
         // file through --configPath.
         registerWebSso(
                 lsAddress,
                 ksPass,
                 argParser.getArg("ssousername"),
                 argParser.getArg("ssopassword"),
                 ksAlias,
                 lsThumbprint,
                 appHost,
                 ssoPort,
                 vrGuid);
      } catch (IOException | ConfigurationException e) {
         log.error("Failed to save DRaaS H5 configuration", e);
         throw new RuntimeException(e);
      } finally {
         // The restart runs in finally, so it happens on success and after any failure.
         tomcatServiceRestart();
      }
   }

   /**
    * Registers the DRaaS H5 client with the Single Sign On (SSO) server by running the
    * H5 config tool.
    *
    * @param ssoHost the host of the SSO server
    * @param ksPassword password of the keystore
    * @param ssoUsername the username of the SSO administrator
    * @param ssoPassword the password of the SSO administrator
    * @param certAlias the alias of the certificate entry in the keystore
    * @param lsThumbprint the thumbprint of the lookup service
    * @param appHost the host where the DRaaS H5 client is running
    * @param ssoPort the port of the SSO server, may be null
    * @param vrGuid the server guid
    */
   private static void registerWebSso(String ssoHost,
         String ksPassword,
         String ssoUsername,
         String ssoPassword,
         String certAlias,
         String lsThumbprint,
         String appHost,
         String ssoPort,
         String vrGuid) {
      // String.valueOf turns a null argument into the text "null", so a missing value reaches the
      // tool as that literal word rather than failing here.
      ExceptionHandlerRunnable.withExceptionHandler(new ExceptionHandlerRunnable() {
         @Override
         public void run() throws Exception {
            // Each value is passed as a separate argument so that it cannot be split or
            // inject further options
            List<String> command = new ArrayList<>(Arrays.asList(
                  "java", "-jar", H5_CONFIG_TOOL_EXECUTABLE,
                  "--setup",
                  "--createSolutionUser", String.valueOf(false),
                  "--pscHost", String.valueOf(ssoHost),
                  "--sslKeyStorePath", KEYSTORE_PATH,
                  "--sslKeyStorePassword", String.valueOf(ksPassword),
                  "--pscPassword", String.valueOf(ssoPassword),
                  "--pscUsername", String.valueOf(ssoUsername),
                  "--sslCertAlias", String.valueOf(certAlias),
                  "--pscThumbprint", String.valueOf(lsThumbprint),
                  "--appHost", String.valueOf(appHost),
                  "--suCertAlias", String.valueOf(certAlias),
                  "--suKeyStorePassword", String.valueOf(ksPassword),
                  "--suKeyStorePath", KEYSTORE_PATH,
                  "--configPath", H5PROP_FILE_LOCATION,
                  "--drPluginUrlPath", "/plugin/ngcplugin.zip",
                  "--serverGuid", String.valueOf(vrGuid)));
            // --pscPort is appended only when ssoport was supplied, letting the tool fall back to
            // its own default port.
            if (ssoPort != null) {
               command.add("--pscPort");
               command.add(ssoPort);
            }
            // The child inherits this process's environment, its stdout is discarded, and its
            // working directory is H5_DIR.
            Process child = new ProcessBuilder(command).directory(new File(H5_DIR))
                  .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // stderr is read until the tool closes it, then waitFor blocks until the tool exits.
            String childErrorMsg = IOUtils.toString(child.getErrorStream(), "UTF-8");
            if (child.waitFor() != 0) {
               log.error("Failed to register DRaaS H5 client:\n" + childErrorMsg);
               throw new RuntimeException(childErrorMsg);
            }
         }
      });
   }

   /**
    * Restarts dr-client service.
    */
   public static void tomcatServiceRestart() {
      ExceptionHandlerRunnable.withExceptionHandler(new ExceptionHandlerRunnable() {
         @Override
         public void run() throws Exception {
            // Runtime.exec splits this single string on whitespace into the systemctl command and
            // its arguments.
            String command = "systemctl restart " + DR_CLIENT_SERVICE_NAME;
            Process child = Runtime.getRuntime().exec(command);

            if (child.waitFor() != 0) {
               String childErrorMsg = IOUtils.toString(child.getErrorStream(), "UTF-8");
               log.error("Unable to restart " + DR_CLIENT_SERVICE_NAME + " service:\n"
                     + childErrorMsg);
               throw new RuntimeException(childErrorMsg);
            }
         }
      });
   }

   /**
    * All work goes through updateSRMProp with the fixed h5dr.properties path under H5_DIR.
    */
   @Override
   public void run(String[] args) throws Exception {
      updateSRMProp(args, H5PROP_FILE_LOCATION);
   }
}
