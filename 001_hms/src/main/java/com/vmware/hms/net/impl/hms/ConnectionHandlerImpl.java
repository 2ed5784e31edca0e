/*
 * Talks to the HMS service instance through a SOAP stub adapter factory and manages the session on
 * top of it. determineVmodlVersion asks the server for its API version and picks the VMODL version
 * to use. createContext builds an HmsConnectionContext from a fresh client and the service
 * instance content. doLogin, pingSession and doCleanup then work through that context, with login
 * and cleanup handed to the LoginHandler given at construction. Every method that opens its own
 * client shuts it down, except createContext when it succeeds, where the new context keeps the
 * open client.
 */
package com.vmware.hms.net.impl.hms;

import com.vmware.hms.net.HmsConnectionContext;
import com.vmware.jvsl.sessions.net.impl.AbstractConnectionHandler;
import com.vmware.jvsl.sessions.net.impl.SoapStubAdapterFactory;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionHandlerImpl extends AbstractConnectionHandler<HmsConnectionContext> {
   private static final Logger LOG = LoggerFactory.getLogger(ConnectionHandlerImpl.class);
   /**
    * Shared by determineVmodlVersion; createContext and pingServer build an equal reference
    * inline.
    */
   private static final ManagedObjectReference SI_MOREF = new MoRef("HmsServiceInstance", "service-instance");
   private final LoginHandler loginHandler;

   /**
    *
    * @param loginHandler don't pass null, use Anonymous login handler
    */
   public ConnectionHandlerImpl(LoginHandler loginHandler) {
      // Rejecting null here lets doLogin and doCleanup call the handler without checks;
      // AnonymousLoginHandler covers the no-login case.
      if (loginHandler == null) {
         throw new IllegalArgumentException("Missing login handler parameter.");
      }
      this.loginHandler = loginHandler;
   }

   public void doCleanup(HmsConnectionContext ctx) throws InterruptedException,
         ExecutionException {
      loginHandler.doCleanup();
   }

   protected VmodlVersion determineVmodlVersion(
         SoapStubAdapterFactory stubAdapterFactory) {
      final VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();

      // By default use the VMODL version of the adapter factory
      VmodlVersion peerVersion = stubAdapterFactory.getVersion();
      
      // Fetch the version from the server
      Client client = stubAdapterFactory.createAdapter();

      // If a remote call throws, the exception propagates, and the finally block still shuts the
      // temporary client down.
      try {
         ServiceInstance si = (ServiceInstance) client.createStub(ServiceInstance.class, SI_MOREF);
         ServiceInstanceContent sic = si.getContent();
         String peerApiVersionId = sic.getAbout().getApiVersion();

         LOG.debug("Server '{}:{}' reports VMODL version '{}'",
               new Object[] {
                     stubAdapterFactory.getAddress(),
                     stubAdapterFactory.getPort(),
                     peerApiVersionId });

         // Return the API version that is implied by the peer
         VmodlVersion peerApiVersion = versionMap.findVersion(
               stubAdapterFactory.getVersion().getNamespace(),
               peerApiVersionId);

         if (peerApiVersion != null) {
            // The version is looked up again with the third argument false, and only that second
            // result is checked for compatibility against the factory's version.
            VmodlVersion publicPeerApiVersion = versionMap.findVersion(
                  peerApiVersion.getNamespace(),
                  peerApiVersionId,
                  false);

            // A compatible peer gets its own reported version; otherwise the factory's version is
            // kept, so the result is never null.
            peerVersion = stubAdapterFactory.getVersion().isCompatible(publicPeerApiVersion)
                  ? peerApiVersion
                  : stubAdapterFactory.getVersion();

         } else {
            LOG.warn("VMODL version {} not supported", peerApiVersionId);
         }

      } finally {
         client.shutdown();
      }

      return peerVersion;
   }

   @Override
   protected HmsConnectionContext createContext(
         SoapStubAdapterFactory stubAdapterFactory) {
      HmsConnectionContext connectionContext = null;
      Client client = stubAdapterFactory.createAdapter();
      try {
         ManagedObjectReference mo = new MoRef("HmsServiceInstance", "service-instance");
         ServiceInstance si = (ServiceInstance)client.createStub(ServiceInstance.class, mo);
         ServiceInstanceContent sic = si.getContent();
         // The context is built with the factory's version, not with the one determineVmodlVersion
         // may pick.
         HmsConnectionContext.Builder builder = new HmsConnectionContext.Builder(client, stubAdapterFactory.getVersion());
         builder.serviceInstance(si).servicInstanceContent(sic);
         connectionContext = builder.build();
      } finally {
         // connectionContext is assigned only after every remote call succeeds, so null here means
         // something threw and the client, not yet owned by a context, must be shut down.
         if (connectionContext == null) {
            client.shutdown();
         }
      }
      return connectionContext;
   }

   @Override
   public void doLogin(HmsConnectionContext ctx) throws InterruptedException,
         ExecutionException {

      SessionManager sm = (SessionManager) ctx.getVmomiClient().createStub(
            SessionManager.class, ctx.getSic().sessionManager);
      // The UserSession returned by the handler is discarded; an anonymous handler returns null
      // and the login is then a no-op.
      loginHandler.doLogin(sm);
   }

   /**
    * Checks that the server answers, using a throwaway client that needs no session and is always
    * shut down.
    */
   public void pingServer(SoapStubAdapterFactory stubAdapterFactory) throws InterruptedException,
         ExecutionException {
      Client client = stubAdapterFactory.createAdapter();
      try {
         ManagedObjectReference mo = new MoRef("HmsServiceInstance", "service-instance");
         ServiceInstance si = (ServiceInstance)client.createStub(ServiceInstance.class, mo);
         si.ping();
      } finally {
         client.shutdown();
      }
   }

   @Override
   public void pingSession(HmsConnectionContext ctx)
         throws InterruptedException, ExecutionException {
      // This will fail with authentication error if we are logged out.
      ManagedObjectReference sessionManagerRef = ctx.getSic().getSessionManager();
      SessionManager sessionManager = (SessionManager) ctx.getVmomiClient().createStub(SessionManager.class, sessionManagerRef);
      // Unlike the anonymous variant, this is a real remote call through the context's client, and
      // any failure reaches the caller as an exception.
      sessionManager.checkCurrentSessionHealth();
   }
}
