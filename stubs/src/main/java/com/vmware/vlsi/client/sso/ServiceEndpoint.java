/* Stand-in for the helper library's endpoint of a registered service: its URL and the
 * certificates the lookup service lists for it. */
package com.vmware.vlsi.client.sso;

import java.net.URI;
import java.security.cert.X509Certificate;

public class ServiceEndpoint {
   private final URI uri;
   private final X509Certificate[] certificates;

   public ServiceEndpoint(URI uri, X509Certificate[] certificates) {
      this.uri = uri;
      this.certificates = certificates == null ? new X509Certificate[0] : certificates;
   }

   public URI getUri() {
      return uri;
   }

   public X509Certificate[] getCertificates() {
      return certificates.clone();
   }

   /** The endpoint URL (the same address as getUri). */
   public URI getUrl() {
      return uri;
   }

   /** Thumbprint of the first listed certificate, or null when none is listed. */
   public String getThumbprint() {
      return certificates.length == 0 ? null
            : com.vmware.jvsl.sessions.net.CertificateThumbprint.fromCertificate(certificates[0]).toString();
   }

   @Override
   public String toString() {
      return String.valueOf(uri);
   }
}
