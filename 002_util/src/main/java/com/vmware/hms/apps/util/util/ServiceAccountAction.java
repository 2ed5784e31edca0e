/*
 * Base for command-line tools that act with the HMS service account against SSO. run parses
 * arguments and loads the VMODL bindings. runImpl then locates the lookup service, builds the SSO
 * admin and service-account STS clients, and optionally loads a keystore. It finally calls the
 * subclass's doWork, which can rely on those fields. The token and VC login helpers reuse the same
 * STS state.
 */
package com.vmware.hms.apps.util.util;

import com.vmware.hms.apps.util.App;
import com.vmware.hms.cfg.HmsConfigService;
import com.vmware.jvsl.lookupsvc.HmsLookupService;
import com.vmware.jvsl.lookupsvc.HmsLookupServiceFactory;
import com.vmware.jvsl.run.VcLogin;
import com.vmware.jvsl.sso.BearerStsService;
import com.vmware.jvsl.sso.ServiceAccountStsService;
import com.vmware.jvsl.sso.SsoAdminService;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.KeyStoreUtil;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

public abstract class ServiceAccountAction extends App {
   protected HmsLookupService lookupSvc;
   protected ServiceAccountStsService stsService;
   protected KeyStore ks;
   protected X509Certificate cert;
   protected SsoAdminService admin;

   public void run(String[] args) {
      try {
         ArgParser argParser = new ArgParser(args, getRequiredArgs());
         VmodlContext.initContext(new String[] {"com.vmware.vim.binding.vim",
               "com.vmware.vim.binding.sso", "com.vmware.vim.binding.lookup",
               "com.vmware.vim.binding.hms"});
         runImpl(argParser);
      } catch (Exception e) {
         // Runtime exceptions pass through unchanged, while checked ones are wrapped, so run
         // declares no checked exceptions.
         if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
         }

         throw new RuntimeException(e);
      }
   }

   protected void runImpl(ArgParser argParser) throws Exception {
      // The lookup service URL and thumbprint default to values from this configuration file
      // unless ls and lsthumbprint are given.
      String configFileLocation = argParser.getArg("config", "/opt/vmware/hms/conf/hms-configuration.xml");
      HmsConfigService hmsConfigService = new HmsConfigService(configFileLocation);

      URI lsUri = new URI(argParser.getArg("ls", hmsConfigService.getProperty("hms-ls-url")));
      String lsThumbprint =
            argParser.getArg("lsthumbprint", hmsConfigService.getProperty("hms-ls-thumbprint"));
      lookupSvc = HmsLookupServiceFactory.getLookupService(lsUri.toString(), lsThumbprint);

      admin = new SsoAdminService(lookupSvc.getAdminEndpoint());

      // The service-account file of the configuration loaded above, or of App's getConfigService
      // when that one names none; the token lifetime is 10 minutes, passed as 600 seconds.
      String saFile = hmsConfigService.getProperty("hms-sa-file");
      stsService = new ServiceAccountStsService(lookupSvc.getStsEndpoint(),
            lookupSvc.getServiceAccountManagementEndpoint(), admin.getSigningCerts(),
            saFile != null ? saFile : getConfigService().getProperty("hms-sa-file"), TimeUnit.MINUTES.toSeconds(10));

      String ksalias = argParser.getArg("keystorealias");
      String kspass = argParser.getArg("keystorepass");
      String keystore = argParser.getArg("keystore");

      // Without a keystore argument, ks and cert stay null, so doWork must handle that case.
      if (keystore != null) {
         ks = KeyStoreUtil.loadKeystore(keystore, kspass);
         cert = (X509Certificate) ks.getCertificate(ksalias);
      }

      doWork(argParser);
   }

   protected SamlToken getToken() {
      return stsService.getToken();
   }

   /**
    * Builds a fresh bearer STS client on each call and gets a token for the caller's user name and
    * password instead of the service account.
    */
   protected SamlToken getBearerToken(String user, String pass) {
      return new BearerStsService(lookupSvc.getStsEndpoint(), admin.getSigningCerts())
            .getToken(user, pass);
   }

   protected VcLogin getVcLogin(ArgParser argParser) {
      SamlToken token = getToken();

      // The port defaults to 80; a non-numeric value makes parseInt throw NumberFormatException.
      int port = Integer.parseInt(argParser.getArg("port", "80"));

      return VcLogin.build(argParser.getArg("host"), port, token, stsService.getPrivateKey());
   }

   protected abstract String[] getRequiredArgs();

   protected abstract void doWork(ArgParser argParser) throws Exception;
}
