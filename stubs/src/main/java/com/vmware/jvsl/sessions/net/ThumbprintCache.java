/* Stand-in for the session library's cache of known peer certificate thumbprints. */
package com.vmware.jvsl.sessions.net;

public interface ThumbprintCache {
   boolean registerThumbprint(CertificateThumbprint thumbprint, String key);

   boolean unregisterThumbprint(CertificateThumbprint thumbprint, String key);

   boolean hasThumbprint(CertificateThumbprint thumbprint);
}
