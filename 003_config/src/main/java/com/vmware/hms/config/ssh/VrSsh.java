/*
 * Runs a command as root on a remote host over SSH and returns its exit status and output as a
 * CommandResult. command opens a fresh Connection checked by the supplied host key verifier. It
 * then logs in through authenticate, opens a session and runs the joined or escaped command line.
 * It hands the session to wait, which drains stdout and stderr until EOF. The session and
 * connection are closed in nested finally blocks before the exit code is compared with
 * expectedCode. A mismatch therefore raises RemoteFailure only after cleanup.
 */
package com.vmware.hms.config.ssh;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.ServerHostKeyVerifier;
import ch.ethz.ssh2.Session;

import com.vmware.hms.config.CommandResult;
import com.vmware.hms.config.RemoteCommandExecutor;
import com.vmware.hms.config.error.RemoteFailure;
import com.vmware.hms.config.error.VrConfigException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VrSsh extends RemoteCommandExecutor {
   private static final Logger log = LoggerFactory.getLogger(VrSsh.class);

   public static final String ROOT = "root";
   public static final String CHARSET = "UTF-8";

   protected final String address;
   protected final String password;
   /**
    * Consulted by conn.connect to decide whether the server's host key is accepted, for example a
    * SingleHostVerifier holding one pinned key.
    */
   protected final ServerHostKeyVerifier verifier;

   public VrSsh(String address, String password, ServerHostKeyVerifier verifier) {
      this.address = address;
      this.password = password;
      this.verifier = verifier;
   }

   @Override
   public CommandResult cmd(final String stdoutFile, boolean escape, final String... command) {
      throw new RuntimeException("not implemented");
   }

   @Override
   public CommandResult command(final byte[] stdin, boolean escape, final Integer expectedCode, String newPassword, final String... command) {
      // A new connection is built for every call, so nothing is shared between commands.
      Connection conn = new Connection(address);

      try {
         // This step is outside the outer try, so a connect failure throws before any close is
         // attempted.
         conn.connect( verifier );
      } catch (IOException ex) { 
         throw new VrConfigException("Unable to connect to " + address, ex,
               "com.vmware.vr.config.general_failure", null);
      }
      CommandResult result;
      // Every failure from here on, including authentication, still reaches conn.close in the
      // outer finally.
      try {
         Session sess = null;
         try {
            authenticate(conn);
         } catch (IOException ex) { 
            throw new VrConfigException("Authentication failure for " + address, ex,
                  "com.vmware.vr.config.general_failure", null);
         }

         try {
            sess = conn.openSession();
         } catch (IOException ex) {
            throw new VrConfigException("Could not open session for " + address, ex,
                  "com.vmware.vr.config.general_failure", null);
         }
         try {
            // With escape false the arguments are joined with single spaces as given, so the
            // remote shell sees any spaces or shell characters inside them unchanged.
            final String cmdString = escape ? escape(command) : StringUtils.join(command, ' ');
            try {
               sess.execCommand(cmdString, CHARSET);
               if (stdin != null) {
                  sess.getStdin().write(stdin);
                  sess.getStdin().close();
               }
               
               // wait blocks until the remote side signals EOF. Its five-minute timeout surfaces
               // as IOException and is wrapped below.
               result = wait(sess, command);
            } catch (IOException ex) {
               throw new VrConfigException("Could not execute command at " + address, ex,
                     "com.vmware.vr.config.general_failure", null);
            }
         } finally {
            // sess is non-null here, because an openSession failure throws before this try is
            // entered.
            sess.close();
         }
      } finally {
         try {
            // Close errors are only logged, so they never replace the result or an exception
            // already in flight.
            conn.close();
         } catch (Exception ex) {
            log.warn("Could not close SSH connection", ex);
         }
      }

      // A null expectedCode accepts any exit status. The check runs after cleanup, so
      // RemoteFailure carries the complete output.
      if ((expectedCode != null) && (expectedCode != result.getExitCode())) {
         throw new RemoteFailure(result);
      }

      return result;
   }

   /**
    * Refuses to proceed unless the server offers keyboard-interactive login for root. The callback
    * answers every prompt with the stored password; two prompts, for example, get [password,
    * password]. A false return from the library becomes a VrConfigException.
    */
   protected void authenticate(Connection conn) throws IOException {
      if ( ! conn.isAuthMethodAvailable( ROOT, "keyboard-interactive" ) )
         throw new VrConfigException("Unable to logon to remote appliance using authentication method: keyboard-interactive.",
               null, "com.vmware.vr.config.general_failure", null);

      boolean success = conn.authenticateWithKeyboardInteractive( ROOT, new InteractiveCallback() {
         public String[] replyToChallenge( String name, String instruction, int numPrompts, String[] prompt, boolean[] echo)
            throws Exception 
         {
            String[] response = new String[numPrompts];

            for (int i = 0; i < response.length; i++)
               response[i] = password;

            return response;
         }
      } );
      if (!success)
         throw new VrConfigException("Unknown failure.", null, "com.vmware.vr.config.general_failure", null);
   }

   /**
    * Blocks only while both streams are empty, waiting at most 5 * 60 * 1000 = 300000 ms. When
    * data is present it reads up to 8192 bytes from each stream per pass. It returns once EOF is
    * flagged with no pending data, decoding both buffers as UTF-8.
    */
   protected CommandResult wait(Session sess, String... command) throws IOException {
      InputStream stdout = sess.getStdout();
      InputStream stderr = sess.getStderr();
    
      byte[] buffer = new byte[8192];
      
      ByteArrayOutputStream stdoutBuf = new ByteArrayOutputStream();
      ByteArrayOutputStream stderrBuf = new ByteArrayOutputStream();
      
      while (true) {
         if ((stdout.available() == 0) && (stderr.available() == 0)) {
            // Even though currently there is no data available, it may be that new data arrives 
            // and the session's underlying channel is closed before we call waitForCondition().
            // This means that EOF and STDOUT_DATA (or STDERR_DATA, or both) may
            // be set together.

            int conditions = sess.waitForCondition(ChannelCondition.STDOUT_DATA
                  | ChannelCondition.STDERR_DATA |
                  ChannelCondition.EOF, 5 * 60 * 1000);

            if ((conditions & ChannelCondition.TIMEOUT) != 0) {
               throw new IOException(
                     "Timeout while waiting for data from peer.");
            }

            // Here we do not need to check separately for CLOSED, since 
            // CLOSED implies EOF
            
            if ((conditions & ChannelCondition.EOF) != 0
                  && (conditions & (ChannelCondition.STDOUT_DATA | ChannelCondition.STDERR_DATA)) == 0) {
               // No further data will arrive and all pending data has been consumed.
               sess.waitForCondition(ChannelCondition.EXIT_STATUS, 5 * 60 * 1000);
               return new CommandResult(command, sess.getExitStatus(), stdoutBuf.toString(CHARSET), stderrBuf.toString(CHARSET));
            }
         }

         // Both streams are drained in the same loop, so output on one cannot hold up reading the
         // other.
         if (stdout.available() > 0) {
            int len = stdout.read(buffer);
            if (len > 0) // this check is somewhat paranoid
               stdoutBuf.write(buffer, 0, len);
         }

         if (stderr.available() > 0) {
            int len = stderr.read(buffer);
            if (len > 0) // this check is somewhat paranoid
               stderrBuf.write(buffer, 0, len);
         }
      }
   }
}
