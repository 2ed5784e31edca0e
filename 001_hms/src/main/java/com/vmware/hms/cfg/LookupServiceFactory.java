/*
 * Holds the server's client of the lookup service at the configured URL, trusted by the configured
 * thumbprint, and hands out the platform endpoints found there (SSO admin, STS, service-account
 * management). The client is built once, by init; every getter waits for that.
 */
package com.vmware.hms.cfg;

import com.vmware.jvsl.lookupsvc.JvslLookupService;
import com.vmware.jvsl.lookupsvc.JvslLookupServiceFactory;
import com.vmware.jvsl.lookupsvc.PlatformService;

public class LookupServiceFactory extends AbstractInitMixin {

   private final String lsUrl;
   private final String lsThumbprint;
   private volatile JvslLookupService ls;

   public LookupServiceFactory(String lsUrl, String lsThumbprint) {
      this.lsUrl = lsUrl;
      this.lsThumbprint = lsThumbprint;
   }

   @Override
   protected void doInit() throws Exception {
      LOGGER.info("Connecting to the lookup service at {}", lsUrl);
      ls = JvslLookupServiceFactory.getLookupService(lsUrl, lsThumbprint);
   }

   public JvslLookupService getLs() {
      ensureInit();
      return ls;
   }

   public PlatformService getSsoAdminEndpoint() {
      return getLs().getAdminEndpoint();
   }

   public PlatformService getSsoStsEndpoint() {
      return getLs().getStsEndpoint();
   }

   public PlatformService getServiceAccountManagementEndpoint() {
      return getLs().getServiceAccountManagementEndpoint();
   }
}
