/*
 * Reports a remote endpoint's TLS certificate as JSON on standard output, together with a verdict
 * on whether it validates against a truststore. run parses url and truststorepasswd, initializes
 * the VMODL context from the subclass package, and calls getCert. getCert connects twice: a
 * sniffing connection records the presented certificate through getInfo, then a secure connection
 * checks it using the truststore password and an expected hostname. Subclasses supply the API
 * version, the VMODL package and a ping call that forces each connection to complete.
 */
package com.vmware.hms.apps.util.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.hms.apps.util.App;
import com.vmware.hms.apps.util.run.SecureVlsiRunnable;
import com.vmware.hms.apps.util.run.SniffingVerifier;
import com.vmware.hms.apps.util.run.SniffingVlsiRunnable;
import com.vmware.jvsl.run.VlsiRunnable;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.CertificateValidator;
import com.vmware.jvsl.util.ExtURI;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

public abstract class CertAction extends App {
   protected boolean isQuiet() {
      return false;
   }

   /**
    * The thumbprint is SHA-256 over the certificate's DER encoding, so it is always 32 bytes.
    */
   protected byte[] getFingerprint(X509Certificate cert) throws NoSuchAlgorithmException,
         CertificateEncodingException {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] der = cert.getEncoded();
      md.update(der);
      return md.digest();
   }

   /**
    * Renders bytes as uppercase two-digit hex joined by colons, e.g. {0x0A, (byte) 0xFF} gives
    * 0A:FF; an empty array gives an empty string.
    */
   protected String formatFingerprint(byte[] signatureBytes) {
      Formatter signature = new Formatter();

      try {
         for (int i = 0; i < signatureBytes.length; ++i) {
            signature.format("%02X", signatureBytes[i]);
            if (i < signatureBytes.length - 1) {
               signature.format(":");
            }
         }
         return signature.toString();
      } finally {
         if (signature != null) {
            signature.close();
         }
      }
   }

   protected void getInfo(Map<String, String> certInfo, SniffingVerifier verifier)
         throws CertificateEncodingException, NoSuchAlgorithmException {
      // Every key always gets a value: when the sniffer captured no certificate, all five stay
      // N/A.
      String subject = "N/A";
      String issuer = "N/A";
      String signature = "N/A";
      String notBefore = "N/A";
      String notAfter = "N/A";

      if (verifier.getCert() != null) {
         subject = verifier.getCert().getSubjectDN().toString();
         issuer = verifier.getCert().getIssuerDN().toString();

         signature = formatFingerprint(getFingerprint(verifier.getCert()));

         notBefore = verifier.getCert().getNotBefore().toGMTString();

         notAfter = verifier.getCert().getNotAfter().toGMTString();
      }

      certInfo.put("subject", subject);
      certInfo.put("issuer", issuer);
      certInfo.put("thumbprint", signature);
      certInfo.put("notBefore", notBefore);
      certInfo.put("notAfter", notAfter);
   }

   protected Map<String, String> getCert(final ExtURI uri, Class<?> version, String truststorepasswd) {
      final Map<String, String> certInfo = new HashMap<String, String>();
      // The sniffing pass reads the certificate through the verifier without judging it, so
      // subject, thumbprint and dates are filled in even for a server the truststore does not
      // accept.
      VlsiRunnable.withClient(new SniffingVlsiRunnable(uri, version) {
         @Override
         public void run() throws Exception {
            ping(client);
            getInfo(certInfo, verifier);
         }
      });

      String hostname = uri.getUri().getHost();
      // For an sdkTunnel URI on port 8089 behind a proxy, the proxy's host name is used as the
      // expected name instead of sdkTunnel.
      if (uri.getProxy() != null && "sdkTunnel".equals(hostname)
            && uri.getUri().getPort() == 8089) {
         hostname = uri.getProxy().getHost();
      }

      // valid is true only when the secure ping succeeds; otherwise it holds the SSL error text
      // from CertificateValidator, or the exception's own string when that returns null.
      try {
         VlsiRunnable
               .withClient(new SecureVlsiRunnable(uri, version, truststorepasswd, hostname) {
                  @Override
                  protected void run() throws Exception {
                     ping(client);
                     certInfo.put("valid", "true");
                  }
               });
      } catch (Exception e) {
         // Quiet subclasses keep stderr empty; the error text still reaches the JSON through the
         // valid key.
         if (!isQuiet()) {
            System.err.println("Unable to validate certificate: " + e);
            e.printStackTrace();
         }
         String sslError = CertificateValidator.getSslError(e);
         if (sslError == null)
            sslError = e.toString();
         certInfo.put("valid", sslError);
      }

      return certInfo;
   }

   protected abstract void ping(Client client);

   @Override
   public void run(String[] args) throws Exception {
      ArgParser argParser = new ArgParser(args, REQUIRED_ARGS);
      VmodlContext.initContext(new String[] {getVmodlPkg()});
      ExtURI uri = new ExtURI(argParser.getArg("url"));
      ObjectMapper mapper = new ObjectMapper();
      mapper.writeValue(System.out,
            getCert(uri, getVmodlVersion(), argParser.getArg("truststorepasswd")));
   }

   protected abstract Class<?> getVmodlVersion();

   protected abstract String getVmodlPkg();

   /**
    * Both arguments must be present for ArgParser; url becomes the ExtURI and truststorepasswd
    * goes to the secure pass.
    */
   static protected final String[] REQUIRED_ARGS = new String[] {"url", "truststorepasswd"};
}
