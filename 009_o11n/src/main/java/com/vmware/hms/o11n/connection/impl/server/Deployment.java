/*
 * Holds one user's connections for a deployment: a logged-in local VC, the HMS found through that
 * VC's extension, an SPBM server found through the lookup service, and remote VC connections kept
 * in the cache supplied by the plugin factory. The local getters check the session and log in
 * again when it has lapsed, and the HMS re-login relies on the VC session. Remote VC lookups key
 * the cache on the site reference plus a user name. Every new remote login records that user as
 * the last one, and later lookups fall back to that user when the repository has none. destroy
 * logs out both local servers and every cached remote VC.
 */
package com.vmware.hms.o11n.connection.impl.server;

import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.hms.o11n.HmsPluginFactory;
import com.vmware.hms.o11n.connection.IConnectionCache;
import com.vmware.hms.o11n.connection.IDeployment;
import com.vmware.hms.o11n.connection.IHmsServer;
import com.vmware.hms.o11n.connection.ISpbmServer;
import com.vmware.hms.o11n.connection.IVcServer;
import com.vmware.hms.o11n.exception.ExceptionsDecorator;
import com.vmware.hms.o11n.util.Util;
import com.vmware.hms.o11n.util.vmomi.JSSECacertsThumbprintVerifier;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.pbm.AboutInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.security.KeyStore;
import java.util.Objects;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a VMware HMS deployment. The HMS deployment is a collection of HMS/VC pairs.
 */

public class Deployment implements IDeployment {

   protected final static Logger _logger = LoggerFactory.getLogger(Deployment.class);

   /**
    * Kept so connectLocalVc can log the same VcServer in again after its session lapses.
    */
   private final IUserToken _localToken;
   /** User, who is logged in to vcenter site */
   private String _lastLoggedUser;
   private final String _deploymentId;

   private final IVcServer _localVcServer;
   private final IHmsServer _localHmsServer;
   /**
    * Not final: createSpbmServer sets it and reuses it when a new endpoint reports the same
    * instance UUID; it stays null until that method first succeeds.
    */
   private ISpbmServer _localSpbmServer;

   /**
    * Obtained from the plugin factory rather than created here and keyed by remote site reference
    * and user name; destroy calls logoutAll on it, so every entry it holds is logged out.
    */
   private final IConnectionCache<Pair<ManagedObjectReference, String>, IVcServer> remoteVcConnectionCache;
   private HmsPluginFactory pluginFactory;

   /**
    * Create a new deployment, which will eventually contain just one pair of a HMS and a VC to
    * which it is assigned. Logging in immediately to the VC with the given token.
    * 
    * @param token
    *           the token for the local vCenter
    * @param vcUri
    *           the URL of the local vCenter
    * @param deploymentId
    *           the ID of this deployment
    * @param pluginFactory
    *           the {@link HmsPluginFactory} instance of the VRO plugin, starting the current user
    *           session
    */
   public Deployment(IUserToken token, URI vcUri, String deploymentId,
         HmsPluginFactory pluginFactory) {
      _localToken = token;
      _deploymentId = deploymentId;

      // The VC is built and logged in first because the HMS URI and thumbprint are read from its
      // HMS extension; a VC without that extension makes the constructor throw.
      _localVcServer = createVcServer(vcUri, token);
      try {
         _localHmsServer = createHmsServerInternal(_localVcServer);
      } catch (RuntimeException e) {
         _localVcServer.logout();
         throw e;
      }
      this.pluginFactory = pluginFactory;
      this.remoteVcConnectionCache = pluginFactory.getVcConnectionCache();

      _logger.trace("New deployment initialized.");
   }

   private IVcServer createVcServer(URI vcUri, IUserToken localToken) {
      VcServer server = new VcServer(vcUri);
      server.login(localToken);
      _logger.trace("VC server {} created.", vcUri.getHost());
      return server;
   }

   public HmsServer createHmsServer(IVcServer vcServer) {
      return createHmsServerInternal(vcServer);
   }

   /**
    * The thumbprint read from the same VC extension becomes the only certificate thumbprint the
    * HmsServer verifier accepts.
    */
   private HmsServer createHmsServerInternal(IVcServer vcServer) {
      URI hmsUri = vcServer.getHmsExtensionUri();
      if (hmsUri == null) {
         throw new RuntimeException("No HMS extension in VC");
      }
      String hmsThumbprint = vcServer.getHmsExtensionThumbprint();
      HmsServer hmsServer = new HmsServer(hmsUri, hmsThumbprint);
      _logger.trace("HMS server {} created.", hmsUri.getHost());
      return hmsServer;
   }

   @Override
   public ISpbmServer createSpbmServer(IVcServer vcServer) {
      // The lookup-service URI comes from the VC, and the cast below means only a VcServer can
      // supply the server GUID.
      URI lsUri = vcServer.getLookupServiceUri();
      if (lsUri == null) {
         throw new RuntimeException("No LS url  found in VC Server");
      }
      // The VC's own registration, found by its server GUID, supplies the nodeId and siteId that
      // an SPBM registration must share.
      ServiceRegistration.Info vcServiceInfo =
         LsClient.getVcServiceRegistration(lsUri.toString(),
            new JSSECacertsThumbprintVerifier(), ((VcServer) vcServer).fetchServerGuid());
      ServiceRegistration.Info[] spbmServiceInfo = LsClient.getSpbmVcServiceRegistrationList(lsUri, null);
      if (spbmServiceInfo.length > 0) {
         for (ServiceRegistration.Info spbmReg : spbmServiceInfo) {
            // The first registration on the same node and site is used, and its owner is passed to
            // the new SpbmServer.
            if (spbmReg.nodeId.equals(vcServiceInfo.nodeId) &&
                spbmReg.siteId.equals(vcServiceInfo.siteId)) {
               String owner = LsClient.getSpbmVcServiceRegistrationOwner(spbmReg);
               ServiceRegistration.Endpoint[] spbmEndpoints = spbmReg.getServiceEndpoints();
               if (spbmEndpoints.length > 0) {
                  for (ServiceRegistration.Endpoint spbmEnd : spbmEndpoints) {
                     // Only an endpoint of type com.vmware.vim.pbm over https qualifies; if a
                     // matching registration has none, the search goes on with later
                     // registrations.
                     if (spbmEnd.getEndpointType().getType().equals("com.vmware.vim.pbm") &&
                         spbmEnd.getEndpointType().getProtocol().equals("https")) {

                        ISpbmServer newSpbmServer = new SpbmServer(spbmEnd.getUrl(), lsUri, owner);
                        // When the cached server reports the same instance UUID as the newly built
                        // one, the cached object is returned and the new one is dropped; otherwise
                        // the new one replaces the cached server.
                        if (_localSpbmServer != null && serverIsTheSame(_localSpbmServer, newSpbmServer)) {
                           _logger.trace("Using SpbmServer {} from cache,", _localSpbmServer.getServerUri().getHost());
                           return _localSpbmServer;
                        }
                        _localSpbmServer = newSpbmServer;
                        _logger.trace("Creating new SpbmServer {}", spbmEnd.getUrl().getHost());
                        return _localSpbmServer;
                     }
                  }
               }
            }
         }
      }
      // Reached when no registration and endpoint pair matched, including when the lookup returned
      // an empty list.
      throw new RuntimeException("Unable to create Spbm server for vCenter nodeId: " + vcServiceInfo.nodeId + " and siteId: " +
                                 vcServiceInfo.siteId);
   }

   /**
    * Both servers are queried for their service content, and the instanceUuid values are compared
    * with Objects.equals, so two null UUIDs count as equal.
    */
   private boolean serverIsTheSame(ISpbmServer oldSpbmServer, ISpbmServer newSpbmServer) {
      AboutInfo oldAboutInfo = oldSpbmServer.getServiceInstanceContent().getAboutInfo();
      AboutInfo newAboutInfo = newSpbmServer.getServiceInstanceContent().getAboutInfo();
      return Objects.equals(oldAboutInfo.instanceUuid, newAboutInfo.instanceUuid);
   }

   @Override
   public String getId() {
      return _deploymentId;
   }

   @Override
   public IVcServer getLocalVcServer() {
      // Re-login happens on the same object, so references callers already hold stay valid.
      if (!_localVcServer.isServerSessionAlive()) {
         connectLocalVc();
      }
      return _localVcServer;
   }

   @Override
   public IHmsServer getLocalHmsServer() {
      // connectLocalHms goes through getLocalVcServer, so a lapsed VC session is renewed before
      // its session is used for the HMS login.
      if (!_localHmsServer.isServerSessionAlive()) {
         connectLocalHms();
      }
      return _localHmsServer;
   }

   @Override
   public IHmsServer getLocalHmsServerObject() {
      // Returns the HMS object without the liveness check and re-login that getLocalHmsServer
      // performs.
      return _localHmsServer;
   }

   @Override
   public ISpbmServer getLocalSpbmServer() {
      return _localSpbmServer;
   }

   @Override
   public void destroy() {
      // The HMS is logged out before the VC whose session it was authenticated with.
      _localHmsServer.logout();
      _localVcServer.logout();
      remoteVcConnectionCache.logoutAll();
   }

   private void connectLocalVc() {
      _localVcServer.login(_localToken);
   }

   private void connectLocalHms() {
      IVcServer localVcServer = getLocalVcServer();
      // The token is built from the VC session key and user name; HmsServer.login accepts only
      // username-and-password tokens and passes them on to loginByVcSessionId.
      _localHmsServer.login(
         new UserToken(localVcServer.getUserSession().key, localVcServer.getUserSession().userName));
   }

   @Override
   public IVcServer getRemoteVcServer(ManagedObjectReference remoteSiteMoRef, String[] sslTrust) {
      // The repository's user name is used, falling back to the last user who logged in to any
      // remote VC through this deployment, and the call fails only when both are null. Example:
      // the repository gives alice and an earlier login recorded bob, so the cache is probed with
      // (site, alice).
      String username = retrieveUserNameFromRegistry(remoteSiteMoRef);
      if (username == null) {
         username = this._lastLoggedUser;
      }
      if (username == null) {
         throw new RuntimeException("No endpoint configurations found for the current user and the selected site!");
      }
      IVcServer server =
         remoteVcConnectionCache.getServer(new ImmutablePair<ManagedObjectReference, String>(
               remoteSiteMoRef, username));
      if (server != null) {
         // the remote site is in the server pool, reuse it
         _logger.trace("Using remote VC server {} from cache.", server.getLookupServiceUri());
         return server;
      }
      /*
       * If the remote site is not contained in the pool, establish a new connection, using the
       * current user's credentials
       */
      server = createRemoteVcServer(remoteSiteMoRef, sslTrust);
      _logger.trace("Using new remote VC server {}", server.getLookupServiceUri());
      return server;
   }

   private String retrieveUserNameFromRegistry(ManagedObjectReference remoteSiteMoRef) {
      IUserToken token = pluginFactory.getVcConnectionRepository().getToken(remoteSiteMoRef);
      if (token == null) {
         return null;
      }
      return (String) token.getPrincipal();
   }

   private IVcServer createRemoteVcServer(ManagedObjectReference remoteSiteMoRef, String[] sslTrust) {
      // The URI and token both come from the connection repository; the cache key uses the token's
      // principal, which can differ from the user name that getRemoteVcServer looked up.
      String uri = pluginFactory.getVcConnectionRepository().getURI(remoteSiteMoRef);
      IUserToken token = pluginFactory.getVcConnectionRepository().getToken(remoteSiteMoRef);
      KeyStore trustStore = SslUtil.keyStoreFromSslTrust(sslTrust);
      IVcServer server = new VcServer(Util.uriFromString(uri), trustStore);
      server.login(token);
      remoteVcConnectionCache.putServer(new ImmutablePair<ManagedObjectReference, String>(
         remoteSiteMoRef, (String) token.getPrincipal()), server);
      // Recorded so that later getRemoteVcServer calls without a token use this user.
      this._lastLoggedUser = (String) token.getPrincipal();
      return server;
   }

   @Override
   public IVcServer getRemoteVcServer(ManagedObjectReference remoteSiteMoRef, String[] sslTrust, URI vCLoginData,
         IUserToken userToken) {
      // The cache key uses the principal's toString, while the assignment to _lastLoggedUser below
      // casts it, so the principal has to be a String.
      IVcServer server =
         remoteVcConnectionCache.getServer(new ImmutablePair<ManagedObjectReference, String>(
            remoteSiteMoRef, userToken.getPrincipal().toString()));
      if (server != null) {
         // the remote site is in the server pool, reuse it
         _logger.trace("Using remote VC server {} from cache.", server.getLookupServiceUri());
         return server;
      }
      /*
       * If the remote site is not contained in the pool, establish a new connection, using the
       * given user token
       */
      server = createRemoteVcServer(sslTrust, vCLoginData, userToken);
      // On this path the caller caches the server, whereas on the repository path
      // createRemoteVcServer does it.
      remoteVcConnectionCache.putServer(new ImmutablePair<ManagedObjectReference, String>(
         remoteSiteMoRef, userToken.getPrincipal().toString()), server);
      _lastLoggedUser = (String) userToken.getPrincipal();
      _logger.trace("Using new remote VC server {}", server.getLookupServiceUri());
      return server;
   }

   /**
    * Creates a vCenter server which has been pre-authenticated through the specified user token
    * from the configuration process.
    */
   private IVcServer createRemoteVcServer(String[] sslTrust, URI vCLoginData, IUserToken userToken) {
      KeyStore trustStore = SslUtil.keyStoreFromSslTrust(sslTrust);
      IVcServer server = new VcServer(vCLoginData, trustStore);
      server.login(userToken);
      return server;
   }

   /**
    * The VC created here is neither cached nor stored; it only serves to find and authenticate the
    * HMS.
    */
   private IVcServer createUnpairedVcServer(URI uri, String[] sslTrust, IUserToken token) {
      KeyStore trustStore = SslUtil.keyStoreFromSslTrust(sslTrust);
      VcServer server = new VcServer(uri, trustStore);
      server.login(token);
      _logger.trace("Created unpaired VC server {}", server.getLookupServiceUri());
      return server;
   }

   @Override
   public IHmsServer createUnpairedHmsServer(URI vcUri, String[] vcSslTrust, IUserToken vcToken) {
      // Any failure while creating the VC, finding the HMS or logging in is rethrown through
      // ExceptionsDecorator as a runtime exception.
      try {
         IVcServer vc = createUnpairedVcServer(vcUri, vcSslTrust, vcToken);
         HmsServer server = createHmsServer(vc);
         server.login(new UserToken(vc.getUserSession().key, vc.getUserSession().userName));
         _logger.trace("Created unpaired HMS server {}", server.getServerUri());
         return server;
      } catch (Exception e) {
         throw ExceptionsDecorator.getRuntimeException(e);
      }
   }

}
