/* Stand-in for the SSO library's token client of a service account: the account's name and password
 * are read from the service account file ("user@domain:" followed by the base64 password); its
 * tokens are held by a key pair this client makes for itself (self-signed certificate). */
package com.vmware.jvsl.sso;

import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.SsoException;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class ServiceAccountStsService extends HokStsService {
   private static final String SEPARATOR = ":";

   private final PlatformService serviceAccountManagementEndpoint;
   private final String serviceAccountFile;
   private final long tokenLifetimeSeconds;

   public ServiceAccountStsService(PlatformService stsEndpoint, PlatformService serviceAccountManagementEndpoint,
         X509Certificate[] signingCerts, String serviceAccountFile, long tokenLifetimeSeconds) {
      super(stsEndpoint, signingCerts);
      this.serviceAccountManagementEndpoint = serviceAccountManagementEndpoint;
      this.serviceAccountFile = serviceAccountFile;
      this.tokenLifetimeSeconds = tokenLifetimeSeconds > 0 ? tokenLifetimeSeconds : DEFAULT_TOKEN_LIFETIME_SECONDS;
      KeyPair keyPair = newKeyPair();
      setCredentials(keyPair.getPrivate(), selfSigned(keyPair));
   }

   public PlatformService getServiceAccountManagementEndpoint() {
      return serviceAccountManagementEndpoint;
   }

   /** The account's token, held by this client's key, renewable and delegable. */
   @Override
   protected SamlToken acquireToken() {
      return unchecked(() -> {
         String[] credentials = readCredentials();
         return client(getPrivateKey(), getCertificate()).acquireToken(credentials[0], credentials[1],
               new TokenSpec.Builder(tokenLifetimeSeconds).renewable(true)
                     .delegationSpec(new TokenSpec.DelegationSpec(true)).createTokenSpec());
      });
   }

   /** The service account has no certificate of its own registered: its token is the account's. */
   @Override
   public SamlToken acquireSolutionToken() {
      return acquireToken();
   }

   String[] readCredentials() throws SsoException {
      try {
         String content = new String(Files.readAllBytes(Paths.get(serviceAccountFile)), StandardCharsets.UTF_8).trim();
         String[] parts = content.split(SEPARATOR);
         if (parts.length != 2) {
            throw new SsoException("Invalid service account file " + serviceAccountFile);
         }
         return new String[] { parts[0], new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8) };
      } catch (IOException | IllegalArgumentException e) {
         throw new SsoException("Cannot read the service account file " + serviceAccountFile, e);
      }
   }

   private static KeyPair newKeyPair() {
      try {
         KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
         g.initialize(2048);
         return g.generateKeyPair();
      } catch (Exception e) {
         throw new IllegalStateException("Cannot create a key pair", e);
      }
   }

   private static X509Certificate selfSigned(KeyPair keyPair) {
      try {
         X500Principal name = new X500Principal("CN=service-account-token-holder");
         long now = System.currentTimeMillis();
         JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
               new Date(now - TimeUnit.MINUTES.toMillis(5)), new Date(now + TimeUnit.DAYS.toMillis(365)), name,
               keyPair.getPublic());
         return new JcaX509CertificateConverter().getCertificate(
               b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
      } catch (Exception e) {
         throw new IllegalStateException("Cannot create the token holder certificate", e);
      }
   }
}
