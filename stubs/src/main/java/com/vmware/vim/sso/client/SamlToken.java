/* Stand-in for the SSO client's token: who it is for, how long it is valid, whether it may be renewed
 * or delegated, who holds it, and through whom it was delegated. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

public interface SamlToken {

   /** One delegation step: the principal the token was delegated to and when. */
   interface TokenDelegate {
      PrincipalId getSubject();

      Date getDelegationDate();
   }

   String getId();

   PrincipalId getSubject();

   Date getStartTime();

   Date getExpirationTime();

   boolean isRenewable();

   boolean isDelegable();

   ConfirmationType getConfirmationType();

   /** The holder's certificate of a holder-of-key token, null for a bearer token. */
   X509Certificate getConfirmationCertificate();

   List<TokenDelegate> getDelegationChain();

   /** The signed form the token travels in. */
   String toXml();
}
