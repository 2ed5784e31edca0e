/*
 * Drives an older VR appliance through the remote command executor inherited from VrConfig. It
 * enables SSH key login, checks access, stops the hms and hbrsrv services, reads versions and
 * keys, and exports the appliance's databases. The export methods first write a dump on the
 * appliance under /tmp and then fetch it through a separate SshUtil session, so that session must
 * already be connected. determineApplianceType runs the appliance's own Python ovf module and maps
 * its output through ApplianceType.
 */
package com.vmware.hms.apps.util.upgrade;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.vmware.hms.config.CommandResult;
import com.vmware.hms.config.RemoteCommandExecutor;
import com.vmware.hms.config.VrConfig;

public class OldVrConfig extends VrConfig {

   public static final String HBR_SERVICE = "hbrsrv";
   public static final String RPM = "/bin/rpm";
   private static final String PGDUMP_VRMSDB = "/opt/vmware/vpostgres/current/bin/pg_dumpall -U vrmsdb";

   OldVrConfig(RemoteCommandExecutor commandExecutor) {
      super(commandExecutor);
   }

   /**
    * Runs the appliance's sshd enable script, then installs key as root's authorized key.
    */
   void enableSshWithCertificateAuthentication(String key) {
      // Enable ssh login
      exec.command("/opt/vmware/bin/enable-sshd.sh");
      // Allow certificate based authentication
      setRootSshAuthorizedKey(key);
   }

   static String checkAccess(RemoteCommandExecutor exec, String hmsHost) {
      try {
         // Check if we can access the VR via SSH
         exec.command("/bin/cat", "/opt/vmware/hms/conf/hms-configuration.xml");
         // Null means the HMS configuration file could be read. Any failure is printed to stderr
         // and turned into a message naming hmsHost instead of being thrown.
         return null;
      } catch (Exception e) {
         e.printStackTrace(System.err);
         return "Unable to access VR Appliance [" + hmsHost + "]: " + e.getMessage();
      }
   }

   void stopHmsService() {
      service("hms", "stop");
   }

   public void exportPostgresDb(SshUtil ssh, String pgdumpFilename) throws Exception {
      // The dump command string is split on whitespace into separate arguments.
      String[] vrmsdbCmd = PGDUMP_VRMSDB.split("\\s+");
      String dumpFullPath = "/tmp/db_dump.sql";
      exec.cmd(dumpFullPath, vrmsdbCmd);
      // The download goes through SFTP, so SshUtil logs a missing dump file as a warning instead
      // of throwing.
      ssh.downloadFile(dumpFullPath, pgdumpFilename);
   }

   void stopHbrService() {
      service(HBR_SERVICE, "stop");
   }

   /**
    * Returns RPM version
    *
    * @param packageName
    * @return
    */
   public String getRpmVersion(String packageName) {
      // e.g. /bin/rpm -q vmware-hsm-upgrade
      CommandResult result = exec.command(RPM, "-q", packageName);
      // The raw stdout is returned untrimmed, so it may end with a newline.
      return result.getStdout();
   }

   /**
    * Returns public ssh host key.
    * 
    * @return
    */
   public String getHostKey() {
      CommandResult result =
         exec.command("/usr/bin/cat", "/etc/ssh/ssh_host_rsa_key.pub");
      return result.getStdout();
   }

   /**
    * Determines the HBR DB path.
    *
    * @return
    */
   public String getHbrDbFilePath() {
      CommandResult result =
         exec.command("/usr/bin/hbrsrv", "--print-default-db");
      // Trimmed so that a trailing newline does not become part of the path.
      return result.getStdout().trim();
   }

   /**
    * Uses sqlite3 CLI to backup HBR Server database and downloads the backup.
    *
    * @param hbrDbFilePath
    * @param localHbrDbFilePath
    * @param ssh
    */
   public void exportHbrsrvSqliteDb(SshUtil ssh, String hbrDbFilePath,
      String localHbrDbFilePath) throws SftpException, JSchException {
      String dstDbFile = "/tmp/hbr.db";
      // The single quotes keep the whole '.backup main /tmp/hbr.db' directive as one sqlite3
      // argument, which writes a copy of the main database to dstDbFile.
      exec.command(null, false, Integer.valueOf(0), null,
         "/usr/bin/sqlite3", hbrDbFilePath, "'.backup main " + dstDbFile + "'");
      ssh.downloadFile(dstDbFile, localHbrDbFilePath);
   }

   public ApplianceType determineApplianceType() {
      String pyScript = "import ovf; print ovf.determine_deployment_scenario(None);";
      // PYTHONPATH is set inline before the interpreter, and escape keeps the script together as
      // the single -c argument.
      CommandResult result = exec.command(null, false, Integer.valueOf(0), null,
         "PYTHONPATH=/opt/vmware/share/htdocs/service/hms/cgi/ /usr/bin/python -c " +
            RemoteCommandExecutor.escape(pyScript));
      String scenario = result.getStdout();
      if (scenario != null) {
         // Trimming removes the newline that print adds; for example, the output "VRS\n" becomes
         // VRS. A null stdout reaches fromValue unchanged and throws.
         scenario = scenario.trim();
      }
      return ApplianceType.fromValue(scenario);
   }
}
