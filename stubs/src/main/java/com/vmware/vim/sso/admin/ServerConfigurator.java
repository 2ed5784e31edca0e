/* Stand-in for the SSO admin client's server configuration calls. */
package com.vmware.vim.sso.admin;

import java.security.cert.X509Certificate;
import java.util.Set;

public interface ServerConfigurator {
   /** The certificates the token service signs tokens with. */
   Set<X509Certificate> getIssuersCertificates();
}
