/*
 * Holds one JSch SSH session to an appliance, authenticated with the user's .ssh/id_rsa key and
 * accepting only the host key passed in. A lazily opened SFTP channel on that session carries all
 * uploads and downloads. The constructor connects at once. disconnect closes the channel and then
 * the session and nulls both, after which getSftpChannel cannot open a new channel. Progress is
 * reported through VrMigrationUpgradeWorkflow's logNoNewline and log.
 */
package com.vmware.hms.apps.util.upgrade;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Paths;

public class SshUtil {
   private Session session;
   private ChannelSftp sftpChannel;

   SshUtil(String hmsUserName, String hmsHost, String hmsHostKey) throws JSchException {
      VrMigrationUpgradeWorkflow.logNoNewline("Establishing ssh session ... ");
      JSch jsch = new JSch();
      jsch.addIdentity(Paths.get(VrMigrationUpgradeWorkflow.getHomeDir(), ".ssh/id_rsa")
         .toString());
      // The known-hosts content is one line of host then key, read from memory, so no known_hosts
      // file is read or changed.
      String knownHosts = hmsHost + " " + hmsHostKey;
      jsch.setKnownHosts(new ByteArrayInputStream(knownHosts.getBytes()));
      // Connects on port 22, with a 30000 ms connect timeout on the next line.
      session = jsch.getSession(hmsUserName, hmsHost, 22);
      session.connect(30000);
      VrMigrationUpgradeWorkflow.log("OK");
   }

   void disconnect() {
      if (sftpChannel != null) {
         sftpChannel.disconnect();
         sftpChannel = null;
      }
      if (session != null) {
         session.disconnect();
         session = null;
      }
   }

   ChannelSftp getSftpChannel() throws JSchException {
      // The channel is opened once and then reused by every transfer until disconnect.
      if (sftpChannel == null) {
         Channel channel = session.openChannel("sftp");
         channel.connect();
         sftpChannel = (ChannelSftp) channel;
      }
      return sftpChannel;
   }

   void uploadFile(String src, String dst) throws JSchException, SftpException {
      VrMigrationUpgradeWorkflow.logNoNewline("Uploading file [" + src + "] to [" + dst + "] ...");
      getSftpChannel().put(src, dst);
      VrMigrationUpgradeWorkflow.log("OK");
   }

   void uploadFile(InputStream src, String dst) throws JSchException, SftpException {
      VrMigrationUpgradeWorkflow.logNoNewline("Uploading file [<buf>] to [" + dst + "] ...");
      getSftpChannel().put(src, dst);
      VrMigrationUpgradeWorkflow.log("OK");
   }

   void downloadFile(String src, String dst) throws JSchException, SftpException {
      VrMigrationUpgradeWorkflow.logNoNewline("Downloading file [" + src + "] to [" + dst + "] ...");
      try {
         getSftpChannel().get(src, dst);
         VrMigrationUpgradeWorkflow.log("OK");
      } catch (SftpException e) {
         // If the src file does not exist
         if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
            VrMigrationUpgradeWorkflow.log("WARN: " + e.getMessage());
         } else {
            throw e;
         }
      }
   }

}
