/*
 * Tests VrConfig without an appliance. RecordingExecutor subclasses RemoteCommandExecutor, records
 * every command line and stdin that VrConfig passes to command, and answers from a queue of
 * prepared CommandResults. Each test queues answers in the order VrConfig will make its calls,
 * runs one VrConfig method, and checks the recorded commands or the result. response builds the
 * stdout a prepare would print: a log line, the marker, then a JSON object with the certificate,
 * versions, token, settings and error fields.
 */
package com.vmware.hms.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.config.error.AlreadyLockedException;
import com.vmware.hms.config.error.LockingException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * VrConfig against an executor that records the command lines and answers with prepared results,
 * as the appliance scripts would.
 */
public class VrConfigTest {

   /**
    * This PEM certificate goes into the response JSON, which getConfig parses back, and
    * installSignedCert must pass it unchanged on stdin.
    */
   private static final String CERT = ""
         + "-----BEGIN CERTIFICATE-----\n"
         + "MIIDEzCCAfugAwIBAgIUaad4SluKUm0pvEX5l7ZDEK8GOawwDQYJKoZIhvcNAQEL\n"
         + "BQAwGDEWMBQGA1UEAwwNdnItdGVzdC5sb2NhbDAgFw0yNjEyMTYwODM1MzhaGA8y\n"
         + "MTI2MTEyMjA4MzUzOFowGDEWMBQGA1UEAwwNdnItdGVzdC5sb2NhbDCCASIwDQYJ\n"
         + "KoZIhvcNAQEBBQADggEPADCCAQoCggEBANgU1namr48jLCLpqrEHmF5jZo2Xwx5i\n"
         + "RqeksaBIucFAFumpTQ13HsrM0scEc/5DkL3t/+sfLvh7xv/6K0relFrc9SZwiU+y\n"
         + "I1+oY8sncJ0xN3/i8xQ3SDHN32Sf2fmncl1M/cPLEsQRgYG45d5lOfL8/AN663yL\n"
         + "7FbntfPz7gp04n8FWLOiPnNlA8ZEipf8S5Uu4lfpPBjzG+BNL4w0l6yhZje7u2yn\n"
         + "rkr30DuFcRy586oypWfg8n3BeGIj/kmGJAErFNQs8K1BEu9sNG+gwinFEgsImjF+\n"
         + "iFkw4EfO66S/uTM1ITu7dcALExgdFQ8SYXt2zpBmRHRmPOB6ahRgzcECAwEAAaNT\n"
         + "MFEwHQYDVR0OBBYEFNT+nMtflszIQRozGDJOhbsEKVyHMB8GA1UdIwQYMBaAFNT+\n"
         + "nMtflszIQRozGDJOhbsEKVyHMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQEL\n"
         + "BQADggEBAI5ZHnzgooN3WwwFYqGeE7L8Nz1+YElI+cxC3Tzb+NhJ3wgnw3efS80v\n"
         + "mi8aRfwy6S12D95R2/XSackknW+zXu8QbTicQRE3qOx4pPtzw5yYQOaQeAQNtpnm\n"
         + "aTwF4jFue74KKTCGR+Pe3cLxCRgyXtJF6bfdz/pYxp7Avw6RjMItkL8n+Zx2WwXv\n"
         + "vtrLY8JmlYZ1eySt7Ir6FXUwh9SrWkPe2YIYTWeHxVB5yk4Axfsy0s1aHCLDHOdr\n"
         + "q8qQ9lGkbpRmfptU1jZhkrB7/8iL4SGkLuXrBCptOZ4OuVxadYp6BsbfdLDNft3n\n"
         + "cZTVWvMb6MK3I1I8KQAm5/umgssREkE=\n"
         + "-----END CERTIFICATE-----\n"
         ;

   static final class RecordingExecutor extends RemoteCommandExecutor {
      /**
       * commands and stdins are parallel lists, so index i of each belongs to the same call.
       */
      final List<String[]> commands = new ArrayList<>();
      final List<byte[]> stdins = new ArrayList<>();
      /**
       * answers is consumed first in, first out, one entry per command call.
       */
      final Deque<CommandResult> answers = new ArrayDeque<>();

      /**
       * Only the exit code and stdout are set here; stderr stays empty, and the command line is
       * filled in when the answer is used.
       */
      void answer(int exitCode, String stdout) {
         answers.add(new CommandResult(null, exitCode, stdout, ""));
      }

      @Override
      public CommandResult cmd(String stdin, boolean expectSuccess, String... cmd) {
         // Any call through cmd throws, so these tests cover only the byte[] command path and fail
         // if VrConfig goes through cmd.
         throw new UnsupportedOperationException();
      }

      @Override
      public CommandResult command(byte[] stdin, boolean expectSuccess, Integer expectedExit, String stdoutFile,
            String... cmd) {
         commands.add(cmd);
         stdins.add(stdin);
         // With no answer queued, a call gets exit 0 and empty output, so tests queue only the
         // answers that matter. Example: in generateSslCertRestartsTheUiOnlyOnSuccess the second
         // executor queues none, so both of its calls succeed.
         CommandResult canned = answers.isEmpty() ? new CommandResult(null, 0, "", "") : answers.poll();
         // The returned result carries the real command line, so callers such as enableHbrSyslog
         // can expose it through getCommand.
         return new CommandResult(cmd, canned.getExitCode(), canned.getStdout(), canned.getStderr());
      }
   }

   /**
    * json-simple's JSONObject extends a raw HashMap, hence the unchecked warning on put.
    */
   @SuppressWarnings("unchecked")
   private static String response(String token, String errorId, String... errorArgs) {
      JSONObject json = new JSONObject();
      json.put("certificate", CERT);
      json.put("applianceVersion", "9.0.0");
      json.put("buildNumber", "1234");
      json.put("extKey", "com.vmware.vcHms");
      json.put("token", token);
      json.put("roles", new ArrayList<String>());
      JSONObject settings = new JSONObject();
      settings.put("hms-sitename", "site1");
      settings.put("hms-address", "127.0.0.1");
      json.put("settings", settings);
      // token and errorId may be null; put keeps the null and toJSONString writes it as null,
      // which is the shape a success answer has.
      json.put("errorId", errorId);
      json.put("errorArgs", Arrays.asList(errorArgs));
      // The log line before the marker checks that VrConfig skips any output ahead of the JSON.
      return "log line\nVR_CONFIG_RESPONSE_JSON_BEGIN" + json.toJSONString();
   }

   @Test
   public void getConfigReadsTheResponseAfterTheMarker() {
      RecordingExecutor exec = new RecordingExecutor();
      exec.answer(0, response(null, null));
      // getConfig returns the VrConfig itself, so the parsed values are read from the same object.
      VrConfig vrConfig = new VrConfig(exec).getConfig();

      assertEquals("9.0.0", vrConfig.getApplianceVersion());
      assertEquals("1234", vrConfig.getBuildNumber());
      assertEquals("site1", vrConfig.getVrConfig().getOriginalSettings().get("hms-sitename"));
      assertTrue(vrConfig.getApplianceCertificate().getSubjectX500Principal().getName().contains("vr-test.local"));
      String[] cmd = exec.commands.get(0);
      // The line has the same shape as the sudo line in customizeH5UiLog4j, where index 2 is the
      // user, so getConfig's vrcprepare runs as vrms rather than root.
      assertEquals("vrms", cmd[2]);
      assertTrue(Arrays.asList(cmd).contains("vrcprepare"));
   }

   @Test
   public void prepareThrowsTheErrorTheApplianceReports() {
      RecordingExecutor exec = new RecordingExecutor();
      exec.answer(0, response(null, "com.vmware.vr.config.already_locked"));

      // An errorId in the response becomes its mapped exception even though the exit code is 0.
      assertThrows(AlreadyLockedException.class,
            () -> new VrConfig(exec).prepareAppliance("https://127.0.0.1/ls", "00:11", true, false));
   }

   @Test
   public void lockRequestWithoutTokenIsALockingFailure() {
      RecordingExecutor exec = new RecordingExecutor();
      exec.answer(0, response(null, null));

      // There is no error and the token is null, yet the true argument asks for the lock, so the
      // missing token is treated as a locking failure.
      assertThrows(LockingException.class,
            () -> new VrConfig(exec).prepareAppliance("https://127.0.0.1/ls", "00:11", true, false));
   }

   @Test
   public void releaseKeepsTheTokenWhenTheReleaseFails() {
      RecordingExecutor exec = new RecordingExecutor();
      // Answers queue in call order: the prepare returns tok-1, the first release exits 1, and the
      // second release exits 0.
      exec.answer(0, response("tok-1", null));
      exec.answer(1, "");
      exec.answer(0, "");
      VrConfig vrConfig = new VrConfig(exec).prepareAppliance(null, null, true, false);

      vrConfig.releaseConfigLock();
      vrConfig.releaseConfigLock();
      vrConfig.releaseConfigLock();

      // prepare, failed release, successful release; the third call has no token left to release
      assertEquals(3, exec.commands.size());
      // Index 2 is the successful release, and it still carries tok-1, so the failed release did
      // not drop the token.
      assertTrue(Arrays.asList(exec.commands.get(2)).contains("tok-1"));
   }

   @Test
   public void customizeH5UiLog4jRunsTheApplianceCommandAsRoot() {
      RecordingExecutor exec = new RecordingExecutor();
      new VrConfig(exec).customizeH5UiLog4j("syslog.local", "514", "local0", "/tmp/log4j2.xml");

      // The whole command line is compared element by element, so any change to argument order or
      // flags breaks this test.
      assertArrayEquals(new String[] { "/usr/bin/sudo", "-u", "root", "/opt/vmware/hms/bin/va-util.sh", "--cmd",
            "customizeh5uilog4j", "--rh", "syslog.local", "--rp", "514", "--fac", "local0", "--logpath",
            "/tmp/log4j2.xml" }, exec.commands.get(0));
   }

   @Test
   public void generateSslCertRestartsTheUiOnlyOnSuccess() {
      RecordingExecutor exec = new RecordingExecutor();
      // Exit 2 makes the first call fail; its result is returned and no restart command follows.
      exec.answer(2, "");
      CommandResult failed = new VrConfig(exec).generateSslCert("admin@local", "secret");
      assertEquals(2, failed.getExitCode());
      assertEquals(1, exec.commands.size());

      RecordingExecutor ok = new RecordingExecutor();
      new VrConfig(ok).generateSslCert("admin@local", "secret");
      // Here the default answer gives a clean exit, which leads to a second command whose element
      // 3 names restartlighttpd.
      assertEquals(2, ok.commands.size());
      assertTrue(ok.commands.get(1)[3].contains("restartlighttpd"));
   }

   @Test
   public void installSignedCertPassesTheCertificateOnStdin() {
      RecordingExecutor exec = new RecordingExecutor();
      new VrConfig(exec).installSignedCert("admin@local", "secret", "vr.local", CERT);

      // stdin arrives as bytes, and decoding them as UTF-8 must give back the PEM text unchanged.
      assertEquals(CERT, new String(exec.stdins.get(0), java.nio.charset.StandardCharsets.UTF_8));
      assertTrue(exec.commands.get(0)[3].contains("install_signed_cert"));
   }

   @Test
   public void sshKeyMustBeOneLine() {
      RecordingExecutor exec = new RecordingExecutor();
      VrConfig vrConfig = new VrConfig(exec);

      // A key with an embedded line break is refused before any command runs, as the later count
      // of one shows.
      assertThrows(IllegalArgumentException.class, () -> vrConfig.setRootSshAuthorizedKey("ssh-rsa AAA\nssh-rsa BBB"));
      // A single trailing newline is accepted.
      vrConfig.setRootSshAuthorizedKey("ssh-rsa AAA a@b\n");
      assertEquals(1, exec.commands.size());
      // Element 0 is a whole cat redirect, so the file is replaced rather than appended to.
      assertEquals("/bin/cat > /root/.ssh/authorized_keys", exec.commands.get(0)[0]);
   }

   @Test
   public void enableHbrSyslogReturnsTheCommandResult() {
      RecordingExecutor exec = new RecordingExecutor();
      exec.answer(0, "done");
      CommandResult result = new VrConfig(exec).enableHbrSyslog("syslog.local", "514");

      assertEquals("done", result.getStdout());
      // getCommand returns the line the executor recorded, which holds enablehbrsyslog.
      assertTrue(Arrays.asList(result.getCommand()).contains("enablehbrsyslog"));
   }
}
