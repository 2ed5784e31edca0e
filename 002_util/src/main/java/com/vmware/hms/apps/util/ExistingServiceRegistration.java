/*
 * Re-registers this HMS server with the lookup service for one VC. doWork reads the HMS endpoint
 * and service attributes from arguments, and fetches the VC instance UUID through an anonymous VC
 * session. It then opens a lookup service connection, removes the HMS registrations tied to that
 * UUID and registers the server again under the solution user. Both lookup calls are authorized by
 * an SSO admin bearer token. The vcUuid field carries the UUID from obtainVcUuid into doWork and
 * unregisterHmsServers, so obtainVcUuid must run first.
 */
package com.vmware.hms.apps.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.hms.apps.util.run.SafeAnonymousVcRunnable;
import com.vmware.hms.apps.util.util.ServiceAccountAction;
import com.vmware.hms.config.helper.LsHelper;
import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.run.VcRunnable;
import com.vmware.jvsl.sessions.net.SingleThumbprintVerifier;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.lookup.version.version2;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vlsi.client.Authenticator;
import com.vmware.vlsi.client.SimpleContext;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.http.HttpSettings;
import com.vmware.vlsi.client.sso.LookupSvcConnection;
import com.vmware.vlsi.client.sso.LookupSvcFactory;
import com.vmware.vlsi.executor.NullExecutorFactory;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class ExistingServiceRegistration extends ServiceAccountAction {

   protected static final String ALL_REGISTRATIONS = "all registrations";
   /**
    * Parses the serviceattr JSON argument.
    */
   private final ObjectMapper mapper = new ObjectMapper();
   /**
    * Stays null until obtainVcUuid completes; it then serves both as the vc_uuid attribute and as
    * the key for cleanup.
    */
   private String vcUuid = null;

   /**
    * @inheritDoc
    */
   @Override
   protected String[] getRequiredArgs() {
      return new String[] { "vc", "vcport", "vcthumbprint", "ls", "lsthumbprint", "keystore",
            "keystorealias", "keystorepass", "user", "pass", "hmsserveruuid", "hmsaddress", "hmsvmomiport", "serviceattr" };
   }

   /**
    * Removes the existing HMS lookup service registrations for the VC and
    * registers this HMS server again.
    */
   @Override
   public void doWork(ArgParser argParser) throws Exception {
      String hmsServerUuid = argParser.getArg("hmsserveruuid");
      String hmsAddress = argParser.getArg("hmsaddress");
      String hmsVmomiPort = argParser.getArg("hmsvmomiport");
      
      String ssoAdminUsername = argParser.getArg("user");
      String ssoAdminPassword = argParser.getArg("pass");
      String vcThumbprint = argParser.getArg("vcthumbprint");
      String vcHost = argParser.getArg("vc");
      String vcPort = argParser.getArg("vcport");
      // vcport and hmsvmomiport are parsed as ints, so a non-numeric value fails with
      // NumberFormatException before any remote call.
      int vcPortInt = Integer.parseInt(vcPort);
      
      URI endpointUri = new URI("https", null,
            hmsAddress, Integer.parseInt(hmsVmomiPort), null, null, null);

      // The anonymous TypeReference subclass keeps the HashMap<String, String> type at run time,
      // so serviceattr must be a flat JSON object of string values, for example {"k":"v"}.
      TypeReference<HashMap<String, String>> typeRef =
            new TypeReference<HashMap<String, String>>() {
            };
      Map<String, String> svcAttrs = mapper.readValue(argParser.getArg("serviceattr"), typeRef);

      obtainVcUuid(vcHost, vcPortInt, vcThumbprint);
      // vc_uuid is always set here and overwrites any value under the same key from serviceattr.
      svcAttrs.put("vc_uuid", vcUuid);
   
      
      // This temporary context carries only the lookup and sso bindings and is closed when the
      // lookup calls finish.
      try (SimpleContext ctx =
                 // Temporary context for the Lookup service SDK
                 new SimpleContext(
                       new String[] {
                             "com.vmware.vim.binding.lookup",
                             "com.vmware.vim.binding.sso" })) {

         URI lsUri = lookupSvc.getLsUri();
         // Host, port and path come from the lookup service URI. SingleThumbprintVerifier accepts
         // only a server presenting the thumbprint from lookupSvc, and the settings bind the
         // version2 lookup API.
         VlsiSettings lsSettings =
               new VlsiSettings(
                        ctx.getConfigFactory(),
                        new HttpSettings(
                              lsUri.getScheme(),
                              lsUri.getHost(),
                              lsUri.getPort(),
                              lsUri.getPath(),
                              null,
                              null,
                              -1,
                              2,
                              30000,
                              null,
                              null,
                              new SingleThumbprintVerifier(lsUri.getHost(), lookupSvc.getThumbprint()),
                              new NullExecutorFactory(),
                              null,
                              version2.class,
                              ctx.getVmodlContext()),
                        new Authenticator());

         // The registration owner is the subject of getToken, copied into the binding-side
         // PrincipalId type of the same name.
         PrincipalId principal = getToken().getSubject();
         com.vmware.vim.binding.sso.PrincipalId solUser = 
            new com.vmware.vim.binding.sso.PrincipalId(principal.getName(), principal.getDomain());
         // A separate bearer token for the SSO admin user authorizes both the cleanup and the new
         // registration.
         SamlToken ssoAdminToken = getBearerToken(ssoAdminUsername, ssoAdminPassword);
         try (LookupSvcConnection ls = new LookupSvcFactory().acquire(lsSettings)) {
            LsHelper lsHelper = new LsHelper(ls.getClient());


            // Runs before registering, keyed by vcUuid with a null second argument, so the old
            // entries are removed before the new one is added.
            lsHelper.cleanupHmsRegistrations(vcUuid, null, ssoAdminToken);

            // The version passed is com.vmware.hms.App.VERSION, a different App class from the one
            // this package's tools extend.
            lsHelper.registerHms(solUser,
                                 "Virtual machine replication management and monitoring service",
                                 svcAttrs,
                                 hmsServerUuid,
                                 vcUuid,
                                 com.vmware.hms.App.VERSION,
                                 endpointUri.toString(),
                                 cert,
                                 null,
                                 ssoAdminToken);
         }
      }
   }

   /**
    * Uses the same lookup settings as doWork but only cleans up; removal is keyed by the vcUuid
    * field, so obtainVcUuid must have run first.
    */
   protected void unregisterHmsServers(String hmsServerUuid, SamlToken ssoAdminToken) throws Exception {

      try (SimpleContext ctx =
                 // Temporary context for the Lookup service SDK
                 new SimpleContext(
                       new String[] {
                             "com.vmware.vim.binding.lookup",
                             "com.vmware.vim.binding.sso" })) {

         URI lsUri = lookupSvc.getLsUri();
         VlsiSettings lsSettings =
               new VlsiSettings(
                     ctx.getConfigFactory(),
                     new HttpSettings(
                           lsUri.getScheme(),
                           lsUri.getHost(),
                           lsUri.getPort(),
                           lsUri.getPath(),
                           null,
                           null,
                           -1,
                           2,
                           30000,
                           null,
                           null,
                           new SingleThumbprintVerifier(lsUri.getHost(), lookupSvc.getThumbprint()),
                           new NullExecutorFactory(),
                           null,
                           version2.class,
                           ctx.getVmodlContext()),
                     new Authenticator());
         
  
         try (LookupSvcConnection ls = new LookupSvcFactory().acquire(lsSettings)) {
            LsHelper lsHelper = new LsHelper(ls.getClient());

            lsHelper.cleanupHmsRegistrations(vcUuid, null, ssoAdminToken);
         }
      }
   }

   /**
    * Opens an anonymous VC session pinned to the given thumbprint and reads the instance UUID from
    * the AboutInfo of the ServiceInstance content.
    */
   protected void obtainVcUuid(final String vcHost, final int vcPort, final String thumbprint) {
      VcRunnable.withVc(new SafeAnonymousVcRunnable(vcHost, vcPort, thumbprint) {
         @Override
         public void run() throws Exception {
            ServiceInstance vcSi = this.client.createStub(ServiceInstance.class,
                  new MoRef(ServiceInstance.class, "ServiceInstance"));
            ServiceInstanceContent vcSiContent = vcSi.getContent();
            AboutInfo vcAboutInfo = vcSiContent.getAbout();
            // The qualified this stores the value on the outer object from inside the anonymous
            // runnable, where doWork reads it after withVc returns.
            ExistingServiceRegistration.this.vcUuid = vcAboutInfo.getInstanceUuid();
         }
      });
   }

   public static void main(final String[] args) {
      ExceptionHandlerRunnable.withExceptionHandler(new ExceptionHandlerRunnable() {
         @Override
         public void run() throws Exception {
            new ExistingServiceRegistration().run(args);
         }
      });
   }}
