/* Stand-in for the session library's TLS peer check of the server's own peers: one expected thumbprint
 * for one host. */
package com.vmware.jvsl.sessions.net;

public class HmsThumbprintVerifier extends SingleThumbprintVerifier {
   public HmsThumbprintVerifier(String host, String thumbprint) {
      super(host, thumbprint);
   }

   /** For the host of the URL. */
   public HmsThumbprintVerifier(java.net.URL url, String thumbprint) {
      super(url.getHost(), thumbprint);
   }
}
