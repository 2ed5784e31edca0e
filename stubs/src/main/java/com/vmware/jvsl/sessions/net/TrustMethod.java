/* Stand-in for the session library's ways of trusting a peer certificate (index-stored in settings). */
package com.vmware.jvsl.sessions.net;

public enum TrustMethod {
   CertificateThumbprint, CertificateAuthority
}
