/*
 * Builds the SSO signing certificates and a token-issuing STS service from endpoints found through
 * the lookup service. doInit fails fast with IllegalArgumentException if the admin, STS or
 * service-account management endpoint is missing, checked in that order. It then fetches the
 * signing certificates and passes them into a service-account STS client wrapped in a renewing
 * service that runs on the shared scheduled pool. Both getters call ensureInit before returning a
 * field.
 */
package com.vmware.hms.cfg;

import com.vmware.hms.util.KeystoreSettings;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.sso.RenewingHokStsService;
import com.vmware.jvsl.sso.ServiceAccountStsService;
import com.vmware.jvsl.sso.SsoAdminService;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class SsoConfigFactory extends AbstractInitMixin
{

   protected SsoAdminService adminService;

   protected X509Certificate[] signingCerts;

   protected HokStsService stsService;

   @Resource(name = "hmsKeyStore")
   protected KeyStore hmsKeyStore;

   @Resource(name = "scheduledThreadPool")
   protected ScheduledExecutorService scheduledThreadPool;

   @Autowired
   protected KeystoreSettings keystoreSettings;

   @Autowired
   protected LookupServiceFactory lookupServiceFactory;
   
   @Autowired
   private ConfigService hmsConfigService;

   @Override
   protected void doInit() throws Exception
   {
      PlatformService ssoAdminEndpoint = lookupServiceFactory.getSsoAdminEndpoint();
      if (ssoAdminEndpoint == null) {
         throw new IllegalArgumentException("SSO Admin Endpoint not present");
      }

      PlatformService stsEndpoint = lookupServiceFactory.getSsoStsEndpoint();
      if (stsEndpoint == null) {
         throw new IllegalArgumentException("STS Endpoint not present");
      }

      PlatformService svcAccountMgmtEndpoint = lookupServiceFactory.getServiceAccountManagementEndpoint();

      if (svcAccountMgmtEndpoint == null) {
         throw new IllegalArgumentException("SvcAccMngmt Endpoint not present");
      }
      // Certificates are fetched first because the STS client below takes them as an argument.
      signingCerts = new SsoAdminService(ssoAdminEndpoint).getSigningCerts();

      // The account file and token lifetime come from the hms-sa-file and hms-sa-token-lifetime
      // config properties.
      stsService = new RenewingHokStsService(new ServiceAccountStsService(stsEndpoint, svcAccountMgmtEndpoint,
            signingCerts, hmsConfigService.getProperty("hms-sa-file"),
            hmsConfigService.getLongProperty("hms-sa-token-lifetime")), scheduledThreadPool);
   }

   public HokStsService getStsService()
   {
      ensureInit();
      return stsService;
   }

   public X509Certificate[] getSigningCerts()
   {
      ensureInit();
      return signingCerts;
   }
}
