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

   @Override
   public String toString() {
      return String.valueOf(uri);
   }
}
