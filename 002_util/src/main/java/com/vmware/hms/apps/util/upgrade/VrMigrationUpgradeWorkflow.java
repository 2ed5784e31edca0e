/*
 * Drives a migration upgrade from an old vSphere Replication appliance onto this one as an ordered
 * list of named phases. The phases locate and connect to the source, export and check its
 * networks, and stop its services. They then copy its configuration and databases here, reinstall
 * and upgrade the local HMS and HBR packages, and move the source network settings. Finally they
 * run VR setup and start HMS. Objects made by early phases and later read by others live in shared
 * fields: the SSH session, the appliance type, the old-appliance config accessor, the HMS DB
 * helper and the merged HMS properties. When a phase fails, a whiptail menu lets the operator
 * retry, ignore, abort or shut down. Cleanup always unregisters the temporary VC extension and
 * closes SSH and the DB.
 */
package com.vmware.hms.apps.util.upgrade;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.vmware.cis.authorization.client.exception.InvalidStateException;
import com.vmware.hms.apps.util.run.SdkTunnelVcRunnable;
import com.vmware.hms.cfg.EmbeddedHbrHelper;
import com.vmware.hms.config.vix.VixRemoteExecutor;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;
import com.vmware.jvsl.util.ExtURI;
import com.vmware.jvsl.util.InetUtil;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.fault.SystemError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.URISyntaxException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import javax.persistence.PersistenceException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

public class VrMigrationUpgradeWorkflow extends SdkTunnelVcRunnable {

   /**
    * Printed before and after every external command, so each command's own console output is
    * framed between two rules.
    */
   private final static String DELIMITER = "----------------------------------------------------";

   public static final String WHIPTAILVT = "/opt/vmware/hms/bin/whiptailvt.sh";
   public static final String ID_RSA_FILE = ".ssh/id_rsa";
   public static final String ID_RSA_PUB_FILE = ".ssh/id_rsa.pub";
   /**
    * Local staging directory: every file pulled from the old appliance, plus the PostgreSQL dump,
    * is stored here under its original file name, and the overwrite helpers look it up again by
    * that name.
    */
   static final String targetDir = "/opt/vmware/upgrade/oldvr";
   private static final String PG_DUMP_FILE = "/opt/vmware/upgrade/oldvr/pgdump.sql";
   /**
    * Built as one string with spaces between arguments, because executeCommand splits commands on
    * single spaces into the argument array.
    */
   private static final String IMPORT_MIGRATED_DB = File.separator + "opt" + File.separator + "vmware" + File.separator
         + "vpostgres" + File.separator + "current" + File.separator + "bin" + File.separator
         + "psql -U vrmsdb -f /opt/vmware/upgrade/oldvr/pgdump.sql";
   private static final String RECREATE_VRMSDB = "/opt/vmware/hms/bin/embedded-db.sh --recreate -y";
   public static final String HMS_USERNAME = "root";
   private static final String HMS_RPMS_DIR = "/opt/vmware/var/hms/rpms";
   private static final String WHIPTAIL_PASSWORD_BOX = "--passwordbox";
   private static final String WHIPTAIL_INPUT_BOX = "--inputbox";
   private static final String HMS_RPM_PACKAGE = "hms";
   private static final String PYTHON = "/usr/bin/python";
   private static final String BASH = "/bin/bash";
   private static final String SYNC_HBR_VMMOID_TAG = "syncvmmoid";
   private static final String TEMP_EXTENSION_KEY = "com.vmware.temp";
   /**
    * These remote paths are also the local destinations: a file is downloaded from this path on
    * the old appliance and later copied back to the same path here.
    */
   static String HMS_CFG_FILE_LOCATION = "/opt/vmware/hms/conf/hms-configuration.xml";
   static String HMS_CFG_FILE_NAME = "hms-configuration.xml";
   static String HMS_EXT_FILE = "/opt/vmware/hms/conf/extension.xml";
   static String HMS_KEYSTORE_FILE = "/opt/vmware/hms/security/hms-keystore.jks";
   static String HMS_TRUSTORE_FILE = "/opt/vmware/hms/security/hms-truststore.jks";
   static String HBR_XML = "/etc/vmware/hbrsrv.xml";
   static String HBR_UUID_CONF = "/etc/vmware/hbrsrv.uuid.conf";
   static String HBR_INIT_CONF = "/etc/hbrsrv-init.config";
   static String HBR_NIC_XML = "/etc/vmware/hbrsrv-nic.xml";
   static String EMBDB_CFG = "/opt/vmware/hms/conf/embedded_db.cfg";
   static String LIGHTHTTPD_PEM = "/opt/vmware/etc/lighttpd/server.pem";
   static String HBR_KEY = "/etc/vmware/ssl/hbrsrv.key";
   static String HBR_CRT = "/etc/vmware/ssl/hbrsrv.crt";

   static String HBR_ONLY_PROPERTY = "hbr_only";

   /**
    * Set from the migrateaddress argument, by the VC extension lookup, or by an operator prompt;
    * cleared by resetInitialPhase so that a retried Initial phase locates it again.
    */
   private String targetAddress;
   private String targetHostKey;

   private OldVrConfig oldVrConfig;
   
   private String targetPassword;
   private ApplianceType appType;
   private SshUtil ssh;
   private HmsDbUtil dbUtil;

   private String ssoAdmin;
   private String ssoPassword;

   /**
    * Merged HMS configuration shared across phases: filled by updateHmsConfig, replaced by
    * upgradeHmsService, and finally handed to vrReconfig.
    */
   private Properties hmsConfigProps = null;

   /**
    * Extension key that upgradeCleanup unregisters from VC; it defaults to the temporary key
    * unless the hmsextkey argument overrides it.
    */
   private String extkey = TEMP_EXTENSION_KEY;

   private boolean hbrOnlyMigration;



   /**
    * Reads optional arguments; each missing one leaves its field null, so the operator is prompted
    * later. A missing hbr_only parses as false, which selects the full HMS-plus-HBR path.
    */
   public VrMigrationUpgradeWorkflow(Map<String, String> args) {
      super(args);

      if (args.containsKey("migrateaddress")) {
         targetAddress = args.get("migrateaddress");
         targetPassword = args.get("migratepassword");
         log("Appliance to upgrade address:" + targetAddress);
      }

      if (args.containsKey("ssoadmin")) {
         ssoAdmin = args.get("ssoadmin");
         ssoPassword = args.get("ssopassword");
         log("SSO admin user:" + ssoAdmin);
      }

      if (args.containsKey("hmsextkey")) {
         extkey = args.get("hmsextkey");
      }

      hbrOnlyMigration = Boolean.parseBoolean(args.get(HBR_ONLY_PROPERTY));
   }

   /**
    * Prints without a newline so that a following log("OK") finishes the same console line, for
    * example "Stopping hms service ... OK".
    */
   static void logNoNewline(String s) {
      System.out.print(s);
   }

   static void log(String s) {
      System.out.println(s);
   }

   static void log(String s, Throwable t) {
      System.out.println(s);
      if (t != null) {
         t.printStackTrace(System.err);
      }
   }


   /**
    * Choices shown in the failure menu; each code is the exact text the menu script prints back
    * for that entry.
    */
   enum UpgradePhaseErrorOption {
      RETRY("r)"),
      IGNORE("i)"),
      ABORT("a)"),
      SHUTDOWN("s)");

      String code;

      UpgradePhaseErrorOption(String code) {
         this.code = code;
      }

      /**
       * Matches the script output against each code exactly, with no trimming, so any other text
       * raises IllegalStateException.
       */
      static UpgradePhaseErrorOption fromCode(String code) {
         for (UpgradePhaseErrorOption v : UpgradePhaseErrorOption.values()) {
            if (v.code.equals(code)) {
               return v;
            }
         }
         throw new IllegalStateException("unknown code [" + code + "]");
      }

      /**
       * Builds the menu entries in order: Retry, then Ignore only when ignoreOption is true, then
       * Abort and Shutdown. It reads the choice from the script's standard output and fails when
       * the script exits non-zero.
       */
      static UpgradePhaseErrorOption chooseOption(String label, boolean ignoreOption)
            throws IOException, InterruptedException {
         String[] cmd = {
               WHIPTAILVT, "--menu", label, "--title", "vSphere Replication", "--nocancel", "30", "80", "4",
               RETRY.code, "Retry",
         };
         if (ignoreOption) {
            cmd = ArrayUtils.addAll(cmd, new String[] {IGNORE.code, "Ignore"});
         }

         cmd = ArrayUtils.addAll(cmd, new String[] {
               ABORT.code, "Abort",
               SHUTDOWN.code, "Shutdown",
         });

         Process p = new ProcessBuilder(cmd).redirectOutput(Redirect.PIPE).start();
         ByteArrayOutputStream content = new ByteArrayOutputStream();
         IOUtils.copy(p.getInputStream(), content);

         String userInput = new String(content.toByteArray());
         int exitCode = p.waitFor();
         if (exitCode != 0) {
            throw new IllegalStateException(
                  "FAILED to read user input, exit code: " + exitCode + ", error:\n" + userInput);
         }

         return fromCode(userInput);
      }

   }

   /**
    * Shows an input or password box and returns what the script printed. A non-zero exit is only
    * logged and yields null, so callers treat null as an invalid answer or store it and prompt
    * again later.
    */
   private String readUserInput(String command, String label)
         throws IOException, InterruptedException {

      Process p = new ProcessBuilder(WHIPTAILVT, command, label, "--nocancel", "--clear", "8", "78")
            .redirectOutput(Redirect.PIPE)
            .start();

      ByteArrayOutputStream content = new ByteArrayOutputStream();
      IOUtils.copy(p.getInputStream(), content);

      String userInput = new String(content.toByteArray());
      int exitCode = p.waitFor();
      if (exitCode != 0) {
         log("FAILED to read user input, exit code: " + exitCode + ", error:\n" + userInput);
         return null;
      }

      return userInput;
   }

   /**
    * Blocks until the operator dismisses the box; the exit status is ignored.
    */
   private void whiptailMessageBox(String message) throws Exception {
      Process p = new ProcessBuilder(WHIPTAILVT, "--msgbox", message, "--nocancel", "--clear", "8", "78")
            .redirectOutput(Redirect.PIPE)
            .start();

      p.waitFor();
   }

   private String readUserPassBox(String label)
         throws IOException, InterruptedException {
      return readUserInput(WHIPTAIL_PASSWORD_BOX, label);
   }

   private String readUserInputBox(String label)
         throws IOException, InterruptedException {
      return readUserInput(WHIPTAIL_INPUT_BOX, label);
   }

   /**
    * In HBR-only mode the address comes from arguments or a prompt. Otherwise it is the host of
    * the first server URL of the com.vmware.vcHms extension registered in VC, and the SSH host key
    * is read from the same extension.
    */
   private void locateOldVrAppliance() throws URISyntaxException, IOException, InterruptedException {
      logNoNewline("Locate old VR Appliance ... ");

      if (hbrOnlyMigration) {
         obtainOldHbrIpAddress();
      } else {
         ExtensionManager em = client.createStub(ExtensionManager.class, content.getExtensionManager());

         String hmsServerExtensionKey = "com.vmware.vcHms";
         String url = null;
         Extension ext = em.findExtension(hmsServerExtensionKey);
         if (ext != null) {
            Extension.ServerInfo[] server = ext.getServer();
            if (server != null && server.length > 0) {
               url = server[0].getUrl();
            }
         }

         // With no extension URL, targetAddress keeps the migrateaddress argument, or is asked of
         // the operator when there is none, and no host key is taken from the extension, so
         // obtainOldVrHostKey later reads it from the appliance itself.
         if (url == null) {
            if (targetAddress == null) {
               obtainOldHbrIpAddress();
            }
            return;
         } else {
            ExtURI extUri = new ExtURI(url);
            targetAddress = extUri.getUri().getHost();
            log(targetAddress);
         }

         obtainOldVrHostKeyFromExtension(ext);
      }
   }

   /**
    * Loops until the address is non-blank and resolves to an IP address. Retry clears it so that
    * the next pass prompts; Abort and Shutdown end the process, so the loop never leaves on their
    * branches.
    */
   private void obtainOldHbrIpAddress() throws IOException, InterruptedException {
      while (true) {
         if (targetAddress == null) {
            targetAddress = readUserInputBox("Please provide the address of the source VR Server");
         }

         if (!StringUtil.isTrimmedEmptyOrNull(targetAddress) && InetUtil.isIPAddress(InetUtil.resolveAddress(targetAddress))) {
            break;
         }

         String errMsg = "The address of the source VR Server is not valid [" + targetAddress + "]";
         log(errMsg);

         switch (UpgradePhaseErrorOption.chooseOption(errMsg, false)) {
            case RETRY:
               targetAddress = null;
               break;
            case ABORT:
               log("Unable to obtain VR Appliance address. Stopping...");
               abort();
               break;
            case SHUTDOWN:
               log("Unable to obtain VR Appliance address. Shutting down...");
               shutdown();
               break;
         }
      }
   }

   /**
    * Only fills the key when it is still null, so a key already taken from the VC extension is
    * kept; it needs oldVrConfig, which connectToVrAppliance sets.
    */
   private void obtainOldVrHostKey() {

      if (targetHostKey == null) {
         targetHostKey = oldVrConfig.getHostKey();
         log("VR Appliance [" + targetAddress + "] host key: " + targetHostKey);
      }
   }

   /**
    * The key is split over two client entries of types vr-ssh-0 and vr-ssh-1, whose URLs are
    * joined in that order; if either is missing or empty the Initial phase fails.
    */
   private void obtainOldVrHostKeyFromExtension(Extension ext) {
      String vrSsh0 = null;
      String vrSsh1 = null;

      Extension.ClientInfo[] clientInfos = ext.getClient();

      int size = clientInfos != null ? clientInfos.length : 0;
      for (int i = 0; i < size; i++) {
         Extension.ClientInfo clientInfo = clientInfos[i];
         if (clientInfo != null) {
            if ("vr-ssh-0".equals(clientInfo.getType())) {
               vrSsh0 = clientInfo.getUrl();
            } else if ("vr-ssh-1".equals(clientInfo.getType())) {
               vrSsh1 = clientInfo.getUrl();
            }
         }
      }

      if (StringUtil.isEmptyOrNull(vrSsh0) || StringUtil.isEmptyOrNull(vrSsh1)) {
         throw new IllegalStateException("Unable to obtain VR Appliance host key.");
      }

      targetHostKey = vrSsh0 + vrSsh1;

      log("VR Appliance [" + targetAddress + "] host key (from extension): " + targetHostKey);
   }

   static String getHomeDir() {
      return System.getProperty("user.home");
   }

   private void enableSshWithCertificateAuthentication() throws IOException {

      // Uses only the first line of the local public key file; an empty file makes get() throw
      // NoSuchElementException, which fails the Initial phase.
      String idRsaPub;
      try (Stream<String> lines = Files.lines(Paths.get(getHomeDir(), ID_RSA_PUB_FILE))) {
         idRsaPub = lines
               .findFirst()
               .get();
      }

      logNoNewline("Enable SSH with certificate authentication ... ");
      oldVrConfig.enableSshWithCertificateAuthentication(idRsaPub);
      log("OK");
   }

   /**
    * Connects through VIX, via the VC client, with root and the password. checkAccess returns null
    * on success or an error text, which is shown in the retry menu. On success oldVrConfig is
    * created and later steps use it.
    */
   private void connectToVrAppliance() throws Exception {
      while (true) {
         if (targetPassword == null) {
            targetPassword = readUserPassBox("Please enter old VR appliance [" + targetAddress + "] root password: ");
         }

         String errMsg = null;
         try {
            VixRemoteExecutor exec = new VixRemoteExecutor(targetAddress, HMS_USERNAME, targetPassword, client);

            errMsg = OldVrConfig.checkAccess(exec, targetAddress);
            if (errMsg == null) {

               oldVrConfig = new OldVrConfig(exec);

               break; // ok
            } else {
               log(errMsg);
            }
         } catch (SystemError e) {
            errMsg = "Failed to connect to VR appliance [" + targetAddress + "]";

            // In HBR-only mode the connection error is rethrown as InvalidStateException and
            // leaves this loop, so run() offers its own menu, and Retry there restarts the whole
            // Initial phase with a freshly prompted address.
            if (hbrOnlyMigration) {
               resetInitialPhase(errMsg);
            }

            log(errMsg, e);
         }

         switch (UpgradePhaseErrorOption.chooseOption(errMsg, false)) {
            case RETRY:
               // Clearing the password makes the next pass prompt for it again.
               targetPassword = null;
               break; // repeat
            case ABORT:
               log("Unable to connect to old VR Appliance. Aborting...");
               abort();
               break;
            case SHUTDOWN:
               log("Unable to connect to old VR Appliance. Shutting down...");
               shutdown();
               break;
         }
      }
   }

   /**
    * Clears the address, password and host key, then always throws, so a retried Initial phase
    * rediscovers all three instead of reusing values that were just rejected.
    */
   private void resetInitialPhase(String message) throws InvalidStateException {
      targetAddress = null;
      targetPassword = null;
      targetHostKey = null;

      log(message);
      throw new InvalidStateException(message);
   }

   private void shutdown() {
      exit(23);
   }

   private void abort() {
      exit(2);
   }

   /**
    * Runs cleanup here because System.exit does not return, so run()'s finally block would not be
    * reached on Abort or Shutdown.
    */
   private void exit(int code) {
      upgradeCleanup();
      System.exit(code);
   }

   @SuppressWarnings({"ThrowablePrintedToSystemOut", "UseOfSystemOutOrSystemErr", "CallToThreadDumpStack"})
   @Override
   protected void run() throws Exception {
      // Phases come back in insertion order from a LinkedHashMap, and each one may depend on
      // fields set by the phases before it.
      Iterator<Entry<String, Phase>> upgradePhases = compileUpgrade();
      try {
         nextPhase: while (upgradePhases.hasNext()) {
            Entry<String, Phase> entry = upgradePhases.next();

            String phaseName = entry.getKey();
            log("# " + phaseName);
            // Retry reruns the whole phase from its first step, not from the failing one; Ignore
            // moves on to the next phase with whatever fields the failed phase managed to set.
            while (true) {
               try {
                  entry.getValue().call();
                  break; // ok
               } catch (Exception e) {
                  String errMsg = "Failure during upgrade procedure at " + phaseName + " phase: " + e.getMessage()
                          + "\n";
                  log(errMsg, e);

                  System.err.flush();
                  System.out.flush();

                  switch (UpgradePhaseErrorOption.chooseOption(errMsg, true)) {
                     case RETRY:
                        log("# " + phaseName + " : RETRY");
                        break; // retry
                     case IGNORE:
                        log("# " + phaseName + " : IGNORE");
                        continue nextPhase;
                     case ABORT:
                        log("# " + phaseName + " : ABORT");
                        abort();
                        break;
                     case SHUTDOWN:
                        log("# " + phaseName + " : SHUTDOWN");
                        shutdown();
                        break;
                  }
               }
            }
         }
      } finally {
         upgradeCleanup();
      }
   }

   /**
    * Safe to call twice (from exit and from run's finally): ssh and dbUtil are nulled after
    * closing, and extension unregistration catches its own failures. Any Throwable is only logged.
    */
   private void upgradeCleanup() {
      try {
         unregExtension();
         if (ssh != null) {
            ssh.disconnect();
            ssh = null;
         }
         if (dbUtil != null) {
            dbUtil.close();
            dbUtil = null;
         }
      } catch (Throwable t) {
         log("cleanup FAILED: " + t.getMessage(), t);
      }
   }

   private String extractFileName(String path) {
      return Paths.get(path).getFileName().toString();
   }

   /**
    * Pulls the HMS files, the HBR files, or both into targetDir, according to the detected
    * appliance type. The downloaded HMS configuration is then checked for an external database,
    * which only triggers a reminder box.
    */
   void downloadConfigFiles(SshUtil ssh) throws Exception {

      if (appType.hasHms) {
         ssh.downloadFile(HMS_CFG_FILE_LOCATION, targetDir);
         ssh.downloadFile(HMS_EXT_FILE, targetDir);
         ssh.downloadFile(HMS_KEYSTORE_FILE, targetDir);
         ssh.downloadFile(HMS_TRUSTORE_FILE, targetDir);
         ssh.downloadFile(EMBDB_CFG, targetDir);

         if (VrMigrationUpgradeConfigHelper
                 .isExternalDbUsed(targetDir + File.separatorChar + HMS_CFG_FILE_NAME)) {
            whiptailMessageBox("Please ensure your external Database is backed up, " +
                    "before proceeding with Migration Upgrade.");
         }
      }

      if (appType.hasHbr) {
         ssh.downloadFile(HBR_XML, targetDir);
         ssh.downloadFile(HBR_UUID_CONF, targetDir);
         ssh.downloadFile(HBR_INIT_CONF, targetDir);
         ssh.downloadFile(HBR_NIC_XML, targetDir);
         ssh.downloadFile(LIGHTHTTPD_PEM, targetDir);
         ssh.downloadFile(HBR_KEY, targetDir);
         ssh.downloadFile(HBR_CRT, targetDir);
      }
   }

   /**
    * Runs first in the Upgrade Services phase, ahead of the file download and database export from
    * the old appliance.
    */
   private void stopAllServices() {
      // stop vrms
      if (appType.hasHms) {
         logNoNewline("Stopping hms service ... ");
         oldVrConfig.stopHmsService();
         log("OK");
      }

      // stop hbr
      if (appType.hasHbr) {
         logNoNewline("Stopping hbr service ... ");
         oldVrConfig.stopHbrService();
         log("OK");
      }
   }

   void createTargetDir() {
      new File(targetDir).mkdirs();
   }

   /**
    * The ssh parameter is not read; the type comes from oldVrConfig. In HBR-only mode, any type
    * other than VRS resets the Initial phase through resetInitialPhase.
    */
   private void determineApplianceType(SshUtil ssh) throws Exception {
      logNoNewline("Detecting appliance type ... ");
      appType = oldVrConfig.determineApplianceType();

      if (hbrOnlyMigration && ApplianceType.VRS != appType) {
         resetInitialPhase("Invalid source appliance type '" + appType + "' for VRS-only migration upgrade");
      }

      log("OK [" + appType + "]");
   }

   /**
    * The old database is dumped into targetDir, the local VRMS database is recreated, and then the
    * dump is loaded into it with psql; the recreate must come first so the import starts from an
    * empty database.
    */
   private void migratePostgresDb(SshUtil ssh) throws Exception {
      if (!appType.hasHms) {
         log("Skipping PostgreSQL migration.");
         return;
      }

      log("Export PostgreSQL DB from old VR appliance ...");
      oldVrConfig.exportPostgresDb(ssh, PG_DUMP_FILE);
      log("Export PostgreSQL DB from old VR appliance ...OK");

      executeCommand(RECREATE_VRMSDB, "Recreate VRMS DB");
      executeCommand(IMPORT_MIGRATED_DB, "Import PostgreSQL DB");
   }

   /**
    * The command is split on single spaces, so no argument can contain a space. inheritIO sends
    * the child's output straight to this console, and a non-zero exit raises RuntimeException and
    * fails the current phase.
    */
   private void executeCommand(String command, String logMsg) throws Exception {
      log(DELIMITER);
      log(logMsg + " ...");

      Process process = new ProcessBuilder(command.split(" ")).inheritIO().start();

      if (process.waitFor() != 0) {
         String errMesssage = IOUtils.toString(process.getErrorStream(), "UTF-8");
         throw new RuntimeException(errMesssage);
      }

      log(logMsg + " ...OK");
      log(DELIMITER);
   }

   private void fileCopy(String src, String dst) throws IOException {
      logNoNewline("cp " + src + " " + dst + " ...");
      // Replaces an existing destination and carries over the source file's attributes; the
      // overwrite helper sets group and mode afterwards.
      Files.copy(Paths.get(src), Paths.get(dst),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES);
      log("OK");
   }

   /**
    * Returns false only when the source file is missing; any other IO failure still propagates.
    */
   private boolean fileCopyOpt(String src, String dst) throws IOException {
      boolean isCopyOk = false;
      try {
         fileCopy(src, dst);

         isCopyOk = true;
      } catch (NoSuchFileException e) {
         log("WARN: " + e.getMessage());
      }
      return isCopyOk;
   }

   /**
    * Maps the start of an RPM name to a known release; the same prefix is used both to parse the
    * installed version and to find the matching file in the local rpms directory.
    */
   enum Rpm {
      Hms61("hms-6.1."),
      Hms65("hms-6.5."),
      Hms81("hms-8.1."),
      Hms82("hms-8.2."),
      Hbr61("vmware-vma-hbrsrv-6.0."),
      Hbr65("vmware-vma-hbrsrv-6.5."),
      Hbr81("vmware-vma-hbrsrv-6.6."),
      Hbr82("vmware-vma-hbrsrv-6.8.");

      final String rpmFileNamePrefix;

      Rpm(String rpmNamePrefix) {
         rpmFileNamePrefix = rpmNamePrefix;
      }

      /**
       * Returns the first constant, in declaration order, whose prefix starts v; for example
       * "hms-6.5.1-..." yields Hms65, and a name matching no prefix raises IllegalStateException.
       */
      static Rpm fromRpmVersion(String v) {
         for (Rpm rpmVer : Rpm.values()) {
            if (v.startsWith(rpmVer.rpmFileNamePrefix)) {
               return rpmVer;
            }
         }

         throw new IllegalStateException("Unknown RPM [" + v + "]");
      }

      static Rpm getLatestHmsRpm() {
         return Hms82;
      }

   }

   public interface Phase {
      void call() throws Exception;
   }

   private Rpm determineOldRpmVersion(String packageName) throws IOException {
      logNoNewline("Determine old " + packageName + " rpm version ...");
      String oldRpmVersion = oldVrConfig.getRpmVersion(packageName).trim();
      log("OK [" + oldRpmVersion + "]");
      return Rpm.fromRpmVersion(oldRpmVersion);
   }

   private void uninstallRpmNodeps(String packageName) throws Exception {
      executeCommand("rpm -e --nodeps " + packageName, "Uninstalling " + packageName + " rpm");
   }

   private void installRpm(Rpm rpm, String serviceName, boolean ignoreDependencies, boolean force) throws Exception {
      Path rpmPath = locateRpm(rpm);

      executeCommand("rpm -ivh " + rpmPath
            + (ignoreDependencies ? " --nodeps" : "")
            + (force ? " --force" : ""),
            "Install " + serviceName + " rpm " + rpm.name());
   }

   private void upgradeRpmTo(Rpm rpm) throws Exception {
      Path rpmPath = locateRpm(rpm);

      executeCommand("rpm -Uvh " + rpmPath, "Upgrade to " + rpm.name());
   }

   /**
    * Picks the first file in the rpms directory whose name starts with the prefix; if several
    * match, which one comes first depends on the directory listing order.
    */
   private Path locateRpm(Rpm rpm) throws IOException {
      logNoNewline("Locate rpm " + rpm.name() + " ...");

      Optional<Path> rpmFile;
      try (Stream<Path> files = Files.list(Paths.get(HMS_RPMS_DIR))) {
         rpmFile = files
               .filter((path) -> path.getFileName().toString().startsWith(rpm.rpmFileNamePrefix)).findFirst();
      }

      if (!rpmFile.isPresent()) {
         log("MISSING");
         throw new IllegalStateException("Unable to locate " + rpm.name() + " rpm");
      }

      Path path = rpmFile.get().toAbsolutePath();

      log("OK [" + path + "]");

      return path;
   }

   /**
    * The group is always vrms and the owner is left as copied; the Opt variant silently skips a
    * file the old appliance did not have.
    */
   private void overwriteFileFromOldVr(String dst, boolean othersRead) throws Exception {
      overwriteFileFromOldVr(dst, null, "vrms", othersRead, false);
   }

   private void overwriteFileFromOldVrOpt(String dst, boolean othersRead) throws Exception {
      overwriteFileFromOldVr(dst, null, "vrms", othersRead, true);
   }

   private void overwriteFileFromOldVr(String dst, String owner, String group,
         boolean othersRead, boolean ignoreNoSuchFile) throws Exception {

      // The source is found only by the destination's file name, for example HBR_KEY maps to
      // targetDir/hbrsrv.key, so two destinations with the same name would share one staged file.
      String src = targetDir + File.separatorChar + extractFileName(dst);

      if (ignoreNoSuchFile) {
         if (!fileCopyOpt(src, dst)) {
            return; // skip
         }
      } else {
         fileCopy(src, dst);
      }

      // set group (and owner, if given)
      Path p = Paths.get(dst);

      UserPrincipalLookupService lookupService = FileSystems.getDefault().getUserPrincipalLookupService();

      GroupPrincipal groupPrincipal = lookupService.lookupPrincipalByGroupName(group);

      if (owner != null) {
         UserPrincipal userPrincipal = lookupService.lookupPrincipalByName(owner);
         Files.getFileAttributeView(p, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
               .setOwner(userPrincipal);
      }

      Files.getFileAttributeView(p, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
            .setGroup(groupPrincipal);

      // rw-r----- (rw-r--r-- if othersRead)
      Set<PosixFilePermission> perms = new HashSet<>();
      // Mode is rw-r----- by default, or rw-r--r-- when othersRead is true.
      perms.add(PosixFilePermission.OWNER_READ);
      perms.add(PosixFilePermission.OWNER_WRITE);
      perms.add(PosixFilePermission.GROUP_READ);
      if (othersRead) {
         perms.add(PosixFilePermission.OTHERS_READ);
      }

      Files.setPosixFilePermissions(p, perms);
   }

   /**
    * Uses the shared ssh session from the Initial phase. The database is staged in targetDir under
    * its original file name, and only that name is returned, not its old directory.
    */
   private String exportHbrSqliteDb() throws JSchException, SftpException {
      logNoNewline("Find old hbrsrv db file path ... ");
      String oldHbrDbFilePath = oldVrConfig.getHbrDbFilePath();
      log("OK [" + oldHbrDbFilePath + "]");

      String oldHbrDbFilename = Paths.get(oldHbrDbFilePath).getFileName().toString();
      String localOldHbrDbFilePath = targetDir + File.separatorChar + oldHbrDbFilename;
      oldVrConfig.exportHbrsrvSqliteDb(ssh, oldHbrDbFilePath, localOldHbrDbFilePath);


      return oldHbrDbFilename;
   }

   private void importHbrSqliteDb(String oldHbrDbFilename) throws Exception {
      // The imported database always lands in /etc/vmware under its old file name, whatever
      // directory it lived in on the old appliance.
      overwriteFileFromOldVr(Paths.get("/etc/vmware", oldHbrDbFilename).toString(), true);
   }

   private void upgradeHbrService() throws Exception {
      if (!appType.hasHbr) {
         log("Skipping HBR service upgrade.");
         return;
      }

      // export hbrsrv db
      String oldHbrDbFilename = exportHbrSqliteDb();

      // Import must follow export in the same run, because the staged copy in targetDir is the
      // source of the overwrite.
      importHbrSqliteDb(oldHbrDbFilename);

      // overwrite hbr config files
      overwriteFileFromOldVr(HBR_UUID_CONF, true);
      overwriteFileFromOldVrOpt(HBR_NIC_XML, true);

      overwriteFileFromOldVr(LIGHTHTTPD_PEM, false);
      overwriteFileFromOldVr(HBR_KEY, false);
      overwriteFileFromOldVr(HBR_CRT, false);

      // These two files are kept beside the installed ones as .rpmsave copies rather than
      // overwriting them; the upgrade script then runs as the hbrsrv user.
      fileCopy(targetDir + "/" + extractFileName(HBR_XML), "/etc/vmware/hbrsrv.xml.rpmsave");
      fileCopy(targetDir + "/" + extractFileName(HBR_INIT_CONF), "/etc/hbrsrv-init.config.rpmsave");

      // apply hbr file changes
      executeCommand("sudo -u hbrsrv /usr/bin/hbrsrv-upgrade-db.py --force", "Upgrading HBR server");
   }

   /**
    * Uninstalls the installed hms package without dependency checks and reinstalls the same old
    * version from local RPMs. It then restores the old configuration and upgrades to Hms82, so the
    * new version upgrades from the migrated files. The returned properties replace the merged
    * ones.
    */
   private Properties upgradeHmsService(Properties properties) throws Exception {
      if (!appType.hasHms) {
         log("Skipping HMS service upgrade.");
         return properties;
      }

      Rpm oldRpmVer = determineOldRpmVersion(HMS_RPM_PACKAGE);
      uninstallRpmNodeps(HMS_RPM_PACKAGE);

      // Force is on whenever the old version is not the latest; for example an old Hms65 gives
      // true, while an old Hms82 gives false.
      boolean force = !Rpm.getLatestHmsRpm().equals(oldRpmVer);
      installRpm(oldRpmVer, HMS_RPM_PACKAGE, false, force);

      // overwrite hms config files
      if (appType.hasHms) {
         overwriteFileFromOldVr(HMS_CFG_FILE_LOCATION, false);
         overwriteFileFromOldVr(HMS_EXT_FILE, true);
         overwriteFileFromOldVr(HMS_KEYSTORE_FILE, false);
         overwriteFileFromOldVr(HMS_TRUSTORE_FILE, false);
         overwriteFileFromOldVr(EMBDB_CFG, false);
      }

      upgradeRpmTo(Rpm.getLatestHmsRpm());

      // These patches run after the upgrade, against the migrated database reached through the
      // restored configuration file.
      properties = patchEmbeddedHbr();
      patchLocalVc(properties);
      patchVmomiServerEntity();

      return properties;
   }

   /**
    * Any failure, including a missing VM, falls back to returning the id itself, so the patch
    * still gets a non-null name.
    */
   String findVmName(String id) {
      try {
         VirtualMachine vm = client.createStub(VirtualMachine.class, id);
         return vm.getName();
      } catch (Throwable t) {
         return id;
      }
   }

   /**
    * Properties are loaded from the configuration file just restored from the old appliance. If
    * embedded HBR is off, they are returned unchanged and no database row is touched.
    */
   private Properties patchEmbeddedHbr() throws Exception {
      Properties configProperties = VrMigrationUpgradeConfigHelper.loadConfigProperties(HMS_CFG_FILE_LOCATION);

      EmbeddedHbrHelper ehh = new EmbeddedHbrHelper(configProperties.getProperty("hms-embedded-hbr"));
      if (!ehh.isEmbeddedHbrEnabled()) {
         log("Embedded hbr is not enabled.");
         return configProperties;
      }

      String uuid = ehh.getHbrUuid();

      String hmsVmMoId = configProperties.getProperty("vm-mo-id");

      logNoNewline("Patching embedded VR server [" + uuid + "] ...");

      String hbrServerName = findVmName(hmsVmMoId);

      // The server name written to the row is the name of the VM whose MoId is vm-mo-id, or that
      // MoId when the lookup fails; a null result means no matching server row.
      HbrServerEntity hbr = getHmsDbUtil().patchEmbeddedHbrServerEntity(uuid, hmsVmMoId, hbrServerName);

      log(hbr != null ? "OK" + " [" + hbr.getVmMoId() + "," + hbr.getHbrServerName() + "]" : "FAILED (not found)");

      return configProperties;
   }

   private void patchLocalVc(Properties prop) throws Exception {
      logNoNewline("Patching localVcEntity thumbprint from SHA1 to SHA2 ...");
      LocalVcEntity vc = getHmsDbUtil().patchLocalVcEntity(prop.getProperty("hms-localvc-thumbprint"));
      log(vc != null ? "OK [" + vc.getAddress() + ", new thumbprint: " + vc.getThumbprintAsString() + "]"
            : "FAILED to patch LocalVc thumbprint");
   }

   /**
    * Pairings that cannot be reconfigured are listed for the operator, for example "siteA(hostA);
    * hostB; ", using the address alone when no site name is known.
    */
   private void patchVmomiServerEntity ()
           throws Exception {
      logNoNewline("Reconfigure Hms Pairings ...");
      List<HmsServerEntity> failedSites = VrMigrationUpgradeConfigHelper
              .reconfigureHmsPairing(getHmsDbUtil());
      if (failedSites.isEmpty()) {
         log("Reconfiguration ...OK");
      } else {
         StringBuilder stringBuilder = new StringBuilder();
         stringBuilder.append("You need to manually reconfigure pairings with addresses: ");
         for (HmsServerEntity hmsServerEntity : failedSites) {
            if (hmsServerEntity.getPairedVcSiteName() ==  null) {
               stringBuilder.append(hmsServerEntity.getServerAddress()).append("; ");
            } else {
               stringBuilder.append(hmsServerEntity.getPairedVcSiteName())
                       .append("(")
                       .append(hmsServerEntity.getServerAddress())
                       .append(")")
                       .append("; ");
            }
         }
         whiptailMessageBox(stringBuilder.toString());
      }
   }

   /**
    * Credentials come from arguments or prompts and are put into the properties handed to setup.
    * The fields are then cleared, so a retried phase prompts again.
    */
   private void vrReconfig(Properties properties) throws Exception {
      if (!appType.hasHms) {
         log("Skipping VRMS setup.");
         return;
      }

      if (ssoAdmin == null) {
         ssoAdmin = readUserInputBox("Please enter SSO admin username:");
      }

      if (ssoPassword == null) {
         ssoPassword = readUserPassBox("Please enter SSO admin password:");
      }

      properties.setProperty("ssoadmin", ssoAdmin);
      properties.setProperty("ssopassword", ssoPassword);

      ssoAdmin = null;
      ssoPassword = null;

      log("VR setup ...");
      new VrMigrationUpgradeVrReConfig(properties).setup();
      log("VR setup ...OK");
   }

   /**
    * Opens the DB helper lazily from the local configuration file on first use and reuses it
    * afterwards; upgradeCleanup closes it.
    */
   private HmsDbUtil getHmsDbUtil () throws Exception {
      if (dbUtil == null) {
         try {
            dbUtil = new HmsDbUtil(HMS_CFG_FILE_LOCATION);
         } catch (PersistenceException e) {
            throw new RuntimeException("Failed to connect to the database", e);
         }
      }
      return dbUtil;
   }


   /**
    * Failures are logged and swallowed, so tagging never fails the Upgrade Services phase.
    */
   private void tagInventoryHbrs(String tag) {
      if (!appType.hasHms) {
         log("Skipping VR servers tagging.");
         return;
      }

      logNoNewline("Tagging VR servers with '" + tag + "' ... ");
      try {
         // patch vm mo ids for standalone hbrs
         String hmsVmMoid = VrMigrationUpgradeConfigHelper.loadConfigProperties(HMS_CFG_FILE_LOCATION)
               .getProperty("vm-mo-id");

         int taggedHbrs = getHmsDbUtil().tagInventoryHbrs(tag, hmsVmMoid);

         log("OK [" + taggedHbrs +"]");
      } catch (Exception e) {
         log("FAILED: " + e.getMessage());
         e.printStackTrace();
      }
   }

   /**
    * Runs on every cleanup; errors, including a key that was never registered, are only logged.
    */
   private void unregExtension() {
      try {
         logNoNewline("Unregistering " + extkey + " extension from VC ...");

         ExtensionManager em = client.createStub(ExtensionManager.class, content.getExtensionManager());
         em.unregisterExtension(extkey);

         log("OK");
      } catch (Throwable t) {
         log("FAILED: " + t.getMessage(), t);
      }
   }

   private void prepareMigrateNetworks() throws IOException {
      // Writes one known-hosts line holding the address, a space and the stored host key, which
      // the network scripts can read.
      String knownHosts = targetAddress + " " + targetHostKey + "\n";
      Files.write(Paths.get("/root/.ssh/upgrade_known_hosts"), knownHosts.getBytes());
   }

   private void exportSourceNetworks() throws Exception {
      executeCommand(PYTHON + " /opt/vmware/upgrade/scripts/run-export-network.py " + targetAddress,
            "Exporting source networks");
   }

   private void validateCanMigrateNetworks() throws Exception {
      executeCommand(PYTHON + " /opt/vmware/upgrade/scripts/run-pre-validate-network.py",
            "Validate source networks can be applied to target");
   }

   private void shutdownSourceNetworks() throws Exception {
      executeCommand(PYTHON + " /opt/vmware/upgrade/scripts/run-shutdown-source.py " + targetAddress,
            "Shutdown source machine");
   }

   private void applyNetworks() throws Exception {
      executeCommand(PYTHON + " /opt/vmware/upgrade/scripts/run-apply-network.py",
            "Apply source network config to target");
   }

   private void validateAppliedNetworks() throws Exception {
      executeCommand(PYTHON + " /opt/vmware/upgrade/scripts/run-post-validate-network.py",
            "Validate applied network config matches the original");
   }

   private void revertAppliedNetworks() throws Exception {
      executeCommand(PYTHON + " /opt/vmware/upgrade/scripts/revert_networking.py",
            "Reverting applied network config");
   }

   /**
    * Errors are only logged, so failing to release the temporary addresses does not fail the
    * Migrate Networks phase.
    */
   private void releaseTempNetworks() {
      try {
         executeCommand(BASH + " /opt/vmware/upgrade/system-data/release_temp_addresses.sh",
               "Releasing temp network addresses");
      } catch (Exception e) {
         log("Could not release temporary address", e);
      }
   }

   private void startHmsService() throws Exception {
      if (!appType.hasHms) {
         log("Skipping VRMS startup.");
         return;
      }

      String logMsg = "Schedule VRMS startup ...";
      log(DELIMITER);
      log(logMsg);

      File input = new File("/dev/null");
      File output = new File("/opt/vmware/logs/upgrade/hms-starter.log");

      // Started without waiting for the result: input is empty, and stdout and stderr are merged
      // and appended to the starter log. The phase succeeds even if the service later fails to
      // start.
      new ProcessBuilder("/usr/bin/systemctl", "start", "hms")
            .redirectInput(Redirect.from(input))
            .redirectErrorStream(true)
            .redirectOutput(Redirect.appendTo(output))
            .start();

      log(logMsg + "OK");
      log(DELIMITER);
   }

   /**
    * Skipped for HBR-only appliances, leaving hmsConfigProps null; every later reader of it also
    * returns early when there is no HMS.
    */
   private void updateHmsConfig() {
      if (!appType.hasHms) {
         log("Skipping HMS service config file update.");
         return;
      }

      hmsConfigProps = VrMigrationUpgradeConfigHelper.updateHmsConfigFile();
   }

   private Iterator<Entry<String, Phase>> compileUpgrade() {
      Map<String, Phase> phases = new LinkedHashMap<>();
      phases.put("Initial", () -> {

         locateOldVrAppliance();

         connectToVrAppliance();

         obtainOldVrHostKey();

         enableSshWithCertificateAuthentication();

         // Must follow host key discovery and the public key upload, since the session is built
         // from the address and key found above; later phases reuse it.
         ssh = new SshUtil(HMS_USERNAME, targetAddress, targetHostKey);

         createTargetDir();

         determineApplianceType(ssh);

         prepareMigrateNetworks();

      });

      // Runs while the source appliance is still up, before its services are stopped.
      phases.put("Export Networks", () -> {
         exportSourceNetworks();
         validateCanMigrateNetworks();
      });

      phases.put("Upgrade Services", () -> {
         stopAllServices();
         // Order matters: files and the database are taken after services stop, the config merge
         // precedes the HMS upgrade that consumes it, and tagging needs the upgraded database.
         downloadConfigFiles(ssh);

         // upgrade pg
         migratePostgresDb(ssh);

         // sync local and old hms cfg
         updateHmsConfig();

         // upgrade hbr server
         upgradeHbrService();

         // upgrade hms
         hmsConfigProps = upgradeHmsService(hmsConfigProps);

         // tag VR servers
         tagInventoryHbrs(SYNC_HBR_VMMOID_TAG);
      });

      phases.put("Shutdown source", this::shutdownSourceNetworks);
      // Reverts any earlier network config before applying the source one, so a retry of this
      // phase starts from the same point.
      phases.put("Migrate Networks", () -> {
         revertAppliedNetworks();
         applyNetworks();
         validateAppliedNetworks();
         releaseTempNetworks();
      });
      // Reads hmsConfigProps, the merged properties left by Upgrade Services.
      phases.put("Reconfigure VR", () -> {
         vrReconfig(hmsConfigProps);
      });

      phases.put("Start HMS Service", this::startHmsService);

      return phases.entrySet().iterator();
   }

}
