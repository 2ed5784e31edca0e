/*
 * Converts the site's trust method, as stored by the session library, into the value published in
 * the service content of the server's API (the method's name, e.g. "CertificateThumbprint"). A
 * missing trust method is published as the default, CertificateThumbprint.
 */
package com.vmware.hms.net;

import com.vmware.jvsl.sessions.net.TrustMethod;

public final class TrustAdapter {

   private TrustAdapter() {
   }

   public static String toHmsTrustMethod(TrustMethod trustMethod) {
      return (trustMethod == null ? TrustMethod.CertificateThumbprint : trustMethod).name();
   }
}
