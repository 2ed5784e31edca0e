/* Stand-in for the helper library's SSO facts read from the lookup service: the STS endpoint with
 * its certificates, and the SSO administration endpoint (registered by the SSO service
 * "com.vmware.cis"/"cs.identity" with endpoints wsTrust/"com.vmware.cis.cs.identity.sso" and
 * vmomi/"com.vmware.cis.cs.identity.admin"). */
package com.vmware.vlsi.client;

import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.vlsi.client.sso.LookupSvcConnection;
import com.vmware.vlsi.client.sso.LookupSvcFactory;
import com.vmware.vlsi.client.sso.ServiceEndpoint;
import com.vmware.vlsi.client.sso.SsoAdminFactory;

import java.security.cert.X509Certificate;

public class SsoInfo {
   static final String CIS = "com.vmware.cis";
   static final String SSO_SERVICE = "cs.identity";

   private final VlsiSettings lsSettings;
   private final LookupSvcFactory lsFactory = new LookupSvcFactory();
   private final SsoAdminFactory ssoFactory = new SsoAdminFactory();
   private final ServiceEndpoint stsEndpoint;
   private final ServiceEndpoint adminEndpoint;

   public SsoInfo(VlsiSettings lsSettings) throws Exception {
      this.lsSettings = lsSettings;
      try (LookupSvcConnection ls = lsFactory.acquire(lsSettings)) {
         this.stsEndpoint = ls.find(CIS, SSO_SERVICE, "wsTrust", "com.vmware.cis.cs.identity.sso");
         this.adminEndpoint = ls.find(CIS, SSO_SERVICE, "vmomi", "com.vmware.cis.cs.identity.admin");
      }
      if (stsEndpoint == null) {
         throw new IllegalStateException("No STS endpoint is registered in " + lsSettings.getHttpSettings().getUri());
      }
   }

   public LookupSvcFactory getLsFactory() {
      return lsFactory;
   }

   public VlsiSettings getLsSettings() {
      return lsSettings;
   }

   public SsoAdminFactory getSsoFactory() {
      return ssoFactory;
   }

   /** Settings of the SSO administration service (a new object on each call). */
   public VlsiSettings getSsoSettings() {
      if (adminEndpoint == null) {
         throw new IllegalStateException("No SSO administration endpoint is registered");
      }
      SimpleContext ctx = new SimpleContext(new String[] { "com.vmware.vim.binding.sso" });
      return ctx.makeSettings(adminEndpoint, null);
   }

   public PlatformService getStsEndpoint() {
      return new PlatformService(null, stsEndpoint.getUri(), stsEndpoint.getCertificates());
   }

   public X509Certificate[] getStsCerts() {
      return stsEndpoint.getCertificates();
   }
}
