/* Stand-in for the lookup-service library's record of one registered service endpoint: id, URL,
 * trusted certificates and their thumbprint. */
package com.vmware.jvsl.lookupsvc;

import com.vmware.jvsl.sessions.net.CertificateThumbprint;

import java.net.URI;
import java.security.cert.X509Certificate;

public class PlatformService {
   private final String id;
   private final URI url;
   private final X509Certificate[] certs;

   public PlatformService(String id, URI url, X509Certificate[] certs) {
      this.id = id;
      this.url = url;
      this.certs = certs == null ? new X509Certificate[0] : certs;
   }

   /** The service id of the registration. */
   public String getId() {
      return id;
   }

   public URI getUrl() {
      return url;
   }

   public URI getUri() {
      return url;
   }

   public X509Certificate[] getCerts() {
      return certs.clone();
   }

   /** SHA-256 thumbprint of the first trusted certificate, null when there is none. */
   public String getThumbprint() {
      return certs.length == 0 ? null : CertificateThumbprint.fromCertificate(certs[0]).toString();
   }

   @Override
   public String toString() {
      return id + " " + url;
   }
}
