/*
 * Checks the getcertificate command of the tool against a real TLS endpoint. Before each test, a
 * TLS listener on the loopback address is started; it presents the certificate from a key store
 * made in the per-test folder. Each test builds a trust store, runs the tool in a child process
 * pointed at the listener's port, and parses the single JSON object it prints. The test then
 * compares the valid, subject and thumbprint fields with the listener's certificate and with a
 * SHA-256 fingerprint computed here. After each test the listener is closed, which also ends its
 * accept thread.
 */
package com.vmware.hms.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** getcertificate reads the certificate a TLS listener of this test presents and says whether it validates. */
public class GetCertificateTest {

   /**
    * Instance field rather than static, so each test gets a fresh folder for its key stores, trust
    * stores and tool config.
    */
   @TempDir
   Path dir;

   /**
    * Kept so the tests can read back the very certificate the listener presents and compare its
    * fingerprint with the tool's output.
    */
   private Path keyStore;
   private SSLServerSocket server;

   @BeforeEach
   public void startTlsListener() throws Exception {
      keyStore = TestCerts.keyStore(dir, "server-keystore");
      final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(TestCerts.load(keyStore), TestCerts.PASSWORD.toCharArray());
      final SSLContext ctx = SSLContext.getInstance("TLS");
      // Only key managers are given; null trust managers and random select the JSSE defaults, and
      // the server socket does not ask clients for a certificate.
      ctx.init(kmf.getKeyManagers(), null, null);
      // Port 0 lets the system pick a free port, bound to loopback only with a backlog of 5;
      // getCertificate reads the chosen port back through getLocalPort.
      server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
      final Thread acceptor = new Thread(() -> {
         while (!server.isClosed()) {
            // Each connection is handshaked and then closed by try-with-resources, so one client
            // at a time is served until the socket is closed.
            try (SSLSocket socket = (SSLSocket) server.accept()) {
               // Forcing the handshake makes the server send its certificate even though the
               // client never sends application data.
               socket.startHandshake();
            } catch (IOException e) {
               // the client leaves right after the handshake, or the listener was closed
            }
         }
      });
      // Daemon, so a thread still blocked in accept cannot keep the test JVM alive.
      acceptor.setDaemon(true);
      acceptor.start();
   }

   @AfterEach
   public void stopTlsListener() throws IOException {
      // Closing makes the blocked accept throw an IOException; the loop then sees isClosed and the
      // acceptor thread ends.
      server.close();
   }

   private Map<String, String> getCertificate(Path trustStore) throws Exception {
      // The trust store reaches the tool as a JVM system property of the child, while the password
      // and the listener's port go on the command line.
      final AppRunner.Run run = AppRunner.run(dir, Collections.singletonList("-Djavax.net.ssl.trustStore=" + trustStore),
            "-cmd", "getcertificate", "-config", AppRunner.writeConfig(dir).toString(), "-host", "127.0.0.1",
            "-port", Integer.toString(server.getLocalPort()), "-truststorepasswd", TestCerts.PASSWORD,
            "-allowlegacyhashalgo", "false");
      // The exit code must be 0 even when the certificate does not validate; that outcome is
      // reported only in the JSON.
      assertEquals(0, run.exitCode, run.toString());
      // The whole of stdout must be one flat JSON object with string values, or readValue throws.
      return new ObjectMapper().readValue(run.stdout, new TypeReference<Map<String, String>>() {
      });
   }

   @Test
   public void trustedServerCertificateIsSummarisedAndValid() throws Exception {
      final X509Certificate cert = TestCerts.certificate(keyStore);

      // The trust store is built from the listener's own key store, so the presented certificate
      // validates.
      final Map<String, String> info = getCertificate(TestCerts.trustStore(dir, "truststore", keyStore));

      assertEquals("true", info.get("valid"));
      assertEquals("CN=127.0.0.1", info.get("subject"));
      assertEquals(fingerprint(cert), info.get("thumbprint"));
   }

   @Test
   public void untrustedServerCertificateIsSummarisedWithTheReason() throws Exception {
      final Path other = TestCerts.keyStore(dir, "other-keystore");

      // The trust store holds only the certificate of a second, unrelated key store, so the
      // listener's certificate has no trusted anchor.
      final Map<String, String> info = getCertificate(TestCerts.trustStore(dir, "other-truststore", other));

      // On failure, valid holds the text "UNTRUSTED: " followed by the reason, rather than
      // "false".
      assertTrue(info.get("valid").startsWith("UNTRUSTED: "), info.toString());
      // The thumbprint is still reported for a certificate that failed validation.
      assertEquals(fingerprint(TestCerts.certificate(keyStore)), info.get("thumbprint"));
   }

   /**
    * SHA-256 over the DER encoding, written as upper-case two-digit hex bytes joined by colons;
    * bytes 0x0A and 0xFF give "0A:FF", and the 32-byte digest gives 95 characters.
    */
   private static String fingerprint(X509Certificate cert) throws Exception {
      final StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) {
         // A colon goes before every byte except the first, so the result has no leading or
         // trailing separator.
         if (sb.length() > 0) {
            sb.append(':');
         }
         sb.append(String.format("%02X", b));
      }
      return sb.toString();
   }
}
