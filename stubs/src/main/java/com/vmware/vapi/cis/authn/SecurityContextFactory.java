/* Stand-in for the service-API runtime's security-context factory: builds the context that authenticates
 * service-API calls with a SAML token. */
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public final class SecurityContextFactory {

   private SecurityContextFactory() {
   }

   public static ExecutionContext.SecurityContext createSamlSecurityContext(SamlToken token, PrivateKey privateKey) {
      return new ExecutionContext.SecurityContext(token, privateKey);
   }
}
