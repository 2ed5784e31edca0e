/*
 * Stand-in for the orchestration host's SDK: the host's store of trusted certificates, which the
 * host offers to plug-ins as a bean.
 */
package ch.dunes.vso.sdk.ssl;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

public interface ISslService {

   /** The certificates the host trusts. */
   TrustedCertificates getCAKeystoreCache();

   interface TrustedCertificates {

      /** SHA-1 thumbprints of the trusted certificates, upper case, bytes separated by ':'. */
      String[] getThumbprints();

      /** A new key store holding the trusted certificates, for the caller to change at will. */
      KeyStore cloneAsKeystore();

      X509Certificate[] getCertificates();
   }
}
