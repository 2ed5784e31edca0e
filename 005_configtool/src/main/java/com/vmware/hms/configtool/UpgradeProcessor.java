package com.vmware.hms.configtool;

import com.vmware.hms.cfg.ConfigurationException;
import com.vmware.hms.configtool.upgrade.AddSpec;
import com.vmware.hms.configtool.upgrade.ReplaceSpec;
import com.vmware.jvsl.util.ExtendedProductVersion;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Holds no state beyond the XmlUtils and config path given to the constructor; all version data,
 * element lists and file locations are static and shared by every instance.
 */
public class UpgradeProcessor {
   /**
    * The two VAMI web UI ports: updateVamiConfiguration_10xx_to_51xx moves lighttpd settings from
    * the first (8080) to the second (5480) and keeps a temporary listener on the first.
    */
   private static final int VAMI_UI_PORT_10xx = 8080;
   private static final int VAMI_UI_PORT_5100 = 5480;

   // Startup cache file used by VAMI is stored here.
   private static final String VAMI_STARTUP_INFO_CACHE_FILE = "/opt/vmware/hms/conf/vami-startup.cache";

   // List of properties that were there in previous versions and are no longer needed.
   private static String[] hmsConfigOldElementsInfo =
      new String[] {"config/hms-localvc-user",
                    "config/hms-localvc-password",
                    "config/vcextension-locale-dir",
                    "config/hms-threadpool-size",
                    "config/hms-scheduled-threadpool-size",
                    "config/hms-vlsi-client-threadpool-size",
                    "config/javax-persistence-unit",
                    "config/javax-persistence-jdbc-jarfile",
                    "config/hms-session-cleanup-timeout",
                    "config/hms-jobs-main-queue-size",
                    "config/hms-jobs-scheduled-threadpool-size",
                    "config/hms-vlsi-server-threadpool-size",
                    "config/hms-cm-url",
                    "config/hms-cm-thumbprint",
                    "config/vib-dir",
                    "config/hms-auto-install-vr2c-vib",
                    "config/hms-supported-versions-file",
                    "config/vrUi-extension-key",
                    "config/hms-dr2c-export-mac-address",
                    "config/hms-sync-cloud-eventpoll-tolerance",
                    "config/hms-recovery-to-cloud-sync-update-timeout",
                    "config/hms-migration-to-cloud-prepare-update-timeout",
                    "config/hms-recovery-from-cloud-sync-update-timeout",
                    "config/vcd-task-timeout",
                    "config/vcd-task-polling-interval",
                    "config/admin-vcd-gateway-expiration-minutes",
                    "config/syncThrottleProgressIntervalMs",
                    "config/throttle-remote-action",
                    "config/hms-pcm-dispatcher-threadpool-size",
                    "config/hms-pcm-pcPoller-threadpool-size",
                    "config/vsandp-resume-protection-max-retries",
                    "config/hms-db-max-connections",
                    "config/vm-datasets-monitor-period-mins",
                    "config/vm-datasets-monitor-retry-mins"
      };

   // List of properties that we need to add.
   private static String[] hmsConfigNewElementsInfo =
      new String[] {"config/default-locale",
                    "config/hms-main-scheduled-threadpool-size",
                    "config/hms-incoming-eventhandler-threadpool-size",
                    "config/hms-db-max-connections",
                    "config/hms-server-uuid",
                    "config/hms-trust-mode",
                    "config/hms-solution-username",
                    "config/hms-web-threadpool-min",
                    "config/hms-web-threadpool-max",
                    "config/hms-syncprogress-threadpool-size",
                    "config/hms-config-host-at-hbr-threadpool-size",
                    "config/hms-default-lock-timeout",
                    "config/hms-eventlog-maxage",
                    "config/hms-default-vlsi-client-timeout",
                    "config/hms-vlsi-server-endpoint-maxidletime",
                    "config/hms-vlsi-server-endpoint-numacceptors",
                    "config/hms-vlsi-server-endpoint-acceptqueuesize",
                    "config/hms-recovery-offline-sync-update-timeout",
                    "config/hms-embedded-hbr",
                    "config/hms-sync-progress-check-interval",
                    "config/hms-sync-primary-idle-state-toleration-period",
                    "config/hms-sync-secondary-passive-state-toleration-period",
                    "config/hms-sync-replication-error-toleration-period",
                    "config/hms-sync-group-lock-timeout",
                    "config/throttle-remote-reverse",
                    "config/throttle-remote-configure",
                    "config/throttle-reconfigure",
                    "config/throttle-move-to",
                    "config/vm-mo-id",
                    "config/hms-solution-description",
                    "config/hms-task-maxage",
                    "config/vcd-task-timeout",
                    "config/vcd-task-polling-interval",
                    "config/hms-ls-url",
                    "config/hms-ls-thumbprint",
                    "config/hms-sync-max-retry-instance-count",
                    "config/rrd-home-folder",
                    "config/rrd-updater-interval",
                    "config/rrd-table-extension",
                    "config/hms-entity-key",
                    "config/hms-sync-cloud-eventpoll-tolerance",
                    "config/timeout-event-max-retry-count",
                    "config/lwd-protocol-version",
                    "config/hms-recovery-to-cloud-sync-update-timeout",
                    "config/hms-migration-to-cloud-prepare-update-timeout",
                    "config/hms-recovery-from-cloud-sync-update-timeout",
                    "config/remote-task-timeout",
                    "config/remote-task-polling-interval",
                    "config/hms-recovery-event-poll-timeout",
                    "config/throttle-set-network-mappings",
                    "config/throttle-remote-action",
                    "config/syncThrottleProgressIntervalMs",
                    "config/waitGuestCustomizationVmPowerOffSec",
                    "config/waitGuestCustomizationStartSec",
                    "config/waitGuestCustomizationStopSec",
                    "config/vm-config-replication-failed-event-interval",
                    "config/hms-ssl-enabled-protocols",
                    "config/hms-ssl-context-protocol",
                    "config/admin-vcd-gateway-expiration-minutes",
                    "config/ph-collector-period-seconds",
                    "config/ph-collector-stats-period-seconds",
                    "config/ph-collector-buf-upload-period-millis",
                    "config/ph-collector-env",
                    "config/hms-sso-admin",
                    "config/hms-vib-dir",
                    "config/hbr-vib-dir",
                    "config/sync-peer-site-host-certificates-on-boot",
                    "config/lwd-encryption-enabled",
                    "config/hms-auto-install-hbragent-vib",
                    "config/vrUi-extension-key",
                    "config/ph-collector-proxy-schema",
                    "config/ph-collector-proxy-hostname",
                    "config/ph-collector-proxy-port",
                    "config/ph-collector-proxy-username",
                    "config/ph-collector-proxy-password",
                    "config/hks-retry-millis",
                    "config/hks-threadpool-size",
                    "config/hks-default-timeout-seconds",
                    "config/hks-sync-delay-millis",
                    "config/hms-eventlog-max-in-count",
                    "config/hms-eventlog-max-out-count",
                    "config/watchdog-period-seconds",
                    "config/hms-sync-connection-error-toleration-period",
                    "config/hms-allow-legacy-hash-algo",
                    "config/hms-certificate-warning-period",
                    "config/reprotect-optimization-time-window-mins",
                    "config/reprotect-optimization-monitor-period-mins",
                    "config/reprotect-optimization-enabled",
                    "config/trust-jre-ca",
                    "config/hms-session-ttl-mins",
                    "config/hms-default-vlsi-client-socket-connect-timeout",
                    "config/hbr-loadbalancer-history-depth-mins",
                    "config/hbr-loadbalancer-group-waiting-timeout-mins",
                    "config/hbr-loadbalancer-move-replications-timeout-mins",
                    "config/hms-pcm-pcUpdateHandler-threadpool-size",
                    "config/hms-pcm-pcPoller-threadpool-size",
                    "config/hms-default-async-lock-timeout",
                    "config/hms-locksManager-threadpool-size",
                    "config/task-manager-default-tasks-amount-limit",
                    "config/bc-fips-ssl-ciphers",
                    "config/ssl-ciphers",
                    "config/reject-unconfigure-on-test-image",
                    "config/throttle-create-image",
                    "config/vr-disable-datastore-category",
                    "config/vr-disable-datastore-tags",
                    "config/hms-db-max-connections",
                    "config/hms-ping-threadpool-size",
                    "config/hbr-conn-monitor-threadpool-size",
                    "config/vm-datasets-monitor-period-mins",
                    "config/vm-datasets-monitor-retry-mins",
                    "config/scale-out-mode",
                    "config/hbrsrvuw-registrar-auto-registration",
                    "config/hbrsrvuw-registrar-auto-repair",
                    "config/hbrsrvuw-registrar-retry-delay-sec",
                    "config/hbrsrv-monitor-run-rate-sec",
                    "config/hbrsrv-monitor-maintenance-timeout-sec",
                    "config/hbrsrv-monitor-disconnect-timeout-sec",
                    "config/hbrsrv-monitor-min-rebalance-delay-sec",
                    "config/hbrsrv-monitor-max-rebalance-delay-sec",
                    "config/vib-deploy-retry-on-fail-sec",
                    "config/hms-sa-file",
                    "config/hms-sa-token-lifetime",
                    "config/subscription-license-check-interval-mins",
                    "config/hbrsrv-monitor-removed-timeout-sec",
                    "config/manage-hbrsrvuw-on-esx",
                    "config/manage-hbrsrvuw-on-hosts-retry-interval-secs",
                    "config/hbrsrv-datastore-cleanup-attempts",
                    "config/hbrsrv-datastore-cleanup-delay-sec",
                    "config/hbrsrvuw-metrics-poll-interval-millis",
                    "config/hbrsrv-monitor-rebalance-enabled",
                    "config/move-replica-vm-retry-timeout-sec",
                    "config/allow-hbr-appliance-configuration",
                    "config/scale-out-group-on-disallowed-hbrsrvuw-timeout-secs"
      };

   // The old solution username that is replaced on upgrade.
   private static final String HMS_55_BAD_SOLUTION_USERNAME = "com.vmware.vr";
   // The solution username that replaces the old one.
   private static final String HMS_56_DEFAULT_SOLUTION_USERNAME = "com.vmware.vr-uuid";


   // File holding the previously installed HMS package name, version and build number.
   private static String hmsrpminfoFileLocation = "/tmp/hmsrpminfo";

   // Known HMS versions, in the order their database upgrade steps are applied.
   public static ExtendedProductVersion HMS_5100_VERSION = new ExtendedProductVersion(5, 1, 0, 0);
   public static ExtendedProductVersion HMS_5500_VERSION = new ExtendedProductVersion(5, 5, 0, 0);
   public static ExtendedProductVersion HMS_5600_VERSION = new ExtendedProductVersion(5, 6, 0, 0);
   public static ExtendedProductVersion HMS_5800_VERSION = new ExtendedProductVersion(5, 8, 0, 0);
   public static ExtendedProductVersion HMS_6000_VERSION = new ExtendedProductVersion(6, 0, 0, 0);
   public static ExtendedProductVersion HMS_6100_VERSION = new ExtendedProductVersion(6, 1, 0, 0);
   public static ExtendedProductVersion HMS_6500_VERSION = new ExtendedProductVersion(6, 5, 0, 0);
   public static ExtendedProductVersion HMS_8000_VERSION = new ExtendedProductVersion(8, 0, 0, 0);
   public static ExtendedProductVersion HMS_8100_VERSION = new ExtendedProductVersion(8, 1, 0, 0);
   public static ExtendedProductVersion HMS_8200_VERSION = new ExtendedProductVersion(8, 2, 0, 0);
   public static ExtendedProductVersion HMS_8300_VERSION = new ExtendedProductVersion(8, 3, 0, 0);
   public static ExtendedProductVersion HMS_8310_VERSION = new ExtendedProductVersion(8, 3, 1, 0);
   public static ExtendedProductVersion HMS_8320_VERSION = new ExtendedProductVersion(8, 3, 2, 0);
   public static ExtendedProductVersion HMS_8400_VERSION = new ExtendedProductVersion(8, 4, 0, 0);
   public static ExtendedProductVersion HMS_8500_VERSION = new ExtendedProductVersion(8, 5, 0, 0);
   public static ExtendedProductVersion HMS_8600_VERSION = new ExtendedProductVersion(8, 6, 0, 0);
   public static ExtendedProductVersion HMS_8700_VERSION = new ExtendedProductVersion(8, 7, 0, 0);

   /**
    * Must stay in ascending order, because upgrade_to_870x walks it front to back and applies
    * every entry newer than the stored DB version. That loop only runs for previous installs below
    * HMS_8700_VERSION, so entries after it would only be reached on that path.
    */
   public static final List<ExtendedProductVersion> versionsList = new ArrayList<>();
   static {
      versionsList.add(HMS_5100_VERSION);
      versionsList.add(HMS_5500_VERSION);
      versionsList.add(HMS_5600_VERSION);
      versionsList.add(HMS_5800_VERSION);
      versionsList.add(HMS_6000_VERSION);
      versionsList.add(HMS_6100_VERSION);
      versionsList.add(HMS_6500_VERSION);
      versionsList.add(HMS_8000_VERSION);
      versionsList.add(HMS_8100_VERSION);
      versionsList.add(HMS_8200_VERSION);
      versionsList.add(HMS_8300_VERSION);
      versionsList.add(HMS_8310_VERSION);
      versionsList.add(HMS_8320_VERSION);
      versionsList.add(HMS_8400_VERSION);
      versionsList.add(HMS_8500_VERSION);
      versionsList.add(HMS_8600_VERSION);
      versionsList.add(HMS_8700_VERSION);
   }

   /**
    * Does all DOM reading, XPath lookup, updating and saving in the configuration merge.
    */
   private final XmlUtils xmlUtils;
   /**
    * Path of the current configuration file; it is both the target the merge overwrites and the
    * file the DatabaseProcessor is built from on the full upgrade path.
    */
   private final String configFileLocation;

   /**
    * No null checks are made here; both arguments are stored as given and used only once upgrade()
    * runs.
    */
   public UpgradeProcessor(XmlUtils xmlUtils, String configFileLocation) {
      this.xmlUtils = xmlUtils;
      this.configFileLocation = configFileLocation;
   }

   /**
    * Universal upgrade method which is used regardless of previous version.
    * If the previous version does not exist no upgrade is performed.
    */
   public void upgrade() throws Exception {
      // A null result means the trimmed file text has fewer than two hyphens; that is taken as a
      // fresh install and ends the method before the resource bundle is read.
      String previousVersionStr = getPreviousHmsVersion();
      App.LOG.debug("Previous HMS version: " + previousVersionStr);
      if (previousVersionStr == null) {
         App.LOG.debug("New install detected. No upgrade is necessary.");
         return;
      }
      // getBundle and getString throw MissingResourceException if the bundle or either key is
      // absent, so the upgrade stops here before any file has been changed.
      ResourceBundle appResources = ResourceBundle.getBundle("META-INF/application");
      final String newBuildNumber = appResources.getString("application.build");
      final String newVersionStr = appResources.getString("application.version");
      App.LOG.debug("New HMS version: " + newVersionStr + " build number: " + newBuildNumber);

      ExtendedProductVersion previousVersion = createExtendedProductVersion(previousVersionStr);
      ExtendedProductVersion newVersion = createExtendedProductVersion(newVersionStr);
      if (previousVersion.compareTo(HMS_8700_VERSION) < 0) {
         // In case we're upgrading from HMS version prior to 8.7
         upgrade_to_870x(previousVersion, newVersion);
      } else if (previousVersion.compareToIgnoreBuild(newVersion) <= 0) {
         // What was the previous version with the same 4 digits version number and what was the previous build number?
         upgradeCurrentVersionBuildNumber(getPreviousHmsVersionAndBuildNumber(), newVersionStr, newBuildNumber);
      } else {
         // The previous version is newer; only warn if an unmerged hms-configuration.xml.rpmsave is present
         if (new File("/opt/vmware/hms/conf/hms-configuration.xml.rpmsave").exists()) {
            // Only logs; on this branch the rpmsave file is neither merged nor removed.
            App.LOG.warn("Config files have not been merged. Please manually merge /opt/vmware/hms/conf/hms-configuration.xml.rpmsave into " +
                         configFileLocation + ".");
         }
      }
   }

   /**
    * Order matters: the XML merge runs and is saved first. So when a missing DB configuration or
    * an SQLException later returns early, the file changes stay and the schema is left at its old
    * version.
    */
   private void upgrade_to_870x(ExtendedProductVersion previousVersion, ExtendedProductVersion newVersion) throws Exception {
      App.LOG.debug("Upgrading from " + previousVersion + " to " + newVersion + ".");

      // Merge hms-configuration.xml - the old configuration may have been backed up as hms-configuration.xml.rpmsave!
      // If hms-configuration.xml.rpmsave does not exist there is no need to merge the configuration files.
      mergeConfigXML();

      // Move the VAMI UI to the new port when upgrading from a version prior to 5.1.
      if (previousVersion.compareTo(HMS_5100_VERSION) < 0) {
         updateVamiConfiguration_10xx_to_51xx();
         App.LOG.debug("Successfully updated VAMI configuration.");
      }
      // Delete the VAMI startup info cache file so VAMI can re-initialize its config file in case the HMS version has changed.
      new File(VAMI_STARTUP_INFO_CACHE_FILE).delete();

      // Upgrade the database as needed.
      DatabaseProcessor databaseProcessor;
      // Reads configFileLocation, which already holds the merged configuration if an rpmsave file
      // existed.
      try {
         databaseProcessor = new DatabaseProcessor(configFileLocation);
      } catch (IllegalStateException e) {
         // Reached when the constructor throws IllegalStateException; the config merge and VAMI
         // changes made earlier are kept.
         App.LOG.debug("No previous HMS configuration. The upgrade has finished successfully.");
         return;
      }
      String dbVersion = null;
      try {
         dbVersion = databaseProcessor.getDbVersion();
      } catch (SQLException e) {
         // The exception is logged, not rethrown, so upgrade() returns normally with only the file
         // changes applied.
         App.LOG.error("Could not get current DB version. HMS DB is probably not available at the moment. Skipping DB schema upgrade.", e);
         return;
      }
      ExtendedProductVersion dbPreviousVersion = (dbVersion == null) ? new ExtendedProductVersion(1, 0, 0, 0) : createExtendedProductVersion(dbVersion);
      App.LOG.debug("Previous DB version: " + dbPreviousVersion);
      App.LOG.debug("Database schema upgrade started.");
      for (ExtendedProductVersion version : versionsList) {
         if (version.compareTo(dbPreviousVersion) > 0) {
            App.LOG.debug("Database upgrade " + dbPreviousVersion + " to " + version + " has started.");
            // Any exception from a step propagates out of upgrade() and leaves the later steps
            // unapplied.
            databaseProcessor.upgradeDatabase(version);
            // Advances the starting point so the next log line names the step just applied; since
            // the list ascends, each later entry still passes the check.
            dbPreviousVersion = version;
         }
      }
      App.LOG.debug("Database schema upgrade completed.");
   }

   private void upgradeCurrentVersionBuildNumber(String[] previousVersionAndBuildNumber, String newVersion, String newBuildNumber) throws Exception {
      App.LOG.debug("Upgrading from " + previousVersionAndBuildNumber[0] + " build " + previousVersionAndBuildNumber[1] + " to " + newVersion + " build " + newBuildNumber + ".");
      mergeConfigXML();
      // That's it - no further upgrade steps are needed if the previous version has the same 4 digits as the new version
      // and the only reason to upgrade might be that hms-configuration.xml must be merged
   }

   /**
    * Merging depends only on the rpmsave file being present. When it exists, the merged result
    * overwrites configFileLocation and the rpmsave file itself stays on disk.
    */
   private void mergeConfigXML() throws Exception {
      if (new File("/opt/vmware/hms/conf/hms-configuration.xml.rpmsave").exists()) {
         mergeConfigXMLs_to_60xx(configFileLocation, "/opt/vmware/hms/conf/hms-configuration.xml.rpmsave");
         App.LOG.debug("Successfully merged hms-configuration.xml with the old file.");
      } else {
         App.LOG.debug("No need to merge hms-configuration.xml with the old file.");
      }
   }

   // This method merges new configuration XML file with the old configuration XML file.
   // It removes obsolete elements, adds missing ones and adjusts some values, then saves the result as the new file.
   private void mergeConfigXMLs_to_60xx(String newConfigFile, String oldConfigFile) throws XPathExpressionException,
         SAXException, IOException, ParserConfigurationException, TransformerException,
         SQLException, ConfigurationException {
      // UUID and trust mode are read through a DatabaseProcessor built from the old config file,
      // and later override the XML values. They stay null when its constructor throws
      // IllegalStateException. An SQLException from either read is not caught and aborts the merge
      // before any file is written.
      String oldHmsServerUuid = null;
      Integer oldTrustMode = null;
      try {
         DatabaseProcessor databaseProcessor = new DatabaseProcessor(oldConfigFile);
         oldHmsServerUuid = databaseProcessor.getHmsServerUuid();
         oldTrustMode = databaseProcessor.getTrustMode();
      } catch (IllegalStateException e) {
         // No old database configuration; there is nothing to carry over.
      }

      // Both files are parsed up front; the old document becomes the result and the new one only
      // supplies elements the old one lacks.
      Document oldDoc = xmlUtils.getDocument(oldConfigFile);
      Document newDoc = xmlUtils.getDocument(newConfigFile);

      // Delete old properties
      for (String hmsConfigOldElement : hmsConfigOldElementsInfo) {
         // Every match is removed from the parent of the first match, so matches of one path are
         // expected to share a parent. Paths in both lists, such as config/vcd-task-timeout, are
         // dropped here and then copied from the new file below, so they end up with the new
         // file's value.
         List<Node> associatedNodes = xmlUtils.getAssociatedElements(oldDoc, hmsConfigOldElement);
         if (!associatedNodes.isEmpty()) {
            Node parent = associatedNodes.get(0).getParentNode();
            for (Node node : associatedNodes) {
               parent.removeChild(node);
            }
         }
      }

      // Copy elements missing from the old document over from the new one; nodes must be adopted since they're different documents.
      for (String hmsConfigNewElement : hmsConfigNewElementsInfo) {
         // A path is copied only when the old document has no match, so values already in the old
         // file are kept. config/hms-db-max-connections, listed twice, is copied once because the
         // second pass finds it present.
         List<Node> oldAssociatedNodes = xmlUtils.getAssociatedElements(oldDoc, hmsConfigNewElement);
         if (oldAssociatedNodes.isEmpty()) {
            List<Node> associatedNodes = xmlUtils.getAssociatedElements(newDoc, hmsConfigNewElement);
            Node parent = oldDoc.getDocumentElement();
            for (Node node : associatedNodes) {
               // Clones are appended directly under the root element rather than under their
               // original parent, and cloning leaves newDoc itself unchanged.
               parent.appendChild(oldDoc.adoptNode(node.cloneNode(true)));
            }
         }
      }
      // From here the merged old document is the result, so any element of the new file not named
      // in hmsConfigNewElementsInfo is absent from the saved file.
      newDoc = oldDoc;

      // Database values take precedence: the old UUID and trust mode replace whatever the merge
      // produced, and a trust mode of 2, for instance, is written as the text 2.
      if (oldHmsServerUuid != null) {
         xmlUtils.updateXml(newDoc,"config/hms-server-uuid", oldHmsServerUuid);
      }
      if (oldTrustMode != null) {
         xmlUtils.updateXml(newDoc, "config/hms-trust-mode", oldTrustMode.toString());
      }
      // Only the exact value com.vmware.vr is rewritten. Any other username is kept, and a missing
      // element cannot match because the constant is on the left of equals.
      String solutionUsername = xmlUtils.getValueUsingXPath(newDoc, "config/hms-solution-username/text()");
      if (HMS_55_BAD_SOLUTION_USERNAME.equals(solutionUsername)) {
         xmlUtils.updateXml(newDoc, "config/hms-solution-username", HMS_56_DEFAULT_SOLUTION_USERNAME);
      }
      // Written unconditionally, so any value carried over from the old file is replaced by false
      // on every merge.
      xmlUtils.updateXml(newDoc, "config/hms-jobmonitor-enabled", "false");
      // Overwrites the new config file with the merged document; the rpmsave source is only read
      // and never changed.
      xmlUtils.saveXml(newConfigFile, newDoc);
   }

   /**
    * Builds the live lighttpd.conf from lighttpd.conf.backup. It moves the server port and the URL
    * pattern from 8080 to 5480, then appends a temporary 8080 SSL listener unless a socket block
    * for 8080 is already present.
    */
   private void updateVamiConfiguration_10xx_to_51xx() throws IOException {
      final ReplaceSpec[] replacements = {
         new ReplaceSpec(Pattern.compile("server.port=" + VAMI_UI_PORT_10xx), "server.port=" + VAMI_UI_PORT_5100),
         new ReplaceSpec(Pattern.compile("https\\://%1\\:" + VAMI_UI_PORT_10xx + "/"), "https://%1:" + VAMI_UI_PORT_5100 + "/")};
      // The pattern looks for an existing $SERVER["socket"] == ":8080" { header with a single
      // whitespace character on each side of ==, so the block is appended at most once per run.
      final AddSpec[] additions = {
         new AddSpec(Pattern.compile("\\$SERVER\\[\\\"socket\\\"]\\s==\\s\\\"\\:" + VAMI_UI_PORT_10xx + "\\\"\\s\\{"),
                     "\n" +
                     "\n" +
                     "# Temporary listen on both ports to allow upgrade from HMS 1.0 to complete in VAMI UI\n" +
                     "$SERVER[\"socket\"] == \":" + VAMI_UI_PORT_10xx + "\" {\n" +
                     "    ssl.engine = \"enable\"\n" +
                     "    ssl.pemfile = \"/opt/vmware/etc/lighttpd/server.pem\"\n" +
                     "}\n")};

      // readFileToString without a charset uses the platform default encoding, and a missing
      // backup file throws IOException before lighttpd.conf is written.
      String lighttpdconf = FileUtils.readFileToString(new File("/opt/vmware/etc/lighttpd/lighttpd.conf.backup"));
      for (ReplaceSpec replace : replacements) {
         // All replacements run before the additions, yet they cannot hide an existing 8080 socket
         // block, because neither replacement pattern matches that header line.
         lighttpdconf = replace.getPattern().matcher(lighttpdconf).replaceAll(replace.getReplacement());
      }
      for (AddSpec addition : additions) {
         final Matcher matcher = addition.getPattern().matcher(lighttpdconf);
         // getNewContent is appended as plain text, not passed through replaceAll, so its $
         // characters need no escaping; its two leading newlines set it apart from the last
         // existing line.
         if (!matcher.find()) {
            lighttpdconf = lighttpdconf + addition.getNewContent();
         }
      }
      // Replaces lighttpd.conf with the whole result in one write; the backup stays unchanged, so
      // rerunning from it gives the same output.
      FileUtils.writeStringToFile(new File("/opt/vmware/etc/lighttpd/lighttpd.conf"), lighttpdconf);
   }

   /**
    * @return the previous HMS version or null if it is not available.
    * @throws IOException
    */
   private String getPreviousHmsVersion() throws IOException {
      final String hmsRpmInfoContent = FileUtils.readFileToString(new File(hmsrpminfoFileLocation)).trim();
      final Pattern pattern = Pattern.compile(".*-(.*)-.*", Pattern.DOTALL);
      final Matcher matcher = pattern.matcher(hmsRpmInfoContent);
      if (matcher.matches()) {
         return matcher.group(1);
      }
      return null;
   }

   /**
    * @return the previous HMS version and build number or null if it is not available.
    * @throws IOException
    */
   private String[] getPreviousHmsVersionAndBuildNumber() throws IOException {
      final String hmsRpmInfoContent = FileUtils.readFileToString(new File(hmsrpminfoFileLocation)).trim();
      final Pattern pattern = Pattern.compile(".*-(.*)-(.*)", Pattern.DOTALL);
      final Matcher matcher = pattern.matcher(hmsRpmInfoContent);
      if (matcher.matches()) {
         return new String[] {matcher.group(1), matcher.group(2)};
      }
      return null;
   }

   private ExtendedProductVersion createExtendedProductVersion(String version) {
      final Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");
      final Matcher matcher = pattern.matcher(version);
      if (matcher.matches()) {
         return new ExtendedProductVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
               Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)));
      }
      throw new IllegalArgumentException("The version must has a format x.x.x.x where x is an integer.");
   }
}
