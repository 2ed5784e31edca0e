/* Stand-in for the SSO token service (STS) as served by the host stand-in over the remote-call runtime.
 * Tokens travel as the signed XML of com.vmware.vim.sso.client.SamlTokenImpl. A request authenticates
 * with a user name and password, or with a certificate (solution user) and a signature made with its
 * private key, or with a holder-of-key token and a signature made with the holder's key. */
package com.vmware.vim.binding.sso;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface SecurityTokenService extends ManagedObject {

   /** @return the XML of the issued token; faults: InvalidCredentials, NoPermission */
   String issue(TokenRequest request);

   /** @return the XML of the renewed token */
   String renew(TokenRequest request);

   /** One token request. */
   class TokenRequest {
      /** Password authentication. */
      public String userName;
      public String password;
      /** Certificate authentication: base64 DER of the requester's certificate. */
      public String certificate;
      /** Token authentication (act-as, renewal): XML of the presented token. */
      public String token;
      /** Milliseconds since the epoch; a signed request is accepted for five minutes. */
      public long timestamp;
      /** Base64 SHA256withRSA signature of {@link #signedContent()} with the requester's key. */
      public String signature;
      public long lifetimeSeconds;
      public boolean renewable;
      public boolean delegable;
      public String delegateTo;
      /** Base64 DER of the certificate the new token is held by; null asks for a bearer token. */
      public String holderOfKeyCertificate;

      /** The text a signed request signs. */
      public String signedContent() {
         return timestamp + "|" + nz(userName) + "|" + nz(certificate) + "|" + nz(token) + "|" + lifetimeSeconds + "|"
               + renewable + "|" + delegable + "|" + nz(delegateTo) + "|" + nz(holderOfKeyCertificate);
      }

      private static String nz(String s) {
         return s == null ? "" : s;
      }
   }
}
