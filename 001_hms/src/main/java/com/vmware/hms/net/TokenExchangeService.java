/*
 * Holds what a token exchange with the SSO domain needs: the lookup service that locates the token
 * service, and the SSO configuration with the solution user's token service client and the
 * domain's signing certificates.
 */
package com.vmware.hms.net;

import com.vmware.hms.cfg.LookupServiceFactory;
import com.vmware.hms.cfg.SsoConfigFactory;

public class TokenExchangeService {

   private final LookupServiceFactory lookupServiceFactory;
   private final SsoConfigFactory ssoConfigFactory;

   public TokenExchangeService(LookupServiceFactory lookupServiceFactory, SsoConfigFactory ssoConfigFactory) {
      this.lookupServiceFactory = lookupServiceFactory;
      this.ssoConfigFactory = ssoConfigFactory;
   }
}
