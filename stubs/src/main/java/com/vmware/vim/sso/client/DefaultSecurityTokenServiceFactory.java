/* Stand-in for the SSO client's token service factory: the token service's certificate is accepted
 * when it is one of the connection's trusted certificates. */
package com.vmware.vim.sso.client;

import com.vmware.jvsl.sessions.net.CertificateThumbprint;

import java.net.URISyntaxException;
import java.security.cert.X509Certificate;

public final class DefaultSecurityTokenServiceFactory {
   private DefaultSecurityTokenServiceFactory() {
   }

   public static SecurityTokenService getSecurityTokenService(SecurityTokenServiceConfig config) {
      SecurityTokenServiceConfig.ConnectionConfig cc = config.getConnectionConfig();
      X509Certificate[] trusted = cc.getTrustedCertificates();
      String[] thumbprints = trusted == null || trusted.length == 0 ? null : new String[trusted.length];
      for (int i = 0; thumbprints != null && i < trusted.length; i++) {
         thumbprints[i] = CertificateThumbprint.fromCertificate(trusted[i]).toString();
      }
      SecurityTokenServiceConfig.HolderOfKeyConfig hok = config.getHolderOfKeyConfig();
      try {
         return new StsClient(cc.getUrl().toURI(), thumbprints, config.getSigningCertificates(),
               hok == null ? null : hok.getPrivateKey(), hok == null ? null : hok.getCertificate());
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException("Invalid token service URL " + cc.getUrl(), e);
      }
   }
}
