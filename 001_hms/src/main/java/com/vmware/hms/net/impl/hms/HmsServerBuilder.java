/*
 * Assembles an HmsServer, as a ServerImplHms, from a view registry, a session lookup, a URI, a
 * thread pool and a config service, plus optional SSL, certificate, thumbprint, login handler,
 * logger and capability converter set through chained setters. build fills in a default HTTP
 * configuration, applies the URI's proxy, and creates two SOAP stub adapter factories for the same
 * host and port. The second factory turns not-authenticated faults into admin-connection faults,
 * and both go to the server. The static findRegisteredHmsServerHostAndPort overloads find the HMS
 * URI from the extension registered at a VC; Trivial gives a one-call build with anonymous login.
 */
package com.vmware.hms.net.impl.hms;

import com.vmware.hms.cfg.ConfigService;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.Util;
import com.vmware.hms.replication.capabilities.VmodlCapabilitiesAdapter;
import com.vmware.hms.security.authentication.HmsUserSessionLookup;
import com.vmware.jvsl.security.authentication.ServerViewRegistry;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.LocalSite;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.sessions.net.impl.InvalidHostArgument;
import com.vmware.jvsl.util.ArgumentChecker;
import com.vmware.jvsl.util.ExceptionAdapter;
import com.vmware.jvsl.util.ExtURI;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.vim.binding.hms.remote.fault.AdminConnectionNotAuthenticatedFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HmsServerBuilder {

   /**
    * The default HMS port.
    */
   public static final int DEFAULT_PORT = Util.getHmsPort(null);
   
   /**
    * Not checked by the constructor, but build reads the hms-server-uuid property from it, so it
    * must be non-null by then.
    */
   private ConfigService hmsConfigService;
   
   private final ServerViewRegistry viewRegistry;
   private final HmsUserSessionLookup sessionLookup;
   private final Executor threadPool;
   private ExtURI uri;
   private CertificateThumbprint thumbprint;
   private X509Certificate certificate;
   private LocalSite localSite;
   private String siteName;
   /**
    * Optional; when still null, build uses a logger whose name ends with siteName.
    */
   private Logger log;
   private HttpConfiguration httpConfiguration;
   /**
    * Defaults to false, so both adapter factories use plain HTTP unless enableSsl is called.
    */
   private boolean useSsl;
   /**
    * build does not supply a default, so this stays null unless setLoginHandler is called.
    */
   private LoginHandler loginHandler;
   private VmodlCapabilitiesAdapter replicationCapabilitiesConverter;

   /**
    * One-call build using the registry's view registry and the anonymous login handler; since
    * nothing else is set, SSL is off and build creates a default HTTP configuration.
    */
   public static class Trivial {
      public static HmsServer build(ExtURI uri, Executor threadPool,
                                    ServerRegistryHms serverRegistry,
                                    HmsUserSessionLookup sessionLookup,
                                    ConfigService hmsConfigService) throws HmsServerNotRegistered, InterruptedException,
            ExecutionException, Exception {
         HmsServerBuilder hmsBuilder = new HmsServerBuilder(
               serverRegistry.getViewRegistry(), sessionLookup, uri, threadPool, hmsConfigService);

         hmsBuilder.setLoginHandler(new AnonymousLoginHandler());

         return hmsBuilder.build();
      }
   }

   public HmsServerBuilder(ServerViewRegistry viewRegistry,
                           HmsUserSessionLookup sessionLookup, ExtURI uri,
                           Executor threadPool,
                           ConfigService hmsConfigService) {
      // Only viewRegistry is checked here; a null uri is rejected later by build.
      ArgumentChecker ac = new ArgumentChecker();
      ac.addCheckNotNull(viewRegistry, "viewRegistry");
      ac.checkLogErrorAndThrow(log);
      this.viewRegistry = viewRegistry;
      this.sessionLookup = sessionLookup;
      this.uri = uri;
      this.threadPool = threadPool;
      this.hmsConfigService = hmsConfigService;
   }

   /**
    * Sets the URI (if you already know it).
    *
    * @param uri URI
    * @return this (builder)
    */
   public HmsServerBuilder setUri(ExtURI uri) {
      // Unlike the constructor, this rejects null at once, wrapping InvalidHostArgument in an
      // ExceptionAdapter.
      if (uri == null) {
         throw new ExceptionAdapter(new InvalidHostArgument());
      }
      this.uri = uri;
      return this;
   }

   /**
    * Choose to use SSL on the HMS connection.
    *
    * @return this (builder)
    */
   public HmsServerBuilder enableSsl() {
      this.useSsl = true;
      return this;
   }

   /**
    * Makes the server use plain HTTP instead of SSL.
    *
    * @return this (builder)
    */
   public HmsServerBuilder disableSsl() {
      this.useSsl = false;
      return this;
   }

   /**
    * Enables the policy check at creation time.
    *
    * @param site
    * @return this (builder)
    */
   public HmsServerBuilder enablePolicyCheck(LocalSite site) {
      if (site == null) {
         throw new IllegalArgumentException("Missing local site parameter.");
      }
      // build only checks whether this is set and passes isInitial true to the server; the site
      // object itself is not passed on.
      this.localSite = site;
      return this;
   }

   /**
    * Name of the remote site, may be null.
    *
    * @param name
    * @return this (builder)
    */
   public HmsServerBuilder setSiteName(String name) {
      this.siteName = name;
      return this;
   }

   public HmsServerBuilder setLogger(Logger logger) {
      this.log = logger;
      return this;
   }

   /**
    * Uses the URI's host and port and passes no result interceptor, so faults reach callers
    * unchanged; build sets httpConfiguration before calling this.
    */
   private HmsSoapStubAdapterFactory buildSoapAdapterFactory() {
      HmsSoapStubAdapterFactory factory = null;
      if (httpConfiguration == null) {
         throw new IllegalArgumentException("Missing httpConfiguration");
      }

      // HMS uses the default path
      factory =
            new HmsSoapStubAdapterFactory(uri.getUri().getHost(),
                  uri.getUri().getPort(), this.useSsl, threadPool,
                  this.httpConfiguration, null);
      return factory;
   }

   private HmsSoapStubAdapterFactory buildAdminConnectionSoapAdapterFactory() {
      HmsSoapStubAdapterFactory factory = null;
      if (httpConfiguration == null) {
         throw new IllegalArgumentException("Missing httpConfiguration");
      }

      // Return values and client exceptions pass through untouched; only SOAP faults can be
      // rewritten.
      ResultInterceptor resultInterceptor = new ResultInterceptor() {

         public Object handleReturnVal(Object returnVal,
               InvocationContext context) {
            return returnVal;
         }

         public Exception handleSoapFault(Exception fault,
               InvocationContext context) {
            // map a not-authenticated fault to the admin connection
            // not-authenticated fault
            if (fault instanceof NotAuthenticated) {
               // A NotAuthenticated fault is replaced by an AdminConnectionNotAuthenticatedFault
               // with the original as its cause; every other fault is returned as it is.
               AdminConnectionNotAuthenticatedFault exc =
                     new AdminConnectionNotAuthenticatedFault();
               exc.setFaultCause(fault);
               // Address and port come from the invocation's remote address; when that is absent
               // the port is left unset.
               if (context.getRemoteAddress() != null) {
                  exc.setAddress(context.getRemoteAddress().getAddress()
                        .getHostAddress());
                  exc.setPort(context.getRemoteAddress().getPort());
               } else {
                  exc.setAddress("");
               }
               fault = exc;
            }
            return fault;
         }

         public Exception handleException(Exception clientEx,
               InvocationContext context) {
            return clientEx;
         }

      };
      // HMS uses the default path
      factory =
            new HmsSoapStubAdapterFactory(uri.getUri().getHost(),
                  uri.getUri().getPort(), this.useSsl, threadPool,
                  this.httpConfiguration, resultInterceptor);

      return factory;
   }

   /**
    * Creates the server.
    *
    * @return an HMS server
    */
   @SuppressWarnings("hiding")
   public HmsServer build()
         throws HmsServerNotRegistered, InterruptedException,
         ExecutionException {
      // The default configuration is stored in the field, so a second build on this builder reuses
      // it instead of warning again.
      if (httpConfiguration == null) {
         LoggerFactory
               .getLogger("hms.remote.server.hms." + siteName)
               .warn("Using a default http configuration!");
         httpConfiguration =
               HttpConfigurationFactory.Factory.createHttpConfiguration();
      }

      // Checked only after the HTTP configuration step, so a missing URI still leaves a default
      // configuration stored on the builder.
      if (uri == null) {
         throw new IllegalArgumentException("Missing server URI");
      }

      // The proxy is set on the configuration object itself, which may be the one passed to
      // setHttpConfiguration and is shared by both factories.
      if (uri.getProxy() != null) {
         httpConfiguration.setDefaultProxy(uri.getProxy().getHost(), uri
               .getProxy().getPort(), "http");
      }

      // Both factories get the same host, port, SSL flag, thread pool and HTTP configuration; only
      // the admin one carries the fault-mapping interceptor.
      HmsSoapStubAdapterFactory factory = buildSoapAdapterFactory();
      HmsSoapStubAdapterFactory adminFactory =
            buildAdminConnectionSoapAdapterFactory();

      // now that the factory is created, we can create the server
      ServerImplHms result = null;
      // For example, a builder that had enablePolicyCheck called gets isInitial true; a builder
      // from Trivial gets false.
      boolean isInitial = this.localSite != null;
      Logger serverImplLogger = this.log;
      if (serverImplLogger == null) {
         serverImplLogger = LoggerFactory.getLogger("hms.remote.server.hms." + siteName);
      }

      // The server UUID is read from the hms-server-uuid config property on every build.
      result = new ServerImplHms(isInitial, viewRegistry, sessionLookup, serverImplLogger, factory, null, loginHandler,
                                 hmsConfigService.getProperty("hms-server-uuid"),
                                 adminFactory, replicationCapabilitiesConverter);
      // Certificate and thumbprint are applied after construction and may be null if never set.
      result.setCertificate(this.certificate);
      result.setThumbprint(this.thumbprint);

      return result;
   }

   /**
    * Looks up the URI of the HMS server registered at the given VC.
    *
    * @param hmsConfigService
    * @param vcServerParam
    * @return
    * @throws InterruptedException
    * @throws ExecutionException
    * @throws HmsServerNotRegistered
    */
   public static ExtURI findRegisteredHmsServerHostAndPort(
         ConfigService hmsConfigService, VcServer vcServerParam) throws InterruptedException, ExecutionException,
         HmsServerNotRegistered {
      // Passes a null extension key, which the final overload replaces with the hms-extension-key
      // config property.
      return findRegisteredHmsServerHostAndPort(hmsConfigService, vcServerParam, null);
   }

   public static ExtURI findRegisteredHmsServerHostAndPort(
         ConfigService hmsConfigService, VcServer vcServerParam, String extKey)
         throws InterruptedException, ExecutionException,
         HmsServerNotRegistered {

      // Retrieve extension from the VC this request came from.
      VcServerView view = (VcServerView) vcServerParam.getAdminView();
      // The extension manager stub is created through the VC's admin view, using the extension
      // manager reference from that view's service content.
      ExtensionManager extMgr =
            (ExtensionManager) view.createStub(ExtensionManager.class,
               ((VcConnectionContext) (Object) view.getConnectionContext()).getSic().getExtensionManager());

      // Delegate to the right method.
      return findRegisteredHmsServerHostAndPort(hmsConfigService,
            vcServerParam.getAddress(), vcServerParam.getPort(), extMgr,
            extKey);
   }

   /**
    * Looks up the URI of the registered HMS server using the given
    * extension manager.
    *
    * @param hmsConfigService
    * @param address
    * @param port
    * @param extMgr
    * @param extKey
    * @return
    * @throws InterruptedException
    * @throws ExecutionException
    * @throws HmsServerNotRegistered
    */
   public static ExtURI findRegisteredHmsServerHostAndPort(
         ConfigService hmsConfigService, String address, int port,
         ExtensionManager extMgr,
         String extKey) throws InterruptedException, ExecutionException,
         HmsServerNotRegistered {
      String msg;

      // A caller-supplied key takes priority over the config property.
      if (extKey == null) {
         extKey = hmsConfigService.getProperty("hms-extension-key");
      }
      // Retrieve the extension from VC.
      Extension ext = extMgr.findExtension(extKey);

      // Check if the extension is found.
      if (ext == null) {
         // The fault carries the address and port passed in, which the VcServer overload fills
         // with the VC's own address and port.
         msg = "HMS extension is not registered.";
         HmsServerNotRegistered fault = new HmsServerNotRegistered();
         fault.setMessage(msg);
         fault.setAddress(address);
         fault.setPort(port);
         throw fault;
      }

      // Extract the target HMS server.
      Extension.ServerInfo[] servers = ext.getServer();

      // Fail unless there is exactly one server.
      if (servers == null || servers.length != 1) {
         // Both no entries and more than one entry count as not registered; for example, an
         // extension listing two server URLs fails here instead of using the first.
         msg = "HMS server is not registered.";
         HmsServerNotRegistered fault = new HmsServerNotRegistered();
         fault.setMessage(msg);
         fault.setAddress(address);
         fault.setPort(port);
         throw fault;
      }

      // Build the URI of the registered HMS server.
      try {
         // A malformed URL is reported as HmsServerNotRegistered carrying the parse error's
         // message.
         return new ExtURI(servers[0].getUrl());
      } catch (URISyntaxException e) {
         HmsServerNotRegistered fault = new HmsServerNotRegistered();
         fault.setMessage(e.getMessage());
         fault.setAddress(address);
         fault.setPort(port);
         throw fault;
      }
   }

   public HmsServerBuilder setHttpConfiguration(HttpConfiguration httpConfiguration) {
      this.httpConfiguration = httpConfiguration;
      return this;
   }
   
   
   /**
    * A non-null certificate also derives the thumbprint, overwriting any set earlier; a null one
    * leaves the old thumbprint in place, and a later setThumbprint overrides the derived value.
    */
   public HmsServerBuilder setCertificate(X509Certificate certificate) {
      this.certificate = certificate;
      if(this.certificate != null) {
         this.thumbprint = CertificateThumbprint.fromCertificate(certificate);
      }
      return this;
   }

   public CertificateThumbprint getThumbprint() {
      return thumbprint;
   }
   
   public HmsServerBuilder setThumbprint(CertificateThumbprint thumbprint) {
      this.thumbprint = thumbprint;
      return this;
   }


   public HmsServerBuilder setLoginHandler(LoginHandler loginHandler) {
      this.loginHandler = loginHandler;
      return this;
   }

   public HmsServerBuilder setReplicationCapabilitiesConverter(VmodlCapabilitiesAdapter replicationCapabilitiesConverter) {
      this.replicationCapabilitiesConverter = replicationCapabilitiesConverter;
      return this;
   }
}
