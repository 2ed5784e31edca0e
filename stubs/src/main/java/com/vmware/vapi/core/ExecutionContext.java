/* Stand-in for the service-API runtime's execution context. Only its security part is used: the SAML
 * token and the holder's key that authenticate the calls of a service-API stub. */
package com.vmware.vapi.core;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public class ExecutionContext {

   /** Who makes the calls: a SAML token and the private key of its holder (may be null). */
   public static class SecurityContext {
      private final SamlToken samlToken;
      private final PrivateKey privateKey;

      public SecurityContext(SamlToken samlToken, PrivateKey privateKey) {
         this.samlToken = samlToken;
         this.privateKey = privateKey;
      }

      public SamlToken getSamlToken() {
         return samlToken;
      }

      public PrivateKey getPrivateKey() {
         return privateKey;
      }
   }
}
