/*
 * Runs a command-line tool that acts as a solution user. run parses the arguments against the
 * subclass's required names, sets up the VMODL context and calls runImpl. runImpl connects to the
 * lookup service and the SSO admin service, may load the solution user's keystore, then calls the
 * subclass's doWork. The fields it fills are shared state that getSolutionToken and getVcLogin
 * read, so those helpers only work from doWork onward.
 */
package com.vmware.hms.apps.util.util;

import com.vmware.hms.apps.util.App;
import com.vmware.hms.cfg.HmsConfigService;
import com.vmware.jvsl.lookupsvc.HmsLookupService;
import com.vmware.jvsl.lookupsvc.HmsLookupServiceFactory;
import com.vmware.jvsl.run.VcLogin;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.sso.SsoAdminService;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.KeyStoreUtil;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * SolutionUserAction is the base class of an application or utility that needs
 * to act on behalf of a "solution user". It connects to the lookup service and
 * the SSO admin service, loads the solution user's keystore and acquires
 * tokens as the solution user.
 */
public abstract class SolutionUserAction extends App {
   // Common fields
   protected HmsLookupService lookupSvc;
   /**
    * ks, cert and pkey stay null unless a keystore argument is given, and getSolutionToken then
    * passes those nulls on.
    */
   protected KeyStore ks;
   protected X509Certificate cert;
   protected PrivateKey pkey;
   protected SsoAdminService admin;

   /**
    * Checked exceptions are wrapped in RuntimeException while unchecked ones pass through
    * unchanged, so callers only ever see unchecked failures.
    */
   @Override
   public void run(String[] args) {
      try {
         ArgParser argParser = new ArgParser(args, getRequiredArgs());

         // Initialize VMODL namespaces
         VmodlContext.initContext(new String[]{
                 "com.vmware.vim.binding.vim",
                 "com.vmware.vim.binding.sso",
                 "com.vmware.vim.binding.lookup",
                 "com.vmware.vim.binding.hms",
         });

         runImpl(argParser);
      } catch (Exception e) {
         if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
         }
         throw new RuntimeException(e);
      }
   }

   protected void runImpl(ArgParser argParser) throws Exception {
      String configFileLocation =
              argParser.getArg("config", "/opt/vmware/hms/conf/hms-configuration.xml");

      // The config file location defaults to the standard HMS file, and its properties are only
      // fallbacks when the ls or lsthumbprint arguments are absent.
      HmsConfigService hmsConfigService = new HmsConfigService(configFileLocation);

      // Get URI and thumbprint for lookup server connections
      URI lsUri = new URI(argParser.getArg("ls",
              hmsConfigService.getProperty("hms-ls-url")));
      String lsThumbprint = argParser.getArg("lsthumbprint",
              hmsConfigService.getProperty("hms-ls-thumbprint"));

      // Connect to the lookup service identified by the given thumbprint
      lookupSvc = HmsLookupServiceFactory.getLookupService(lsUri.toString(), lsThumbprint);

      // The admin endpoint comes from the lookup service, so lookupSvc must be connected before
      // this line.
      admin = new SsoAdminService(lookupSvc.getAdminEndpoint());

      // Load the keystore
      String ksalias = argParser.getArg("keystorealias");
      String kspass = argParser.getArg("keystorepass");
      String keystore = argParser.getArg("keystore");

      // Once keystore is given, keystorepass must be too, or kspass.toCharArray() throws
      // NullPointerException; a missing alias yields null cert and key rather than an error.
      if (keystore != null) {
         ks = KeyStoreUtil.loadKeystore(keystore, kspass);
         cert = (X509Certificate) ks.getCertificate(ksalias);
         // The keystore password also unlocks the private key entry, so both must match.
         pkey = (PrivateKey) ks.getKey(ksalias, kspass.toCharArray());
      }

      // doWork runs last, after every shared field has been set.
      doWork(argParser);
   }

   /**
    * Return a token for the solution user. This token can be used for defining a
    * connection to a VC.
    */
   protected SamlToken getSolutionToken() {
      // Each call builds a new STS client and acquires a new token, using the SSO signing
      // certificates plus the solution user's key and certificate as holder-of-key material.
      HokStsService hokSts =
              new HokStsService(lookupSvc.getStsEndpoint(), admin.getSigningCerts(), pkey, cert);
      return hokSts.acquireSolutionToken();
   }

   /**
    * Returns a connection to VC authenticated with the solution user's token.
    *
    * @param argParser the parsed arguments holding the VC host and port
    */
   protected VcLogin getVcLogin(ArgParser argParser) {
      SamlToken token = getSolutionToken();
      // The port defaults to 80, and a non-numeric value throws NumberFormatException; host has no
      // default.
      int port = Integer.parseInt(argParser.getArg("port", "80"));
      return VcLogin.build(argParser.getArg("host"), port, token, pkey);
   }

   /**
    * These names are handed to ArgParser in run before any connection is made.
    */
   protected abstract String[] getRequiredArgs();

   protected abstract void doWork(ArgParser argParser) throws Exception;
}
