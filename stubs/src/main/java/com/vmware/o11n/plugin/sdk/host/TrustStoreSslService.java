/*
 * Stand-in for the orchestration host's SSL service: the certificates the host trusts, taken from
 * a key store the host is started with.
 */
package com.vmware.o11n.plugin.sdk.host;

import ch.dunes.vso.sdk.ssl.ISslService;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrustStoreSslService implements ISslService, ISslService.TrustedCertificates {

   private final List<X509Certificate> certificates = new ArrayList<>();

   public TrustStoreSslService(KeyStore trustStore) throws GeneralSecurityException {
      for (String alias : Collections.list(trustStore.aliases())) {
         Certificate c = trustStore.getCertificate(alias);
         if (c instanceof X509Certificate) {
            certificates.add((X509Certificate) c);
         }
      }
   }

   @Override
   public TrustedCertificates getCAKeystoreCache() {
      return this;
   }

   @Override
   public String[] getThumbprints() {
      String[] result = new String[certificates.size()];
      try {
         for (int i = 0; i < result.length; i++) {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificates.get(i).getEncoded());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
               sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            result[i] = sb.toString();
         }
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
      return result;
   }

   @Override
   public KeyStore cloneAsKeystore() {
      try {
         KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
         ks.load(null, null);
         for (int i = 0; i < certificates.size(); i++) {
            ks.setCertificateEntry("trusted-" + i, certificates.get(i));
         }
         return ks;
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public X509Certificate[] getCertificates() {
      return certificates.toArray(new X509Certificate[0]);
   }
}
